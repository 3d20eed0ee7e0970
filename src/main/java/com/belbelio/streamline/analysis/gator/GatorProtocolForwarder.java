/*
 * Fans each interface call out to every wrapped GatorProtocolInterface, in array order and with
 * the same arguments. GatorDatabase wraps the live sink first and the database builder second, so
 * the live side sees each event before the database does. An exception from one sink propagates at
 * once, and the sinks after it do not receive that call. Each sink applies its own filtering to
 * the values it receives.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.model.warnings.WarningItem;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import java.io.IOException;
import java.util.Map;

/**
 * Copy the data to all implementors of {@link GatorProtocolInterface}
 */
public class GatorProtocolForwarder implements GatorProtocolInterface {

	private final GatorProtocolInterface[] mGPIs;

	/**
	 * The varargs array is kept as given; its order is the order in which sinks are called.
	 */
	public GatorProtocolForwarder(GatorProtocolInterface... gpis) {
		mGPIs = gpis;
	}

	@Override
	public void close() throws IOException {
		// If one sink's close throws, the sinks after it are not closed by this call.
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.close();
		}
	}

	@Override
	public void warning(WarningItem warning) {
		// Warnings reach every sink. GatorProtocol passes them on to its SessionProcessor.
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.warning(warning);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void annotatePacket(ByteStreamer ar) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			// Each sink gets its own duplicate() of the buffer instead of ar itself, so the sinks
			// do not share one streamer object. The resource warning is suppressed because these
			// duplicates are not closed here.
			gpi.annotatePacket(ar.duplicate());
		}
	}

	@Override
	public void cookieLabel(int cookie, String label) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.cookieLabel(cookie, label);
		}
	}

	@Override
	public void coreLabel(int core, int cpuid, String label) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.coreLabel(core, cpuid, label);
		}
	}

	@Override
	public void counter(int core, int cpuSwap, long timestamp, int key, long value) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.counter(core, cpuSwap, timestamp, key, value);
		}
	}

	@Override
	public void closeSample(String[] sources, int core, long timestamp, int app_cookie, boolean inKernel, int pid,
			int tid, TIntArrayList cookies, TLongArrayList sampleAddress) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			// The same cookie and address list objects go to every sink, so any change one sink
			// makes is seen by the sinks after it.
			gpi.closeSample(sources, core, timestamp, app_cookie, inKernel, pid, tid, cookies, sampleAddress);
		}
	}

	@Override
	public void schedSwitch(int core, long timestamp, int cookie, int pid, int tid, int next) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			// Raw values are passed on unfiltered. For example, GatorProtocol discards
			// INVALID_COOKIE switches itself, while the live sink still receives them.
			gpi.schedSwitch(core, timestamp, cookie, pid, tid, next);
		}
	}

	@Override
	public void schedProcessFree(int core, long timestamp, int tid) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.schedProcessFree(core, timestamp, tid);
		}
	}

	@Override
	public void schedOverrun(int core, long timestamp) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.schedOverrun(core, timestamp);
		}
	}

	@Override
	public void threadRename(int core, long timestamp, int tid, String name) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.threadRename(core, timestamp, tid, name);
		}
	}

	@Override
	public void gpuStart(int eventSource, int core, int gpuCore, long timestamp, int pid, int tid)
			throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.gpuStart(eventSource, core, gpuCore, timestamp, pid, tid);
		}
	}

	@Override
	public void gpuStop(int eventSource, int core, int gpuCore, long timestamp) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.gpuStop(eventSource, core, gpuCore, timestamp);
		}
	}

	@Override
	public void wfiLeave(int core, int cpuSwap, long timestamp) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.wfiLeave(core, cpuSwap, timestamp);
		}
	}

	@Override
	public void wfiEnter(int core, int cpuSwap, long timestamp) throws IOException {
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.wfiEnter(core, cpuSwap, timestamp);
		}
	}
	
	@Override
	public void summary(long timestamp, long uptime, Map<String,String> summary) throws IOException {
		// The same summary map instance is handed to every sink.
		for (GatorProtocolInterface gpi : mGPIs) {
			gpi.summary(timestamp, uptime, summary);
		}
	}

}
