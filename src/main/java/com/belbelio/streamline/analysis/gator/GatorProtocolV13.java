/*
 * Decodes a packed binary capture stream one frame at a time and hands each decoded record to a
 * GatorProtocolInterface callback. process reads the frame type and CPU number, keeps the CPU in
 * mCPU for the whole frame, and dispatches to a reader that loops until the ByteStreamer has no
 * more data. Every reader other than processSummary turns any failure into a medium-severity
 * warning sent to the callback, then throws an EOFException. Block counter frames keep last times
 * per counter and CPU in mLastCounterTime across calls, so frames must reach one instance in
 * stream order.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.analysis.session.SessionProcessor_LS;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntLongHashMap;
import gnu.trove.TLongArrayList;

import java.io.EOFException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatorProtocolV13 implements ProtocolVersion {

	/**
	 * Frame type codes, read as the first packed value of each frame and matched in process.
	 */
	private static final int FRAME_SUMMARY = 1;

	private static final int FRAME_BACKTRACE = 2;

	private static final int FRAME_NAME = 3;

	private static final int FRAME_COUNTER = 4;

	private static final int FRAME_BLOCK_COUNTER = 5;

	private static final int FRAME_ANNOTATE = 6;

	private static final int FRAME_SCHED_TRACE = 7;

	private static final int FRAME_GPU_TRACE = 8;

	private static final int FRAME_IDLE = 9;

	/**
	 * Cookie value that ends one backtrace sample, so 1 can never be stored as a real frame
	 * cookie.
	 */
	private static final int BACKTRACE_END = 1;

	/**
	 * Record kinds inside a name frame.
	 */
	private static final int NAME_COOKIE = 1;

	private static final int NAME_THREAD = 2;

	private static final int NAME_CORE = 3;

	/**
	 * Event kinds inside a scheduler trace frame.
	 */
	private static final int SCHED_SWITCH = 1;

	private static final int SCHED_PROCESS_EXIT = 2;

	/**
	 * Event kinds inside a GPU trace frame.
	 */
	private static final int TRACE_START = 1;

	private static final int TRACE_STOP = 2;

	/**
	 * Thread states passed to schedSwitch; any other code read from the stream is folded into
	 * STATE_WAIT_ON_OTHER.
	 */
	private static final int STATE_WAIT_ON_OTHER = 0;

	private static final int STATE_CONTENTION = 1;

	private static final int STATE_WAIT_ON_IO = 2;

	private static final int STATE_WAIT_ON_MUTEX = 3;

	/**
	 * Highest CPU number accepted, which also sets the stride of 1025 used in block counter state
	 * keys.
	 */
	private static final int MAX_CPU_NUMBER = 1024;

	/**
	 * CPU number from the current frame header; -1 until the first non-empty frame is read.
	 */
	private int mCPU;

	/**
	 * Last block counter time, keyed by key * 1025 + CPU.
	 */
	private TIntLongHashMap mLastCounterTime;

	/**
	 * Counter key to event count, holding only counters whose count is above zero.
	 */
	private TIntIntHashMap mEventCounts;

	private GatorProtocolInterface mGPI;

	public GatorProtocolV13(GatorCapturedXML capturedXML, GatorProtocolInterface gpi) {
		mGPI = gpi;
		mCPU = -1;
		mLastCounterTime = new TIntLongHashMap();
		mEventCounts = new TIntIntHashMap();
		List<CounterRecord> counterList = capturedXML.getCounterList();
		for (CounterRecord counter : counterList) {
			// Only positive counts are stored, so a Trove lookup of a left-out key reads as 0.
			int eventCount = (int) counter.getEventCount();
			int key = counter.getKey();
			if (eventCount > 0) {
				mEventCounts.put(key, eventCount);
			}
		}
	}

	@Override
	public void process(ByteStreamer in) throws IOException {
		// An empty stream returns at once and leaves mCPU unchanged.
		if (!in.canRead()) {
			return;
		}
		int type = in.readPackedUInt();
		mCPU = in.readPackedUInt();
		// CPU numbers 0 to 1024 pass; 1025 or any negative value aborts the frame with the stream
		// position.
		if ((mCPU > MAX_CPU_NUMBER) || (mCPU < 0)) {
			throw new IOException(MessageFormat.format(SessionProcessor_LS.TRACE_ERROR_IN, in.getStringPos()));
		}
		switch (type) {
		case FRAME_SUMMARY:
			processSummary(in);
			break;
		case FRAME_BACKTRACE:
			processBacktraceFrame(in);
			break;
		case FRAME_NAME:
			processNameFrame(in);
			break;
		case FRAME_COUNTER:
			processCounterFrame(in);
			break;
		case FRAME_BLOCK_COUNTER:
			processBlockCounterFrame(in);
			break;
		case FRAME_ANNOTATE:
			// The callback reads the annotate frame body itself from the same stream.
			in.setFrameName("Annotate");
			mGPI.annotatePacket(in);
			break;
		case FRAME_SCHED_TRACE:
			processSchedTraceFrame(in);
			break;
		case FRAME_GPU_TRACE:
			processGPUTraceFrame(in);
			break;
		case FRAME_IDLE:
			processIdle(in);
			break;
		default:
			// An unknown frame type aborts processing with the position in the message.
			throw new IOException("Unknown Frame Type " + in.getStringPos());
		}

	}

	private void processSummary(ByteStreamer in) throws IOException {
		in.setFrameName("Summary");
		// A summary frame with no body is accepted without calling summary.
		if (!in.canRead()) {
			return;
		}
		Exception newlineException = null;
		String newlineCanary = null;
		try {
			newlineCanary = in.readUString();
		} catch (Exception e) {
			newlineException = e;
		}
		// The string must match exactly, so a read failure or any changed line ending, such as
		// "\r\n" turned into "\n", raises the canary error.
		if ((null != newlineException) || !"1\n2\r\n3\r4\n\r5".equals(newlineCanary)) {
			throw new IOException(SessionProcessor_LS.CANARY_ERROR);
		}
		// Time, uptime and uname are each required; running out before any of them is an invalid
		// summary.
		if (!in.canRead()) {
			throw new EOFException(SessionProcessor_LS.INVALID_SUMMARY_FRAME);
		}
		long time = in.readPackedULong();

		if (!in.canRead()) {
			throw new EOFException(SessionProcessor_LS.INVALID_SUMMARY_FRAME);
		}
		long uptime = in.readPackedULong();

		if (!in.canRead()) {
			throw new EOFException(SessionProcessor_LS.INVALID_SUMMARY_FRAME);
		}
		String uname = in.readUString();

		// Leftover bytes after uname also make the frame invalid, so the summary must end exactly
		// after that string.
		if (in.canRead()) {
			throw new EOFException(SessionProcessor_LS.INVALID_SUMMARY_FRAME);
		}

		Map<String, String> attributes = new HashMap<String, String>();
		// A null or empty uname is left out of the attributes map.
		if ((null != uname) && (uname.length() > 0)) {
			attributes.put("uname", uname);
		}
		mGPI.summary(time, uptime, attributes);
	}

	private void processBacktraceFrame(ByteStreamer in) throws IOException {
		in.setFrameName("Backtrace");
		try {
			// One frame can carry several samples back to back.
			while (in.canRead()) {
				long time = in.readPackedULong();
				int app_cookie = in.readPackedUInt();
				int pid = in.readPackedUInt();
				int tid = in.readPackedUInt();
				boolean inKernel = (in.readPackedUInt() != 0);
				TIntArrayList cookies = new TIntArrayList();
				TLongArrayList addresses = new TLongArrayList();
				// Cookie and offset pairs are gathered until BACKTRACE_END; if data runs out
				// first, the sample is dropped without a closeSample call.
				while (in.canRead()) {
					int cookie = in.readPackedUInt();
					if (cookie == BACKTRACE_END) {
						mGPI.closeSample(null, mCPU, time, app_cookie, inKernel, pid, tid, cookies, addresses);
						break;
					}
					if ((cookie == 0) && !inKernel) {
						// user-space frame without a cookie: mark as unknown
						cookie = -2;
					}
					long offset = in.readPackedULong();
					cookies.add(cookie);
					addresses.add(offset);
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
					GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	private void processNameFrame(ByteStreamer in) throws IOException {
		in.setFrameName("Name");
		try {
			while (in.canRead()) {
				int ch = in.readPackedUInt();
				// An unknown record kind stops the rest of the frame through the catch below.
				switch (ch) {
				case NAME_COOKIE: {
					int cookieNum = in.readPackedUInt();
					String cookieString = in.readUString();
					mGPI.cookieLabel(cookieNum, cookieString);
					break;
				}
				case NAME_THREAD: {
					long time = in.readPackedULong();
					int tid = in.readPackedUInt();
					String threadName = in.readUString();
					mGPI.threadRename(mCPU, time, tid, threadName);
					break;
				}
				case NAME_CORE: {
					int cpuid = in.readPackedUInt();
					String name = in.readUString();
					// coreLabel receives both the frame's CPU and the CPU id carried in the
					// record.
					mGPI.coreLabel(mCPU, cpuid, name);
					break;
				}
				default:
					throw new Exception(SessionProcessor_LS.TRACE_ERROR);
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
					GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	private void processCounterFrame(ByteStreamer in) throws IOException {
		in.setFrameName("Counter");
		try {
			while (in.canRead()) {
				long time = in.readPackedULong();
				// The source core comes from the record here, unlike block counter frames, which
				// pass mCPU for both.
				int sourceCore = in.readPackedUInt();
				int key = in.readPackedUInt();
				long value = in.readPackedULong();
				mGPI.counter(mCPU, sourceCore, time, key, value);
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
					GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	private void processBlockCounterFrame(ByteStreamer in) throws IOException {
		// -1 means no time record has been seen yet in this frame, so a counter record before any
		// key 0 record fails.
		long time = -1;
		in.setFrameName("Block Counter");
		try {
			while (in.canRead()) {
				int key = in.readPackedUInt();
				long value = in.readPackedULong();
				// Key 0 is a time record that applies to every following record; for pairs
				// (0,500), (3,7), (4,9), counters 3 and 4 are both reported at time 500.
				if (key == 0) {
					time = value;
					continue;
				}
				// Block counter state is keyed per counter and CPU as key * (MAX_CPU_NUMBER + 1) + mCPU,
				// so key 3 on CPU 2 maps to 3 * 1025 + 2 = 3077. An absent entry reads as 0, so a
				// counter's first sample on a CPU only needs a time of 0 or more. Later samples
				// must not go back in time, or the frame is rejected.
				if ((time == -1) || (time < mLastCounterTime.get((key * (MAX_CPU_NUMBER + 1)) + mCPU))) {
					throw new Exception(SessionProcessor_LS.TRACE_ERROR);
				}
				// Stored after the check, so an equal time on the next sample still passes.
				mLastCounterTime.put((key * (MAX_CPU_NUMBER + 1)) + mCPU, time);
				mGPI.counter(mCPU, mCPU, time, key, value);
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
					GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	private void processSchedTraceFrame(ByteStreamer in) throws IOException {
		in.setFrameName("Sched Trace");
		try {
			while (in.canRead()) {
				int type = in.readPackedUInt();
				long time = in.readPackedULong();
				switch (type) {
				case SCHED_SWITCH: {
					int pid = in.readPackedUInt();
					int tid = in.readPackedUInt();
					int cookie = in.readPackedUInt();

					// Normalised so that schedSwitch only ever sees one of the four known state
					// codes.
					int state = in.readPackedUInt();
					switch (state) {
					case STATE_WAIT_ON_OTHER:
						state = STATE_WAIT_ON_OTHER;
						break;
					case STATE_CONTENTION:
						state = STATE_CONTENTION;
						break;
					case STATE_WAIT_ON_IO:
						state = STATE_WAIT_ON_IO;
						break;
					case STATE_WAIT_ON_MUTEX:
						state = STATE_WAIT_ON_MUTEX;
						break;
					default:
						state = STATE_WAIT_ON_OTHER;
						break;
					}

					mGPI.schedSwitch(mCPU, time, cookie, pid, tid, state);
					break;

				}
				case SCHED_PROCESS_EXIT: {
					int tid = in.readPackedUInt();
					// Only a thread id follows the time for a process exit.
					mGPI.schedProcessFree(mCPU, time, tid);
					break;

				}
				default:
					throw new Exception("Unknown Scheduler event: " + type + " " + in.getStringPos());
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
					GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	private void processGPUTraceFrame(ByteStreamer in) throws IOException {
		in.setFrameName("GPU Trace");
		try {
			while (in.canRead()) {
				// Every GPU record starts with type, time, unit and core; only a start record adds
				// pid and tid.
				int type = in.readPackedUInt();
				long time = in.readPackedULong();
				int unit = in.readPackedUInt();
				int gpuCore = in.readPackedUInt();
				switch (type) {
				case TRACE_START: {
					int pid = in.readPackedUInt();
					int tid = in.readPackedUInt();
					mGPI.gpuStart(unit, mCPU, gpuCore, time, pid, tid);
					break;
				}
				case TRACE_STOP: {
					mGPI.gpuStop(unit, mCPU, gpuCore, time);
					break;
				}
				default:
					throw new Exception("Unknown GPU Trace event: " + type + " " + in.getStringPos());
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
					GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	private void processIdle(ByteStreamer in) throws IOException {
		in.setFrameName("Idle");
		try {
			while (in.canRead()) {
				int msg = in.readPackedUInt();
				long time = in.readPackedULong();
				int core = in.readPackedUInt();
				// Only the upper bound is checked, so core 1024 passes while 1025 fails the frame.
				if (core > MAX_CPU_NUMBER) {
					throw new Exception(SessionProcessor_LS.TRACE_ERROR);
				}
				switch (msg) {
				// Code 1 enters idle and code 2 leaves it; any other code fails the frame.
				case 1:
					mGPI.wfiEnter(mCPU, core, time);
					break;
				case 2:
					mGPI.wfiLeave(mCPU, core, time);
					break;
				default:
					throw new Exception("Unknown Idle event code: " + msg + " " + in.getStringPos());
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
					GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
			mGPI.warning(item);
			throw new EOFException();
		}
	}
}
