/*
 * Decodes version-9 gator frames and forwards each item to a GatorProtocolInterface. Every frame
 * begins with a packed type and a CPU number, including annotate frames, and CPUs above 1024 are
 * rejected. Each frame type has its own handler, which loops until the stream is empty. A summary
 * message in backtrace frames sets mTimeOfDay, which later time stamps must not precede. Counter
 * frames use key 0 entries to set a per-CPU time that applies to the values after them. A decoding
 * error inside a handler becomes a warning followed by an EOFException.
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

public class GatorProtocolV9 implements ProtocolVersion {

    // Types of frames:
    private static final int FRAME_BACKTRACE  = 0x01;
    private static final int FRAME_COUNTER    = 0x02;
    private static final int FRAME_ANNOTATE   = 0x03;
    private static final int FRAME_SCHED_TRACE= 0x04;
    private static final int FRAME_GPU_TRACE  = 0x05;
    private static final int FRAME_COUNTER2   = 0x06;
    private static final int FRAME_WFI        = 0x07;

    // Types of messages found in backtrace frames:
    private static final int HRTIMER_COOKIE           = 0x01;
    private static final int HRTIMER_BACKTRACE_START  = 0x05;
    private static final int HRTIMER_BACKTRACE_END    = 0x07;
    private static final int HRTIMER_SUMMARY          = 0x09;
    private static final int HRTIMER_THREAD_NAME      = 0x0B;

    private static final int SCHED_SWITCH             = 1;
    private static final int SCHED_PROCESS_EXIT       = 2;

    private static final int TRACE_START   = 0x01;
    private static final int TRACE_STOP    = 0x02;

    /**
     * Scheduler states forwarded to schedSwitch; any other value reported by the driver is mapped
     * to STATE_WAIT_ON_OTHER.
     */
    private static final int STATE_WAIT_ON_OTHER = 0;
    private static final int STATE_CONTENTION = 1;
    private static final int STATE_WAIT_ON_IO = 2;
    private static final int STATE_WAIT_ON_MUTEX = 3;

    /**
     * mCountersTime has MAX_CPU_NUMBER + 1 slots, so every CPU that passes the check in process, 0
     * through 1024, indexes it.
     */
    private static final int MAX_CPU_NUMBER  = 1024;
    private int mCPU;
    /**
     * Lower bound for time stamps, 0 until a summary message arrives.
     */
    private long mTimeOfDay;
    /**
     * Current time stamp per CPU for FRAME_COUNTER values, updated by key 0 entries and kept
     * across frames.
     */
    private long[] mCountersTime;
    /**
     * Event count per counter key, holding only counters whose event count is positive.
     */
    private TIntIntHashMap mEventCounts;
    private GatorProtocolInterface mGPI;

    public GatorProtocolV9(GatorCapturedXML capturedXML, GatorProtocolInterface gpi) {
        mGPI = gpi;
        mCPU = -1;
        mCountersTime = new long[MAX_CPU_NUMBER + 1];
        mEventCounts = new TIntIntHashMap();
        // Remember the event count of every event-based counter
        List<CounterRecord> counterList = capturedXML.getCounterList();
        for (CounterRecord counter : counterList) {
            int eventCount = (int) counter.getEventCount();
            int key = counter.getKey();
            if (eventCount > 0) {
                mEventCounts.put(key, eventCount);
            }
        }
    }

    @Override
    public void process(ByteStreamer in) throws IOException {
        if (!in.canRead()) {
            return;
        }

        final int type = in.readPackedUInt();
        // The CPU number is read for every frame type before dispatch, so annotatePacket receives
        // the stream after it.
        mCPU = in.readPackedUInt();

        // An out-of-range CPU fails as IOException without a protocol warning.
        if (mCPU > MAX_CPU_NUMBER) {
            throw new IOException(SessionProcessor_LS.TRACE_ERROR);
        }

        switch (type) {
        case FRAME_ANNOTATE:
            mGPI.annotatePacket(in);
            break;
        case FRAME_BACKTRACE:
            processBacktraceFrame(in);
            break;
        case FRAME_COUNTER:
            processCounterFrame(in);
            break;
        case FRAME_COUNTER2:
            processCounter2Frame(in);
            break;
        case FRAME_SCHED_TRACE:
            processSchedTraceFrame(in);
            break;
        case FRAME_GPU_TRACE:
            processGPUTraceFrame(in);
            break;
        case FRAME_WFI:
            processWFI(in);
            break;
        default:
            throw new IOException("Unknown Frame Type");
        }
    }

    /**
     * Widens a 32-bit address to unsigned: 0x80001000 read as int -2147479552 becomes 2147487744.
     * The cookie and address are appended together so the two lists stay aligned by index.
     */
    private void writeSample(int cookie, int address, TIntArrayList cookies, TLongArrayList sampleAddress) {
        long addressLong = address;
        if (addressLong < 0) {
            addressLong = 0xFFFFFFFFL & addressLong;
        }
        cookies.add(cookie);
        sampleAddress.add(addressLong);
    }

    private void processBacktraceFrame(ByteStreamer in) throws IOException {
        try {
            int ch;
            while (in.canRead()) {
                ch = in.readPackedUInt();
                switch (ch) {
                case HRTIMER_COOKIE:
                    mGPI.cookieLabel(in.readPackedUInt(), in.readUString());
                    break;
                case HRTIMER_THREAD_NAME: {
                    long time = in.readPackedInt64();
                    // Thread names stamped before the latest summary time are treated as a
                    // protocol error.
                    if (time < mTimeOfDay) {
                        throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                    }
                    int tid = in.readPackedUInt();
                    String name = in.readUString();
                    mGPI.threadRename(mCPU, time, tid, name);
                    break;
                }
                case HRTIMER_BACKTRACE_START: {
                    long time = in.readPackedInt64();
                    if (time < mTimeOfDay) {
                        throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                    }
                    int appCookie = in.readPackedUInt();
                    int pid = in.readPackedUInt();
                    int tid= in.readPackedUInt();
                    boolean inKernel = (in.readPackedUInt() != 0);
                    TIntArrayList cookies = new TIntArrayList();
                    TLongArrayList addresses = new TLongArrayList();
                    // Each entry is a cookie label, the end marker, or an even address followed by
                    // its cookie. If the stream ends before the end marker, the sample is dropped
                    // without closeSample.
                    while (in.canRead()) {
                        ch = in.readPackedUInt();
                        switch (ch) {
                        case HRTIMER_COOKIE:
                            mGPI.cookieLabel(in.readPackedUInt(), in.readUString());
                            continue;
                        case HRTIMER_BACKTRACE_END:
                            mGPI.closeSample(null, mCPU, time, appCookie, inKernel, pid, tid, cookies, addresses);
                            break;
                        default:
                            // Tags 1 and 7 are odd, so any other odd value cannot be an address
                            // and is rejected.
                            if ((ch & 0x01) != 0) {
                                throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                            }
                            final int address = ch;
                            int cookie = in.readPackedUInt();
                            if (cookie == 0 && !inKernel) {
                                // An unknown user-space cookie is mapped to -2 so it can be told apart
                                cookie = -2;
                            }
                            writeSample(cookie, address, cookies, addresses);
                            continue;
                        }
                        break;
                    }
                    break;
                }
                // The first value becomes the time lower bound used by later checks; the second is
                // read and discarded.
                case HRTIMER_SUMMARY:
                    mTimeOfDay = in.readPackedInt64();
                    in.readPackedInt64();
                    break;
                default:
                    throw new Exception(SessionProcessor_LS.TRACE_ERROR);

                }
            }
        } catch (Exception e) {
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE, GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    /**
     * Entries are key/value pairs, and key 0 marks the value as the time for later counters on
     * this CPU. For example, (0,1000) (5,42) (0,2000) (5,43) reports key 5 as 42 at 1000, then as
     * 43 at 2000.
     */
    private void processCounterFrame(ByteStreamer in) throws IOException {
        try {
            while (in.canRead()) {
                final int key = in.readPackedUInt();
                final long value = in.readPackedInt64();
                if (key == 0) {
                    // Counter time may repeat but must not fall below the summary time or this
                    // CPU's previous counter time.
                    if (value < mTimeOfDay || value < mCountersTime[mCPU]) {
                        throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                    }
                    mCountersTime[mCPU] = value;
                } else {
                    // Uses the last time set for this CPU, possibly by an earlier frame, and 0 if
                    // none has been set.
                    mGPI.counter(mCPU, mCPU, mCountersTime[mCPU], key, value);
                }
            }
        } catch (Exception e) {
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE, GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    /**
     * Each event is a type, a time and four further values, with no count prefix; decoding runs
     * until the stream is empty.
     */
    private void processSchedTraceFrame(ByteStreamer in) throws IOException {
        try {
            while (in.canRead()) {
                final int type = in.readPackedUInt();
                final long time = in.readPackedInt64();

                if (time < mTimeOfDay) {
                    throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                }

                switch (type) {
                    case SCHED_SWITCH: {
                        int tid = in.readPackedUInt();
                        int pid = in.readPackedUInt();
                        int cookie = in.readPackedUInt();
                        int state = in.readPackedUInt();
                        // Mapping between the sched states reported by the driver
                        // and the ones UI expects.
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
                        }
                        mGPI.schedSwitch(mCPU, time, cookie, pid, tid, state);
                        break;
                    }
                    case SCHED_PROCESS_EXIT: {
                        final int tid = in.readPackedUInt();
                        // Consumed and discarded so an exit event still takes four values after
                        // its time.
                        in.readPackedUInt(); //pid
                        in.readPackedUInt(); //cookie
                        in.readPackedUInt(); //state
                        mGPI.schedProcessFree(mCPU, time, tid);
                        break;
                    }
                    default:
                        throw new Exception("Unknown Scheduler event");
                }
            }
        } catch (Exception e) {
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE, GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    /**
     * Each event is type, time, unit, source core, then pid and tid; stop events read and discard
     * the last two.
     */
    private void processGPUTraceFrame(ByteStreamer in) throws IOException {
        try {
            while (in.canRead()) {
                final int type = in.readPackedUInt();
                final long time = in.readPackedInt64();

                if (time < mTimeOfDay) {
                    throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                }

                int unit = in.readPackedUInt();
                final int sourceCore = in.readPackedUInt();
                switch (type) {
                    case TRACE_START: {
                        final int pid = in.readPackedUInt();
                        final int tid = in.readPackedUInt();
                        mGPI.gpuStart(unit, mCPU, sourceCore, time, pid, tid);
                        break;
                    }
                    case TRACE_STOP:{
                        in.readPackedUInt(); // PID
                        in.readPackedUInt(); // TID
                        mGPI.gpuStop(unit, mCPU, sourceCore, time);
                        break;
                    }
                    default:
                        throw new Exception("Unknown GPU Trace event");
                }
            }
        } catch (Exception e) {
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE, GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    /**
     * Each entry carries its own time and source core, so mCountersTime is neither read nor
     * updated. The frame's CPU is still passed as the first callback argument.
     */
    private void processCounter2Frame(ByteStreamer in) throws IOException {
        try {
            while (in.canRead()) {
                final long time = in.readPackedInt64();
                if (time < mTimeOfDay) {
                    throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                }
                final int sourceCore = in.readPackedUInt();
                final int key = in.readPackedUInt();
                final long value = in.readPackedInt64();
                mGPI.counter(mCPU, sourceCore, time, key, value);
            }
        } catch (Exception e) {
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE, GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    /**
     * Each entry is time, core and message: 1 enters wait-for-interrupt and 0 leaves it. Any other
     * message is consumed with no callback, and times are not checked against mTimeOfDay.
     */
    private void processWFI(ByteStreamer in) throws IOException {
        try {
            while (in.canRead()) {
                final long time = in.readPackedInt64();
                final int core = in.readPackedUInt();
                final int msg = in.readPackedUInt();
                switch (msg) {
                    case 1:
                        mGPI.wfiEnter(mCPU, core, time);
                        break;
                    case 0:
                        mGPI.wfiLeave(mCPU, core, time);
                        break;
                }
            }
        } catch (Exception e) {
            // Prints the stack trace before raising the same warning and EOFException as the other
            // handlers.
            e.printStackTrace();
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE, GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
            mGPI.warning(item);
            throw new EOFException();
        }
    }
}
