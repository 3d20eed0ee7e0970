/*
 * Decodes a binary capture stream one frame at a time and forwards each decoded event to a
 * GatorProtocolInterface. process reads the frame type and CPU number, keeps the CPU in mCPU and
 * dispatches to a handler per frame type. Each handler then loops over records until the streamer
 * is empty. Handlers share mCPU and mCountersTime, the per-CPU block-counter timestamps that
 * persist across frames. A failure inside a handler is reported as a medium protocol warning and
 * rethrown as EOFException.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.analysis.session.SessionProcessor_LS;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TLongArrayList;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

public class GatorProtocolV12 implements ProtocolVersion {
	// frame types
	private static final int FRAME_SUMMARY = 1;
	private static final int FRAME_BACKTRACE = 2;
	private static final int FRAME_NAME = 3;
	private static final int FRAME_COUNTER = 4;
	private static final int FRAME_BLOCK_COUNTER = 5;
	private static final int FRAME_ANNOTATE = 6;
	private static final int FRAME_SCHED_TRACE = 7;
	private static final int FRAME_GPU_TRACE = 8;
	private static final int FRAME_IDLE = 9;
	// backtrace event types
	private static final int BACKTRACE_END = 1;
	// name types
	private static final int NAME_COOKIE = 1;
	private static final int NAME_THREAD = 2;
	private static final int NAME_CORE = 3;
	// scheduler types
	private static final int SCHED_SWITCH = 1;
	private static final int SCHED_PROCESS_EXIT = 2;
	// GPU trace messages
	private static final int TRACE_START = 1;
	private static final int TRACE_STOP = 2;
	// scheduler switch states
	private static final int STATE_WAIT_ON_OTHER = 0;
	private static final int STATE_CONTENTION = 1;
	private static final int STATE_WAIT_ON_IO = 2;
	private static final int STATE_WAIT_ON_MUTEX = 3;

	/**
	 * Largest CPU or core number accepted. It sizes mCountersTime at 1025 slots, so index 1024 is
	 * valid.
	 */
	private static final int MAX_CPU_NUMBER = 1024;

	/**
	 * Receives decoded events and protocol warnings.
	 */
	private GatorProtocolInterface mGPI;
	/**
	 * CPU of the current frame, written by process before any handler runs; it is -1 before the
	 * first frame.
	 */
	private int mCPU;
	/**
	 * Last block-counter timestamp for each CPU. Slots start at 0 and are only allowed to stay
	 * equal or increase.
	 */
	private long[] mCountersTime;
	/**
	 * Counter key mapped to event count, built once from the captured counter list.
	 */
	private TIntIntHashMap mEventCounts;

	public GatorProtocolV12(GatorCapturedXML capturedXML,
			GatorProtocolInterface gpi) {
		mGPI = gpi;
		mCPU = -1;
		mCountersTime = new long[MAX_CPU_NUMBER + 1];
		mEventCounts = new TIntIntHashMap();

		List<CounterRecord> counterList = capturedXML.getCounterList();
		for (CounterRecord counter : counterList) {
			int eventCount = (int) counter.getEventCount();
			int key = counter.getKey();
			// A counter whose event count is 0 gets no entry, so a missing key means no positive
			// count.
			if (eventCount > 0) {
				mEventCounts.put(key, eventCount);
			}
		}
	}

	@Override
	public void process(final ByteStreamer in) throws IOException {
		// An empty streamer is not decoded, and mCPU keeps its previous value.
		if (!in.canRead()) {
			return;
		}

		int type = in.readPackedUInt();
		mCPU = in.readPackedUInt();
		// Bounding the CPU here keeps mCountersTime indexing in range. This error skips the
		// warning the handlers raise.
		if (mCPU > MAX_CPU_NUMBER) {
			throw new IOException(SessionProcessor_LS.TRACE_ERROR);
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
		// Unknown frame types throw a plain IOException with no warning.
		default:
			throw new IOException("Unknown Frame Type");
		}
	}

	/**
	 * An empty body is accepted. Otherwise the body must hold exactly two packed longs, a time and
	 * an uptime, which are read and dropped; a missing second value or any extra data fails the
	 * frame.
	 */
	private void processSummary(final ByteStreamer in) throws IOException {
		try {
			if (in.canRead()) {
				// get the time
				in.readPackedULong();

				// make sure we have uptime
				if (!in.canRead()) {
					throw new Exception(SessionProcessor_LS.TRACE_ERROR);
				}

				// Dump out uptime
				in.readPackedULong();

				// make sure we don't have any more left over
				if (in.canRead()) {
					throw new Exception(SessionProcessor_LS.TRACE_ERROR);
				}
			}
		} catch (Exception e) {
			// All exceptions from the try block, whether explicit or from reads, arrive here and
			// become one warning plus an EOFException.
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL,
					Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	/**
	 * Reads samples until the frame ends. Each sample is a header (time, app cookie, pid, tid,
	 * kernel flag) followed by pairs of cookie and then offset, ending with a cookie equal to
	 * BACKTRACE_END.
	 */
	private void processBacktraceFrame(final ByteStreamer in)
			throws IOException {
		try {
			while (in.canRead()) {
				// event data
				long time = in.readPackedULong();
				int app_cookie = in.readPackedUInt();
				int pid = in.readPackedUInt();
				int tid = in.readPackedUInt();
				boolean inKernel = (in.readPackedUInt() != 0);

				// Each sample gets its own lists for closeSample.
				TIntArrayList cookies = new TIntArrayList();
				TLongArrayList addresses = new TLongArrayList();

				// read the callstack
				while (in.canRead()) {
					int cookie = in.readPackedUInt();
					// The end marker is a cookie, so no offset follows it. Example: cookie 5 with
					// offset 0x1000, then cookie 1, gives closeSample one entry. A sample whose
					// marker never arrives is not passed to closeSample.
					if (cookie == BACKTRACE_END) {
						mGPI.closeSample(null, mCPU, time, app_cookie,
								inKernel, pid, tid, cookies, addresses);
						break;
					}

					// mark user-space frames that have no cookie
					if ((cookie == 0) && !inKernel) {
						cookie = -2;
					}

					long offset = in.readPackedULong();

					cookies.add(cookie);
					addresses.add(offset);
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL,
					Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	/**
	 * Each name record opens with a subtype: cookie number plus string, thread time plus tid plus
	 * name, or a core name labelled against mCPU. An unknown subtype fails the frame.
	 */
	private void processNameFrame(final ByteStreamer in) throws IOException {
		try {
			while (true) {
				if (!in.canRead()) {
					return;
				}

				int ch = in.readPackedUInt();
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
					String threadName;
					threadName = in.readUString();
					mGPI.threadRename(mCPU, time, tid, threadName);
					break;
				}
				case NAME_CORE: {
					String name = in.readUString();
					mGPI.coreLabel(mCPU, -1, name);
					break;
				}
				default:
					throw new Exception(SessionProcessor_LS.TRACE_ERROR);
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL,
					Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
			mGPI.warning(item);
			throw new EOFException();
		}

	}

	/**
	 * Each record is time, source core, key and value, passed on with mCPU as the receiving CPU.
	 */
	private void processCounterFrame(final ByteStreamer in) throws IOException {
		try {
			while (in.canRead()) {
				long time = in.readPackedULong();
				int sourceCore = in.readPackedUInt();
				int key = in.readPackedUInt();
				long value = in.readPackedULong();
				mGPI.counter(mCPU, sourceCore, time, key, value);
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL,
					Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	/**
	 * Key 0 sets the timestamp for mCPU; other keys emit that key's value at the latest timestamp.
	 * Example: key 0 value 500, then key 7 value 42, calls counter(mCPU, mCPU, 500, 7, 42). A
	 * later key 0 with value 400 fails the frame.
	 */
	private void processBlockCounterFrame(final ByteStreamer in)
			throws IOException {
		try {
			while (in.canRead()) {
				int key = in.readPackedUInt();
				long value = in.readPackedULong();
				if (key == 0) {
					// Equal timestamps pass; only a decrease is rejected.
					if (value < mCountersTime[mCPU]) {
						throw new Exception(SessionProcessor_LS.TRACE_ERROR);
					}
					mCountersTime[mCPU] = value;
				} else {
					mGPI.counter(mCPU, mCPU, mCountersTime[mCPU], key, value);
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL,
					Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	/**
	 * Each event begins with a type and a time. A switch then reads pid, tid, cookie and state,
	 * and a process exit reads a tid.
	 */
	private void processSchedTraceFrame(final ByteStreamer in)
			throws IOException {
		try {
			while (true) {
				if (!in.canRead()) {
					return;
				}

				int type = in.readPackedUInt();
				long time = in.readPackedULong();
				int schedSwitchState;
				switch (type) {
				case SCHED_SWITCH: {
					// read rest of data
					int pid = in.readPackedUInt();
					int tid = in.readPackedUInt();
					int cookie = in.readPackedUInt();
					int state = in.readPackedUInt();

					// Map the state input to a known value
					switch (state) {
					case STATE_WAIT_ON_OTHER:
						schedSwitchState = STATE_WAIT_ON_OTHER;
						break;
					case STATE_CONTENTION:
						schedSwitchState = STATE_CONTENTION;
						break;
					case STATE_WAIT_ON_IO:
						schedSwitchState = STATE_WAIT_ON_IO;
						break;
					case STATE_WAIT_ON_MUTEX:
						schedSwitchState = STATE_WAIT_ON_MUTEX;
						break;
					// An unrecognised state such as 9 is reported as STATE_WAIT_ON_OTHER rather
					// than rejected.
					default:
						schedSwitchState = STATE_WAIT_ON_OTHER;
						break;
					}

					mGPI.schedSwitch(mCPU, time, cookie, pid, tid,
							schedSwitchState);

					break;
				}
				case SCHED_PROCESS_EXIT: {
					// read rest of data
					int tid = in.readPackedUInt();
					mGPI.schedProcessFree(mCPU, time, tid);

					break;
				}
				default:
					throw new Exception("Unknown Scheduler event: " + type);
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL,
					Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	/**
	 * Every event reads type, time, unit and GPU core. A start adds pid and tid, and a stop reads
	 * nothing further.
	 */
	private void processGPUTraceFrame(final ByteStreamer in)
			throws IOException {
		try {
			while (true) {
				if (!in.canRead()) {
					return;
				}

				int type = in.readPackedUInt();
				long time = in.readPackedULong();
				int unit = in.readPackedUInt();
				int gpuCore = in.readPackedUInt();
				switch (type) {
				case TRACE_START: {
					// read rest of data
					int pid = in.readPackedUInt();
					int tid = in.readPackedUInt();
					mGPI.gpuStart(unit, mCPU, gpuCore, time, pid, tid);

					break;
				}
				case TRACE_STOP:
					mGPI.gpuStop(unit, mCPU, gpuCore, time);
					break;
				default:
					throw new Exception("Unknown GPU Trace event: " + type);
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL,
					Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
			mGPI.warning(item);
			throw new EOFException();
		}
	}

	/**
	 * Each record is a code, a time and a core. Code 1 means wfiEnter, code 2 means wfiLeave, and
	 * any other code fails the frame.
	 */
	private void processIdle(final ByteStreamer in) throws IOException {
		try {
			while (true) {
				if (!in.canRead()) {
					return;
				}

				int msg = in.readPackedUInt();
				long idleTime = in.readPackedULong();
				int core = in.readPackedUInt();

				// Core numbers above 1024 fail the frame with a warning, the same limit process
				// applies to the frame's CPU.
				if (core > MAX_CPU_NUMBER) {
					throw new Exception(SessionProcessor_LS.TRACE_ERROR);
				}

				switch (msg) {
				case 1:
					mGPI.wfiEnter(mCPU, core, idleTime);
					break;
				case 2:
					mGPI.wfiLeave(mCPU, core, idleTime);
					break;
				default:
					throw new Exception("Unknown Idle event code: " + msg);
				}
			}
		} catch (Exception e) {
			WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL,
					Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE,
					GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
			mGPI.warning(item);
			throw new EOFException();
		}
	}
}
