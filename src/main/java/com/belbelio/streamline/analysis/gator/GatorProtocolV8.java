/*
 * Decodes version-8 gator capture frames from a ByteStreamer and passes each decoded item to a
 * GatorProtocolInterface callback. process reads a packed frame type and dispatches it. Annotate
 * frames go straight to annotatePacket. HRTimer frames carry cookies, GPU and scheduler traces,
 * thread names, periodic counters and backtraces. Event frames carry counters and backtraces with
 * counter sources. The CPU number read at the start of each HRTimer or event frame is kept in mCPU
 * and used by every callback in that frame. Per-core counter maps keep values between HRTimer
 * frames, and a decoding failure inside a frame becomes a warning followed by an EOFException.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.analysis.session.SessionProcessor_LS;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntLongHashMap;
import gnu.trove.TLongArrayList;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

public class GatorProtocolV8 implements ProtocolVersion {
    // Types of frames:
    private static final int FRAME_HRTIMER  = 0x01;
    private static final int FRAME_EVENT    = 0x02;
    private static final int FRAME_ANNOTATE = 0x03;

    // Types of messages found in HRTimer frames:
    private static final int HRTIMER_COOKIE           = 0x01;
    private static final int HRTIMER_COUNTERS         = 0x03;
    private static final int HRTIMER_BACKTRACE_START  = 0x05;
    private static final int HRTIMER_BACKTRACE_END    = 0x07;
    private static final int HRTIMER_SCHEDULER_TRACE  = 0x09;
    private static final int HRTIMER_THREAD_NAME      = 0x0B;
    private static final int HRTIMER_GPU_TRACE        = 0x0D;
    private static final int HRTIMER_OVERFLOW         = 0x7F;

    /**
     * Matched against a type cast to int from a 64-bit read, so it matches when the low 32 bits of
     * that value are all ones.
     */
    private static final int SCHED_OVERFLOW           = -1;
    private static final int SCHED_SWITCH             = 1;
    private static final int SCHED_PROCESS_FREE       = 2;

    private static final int TRACE_START   = 0x01;
    private static final int TRACE_STOP    = 0x02;

    private static final int EVENT_COOKIE           = 0x01;
    private static final int EVENT_COUNTERS         = 0x03;
    private static final int EVENT_BACKTRACE_START  = 0x05;
    private static final int EVENT_BACKTRACE_END    = 0x07;
    private static final int EVENT_OVERFLOW         = 0x7F;

    /**
     * Core of the frame being decoded, or -1 before the first HRTimer or event frame. It indexes
     * mCounters, so a core at or beyond the captured core count throws inside the frame handler
     * and is reported as a protocol warning.
     */
    private int mCPU;
    /**
     * Event count per counter key, holding only counters whose event count is positive.
     */
    private TIntIntHashMap mEventCounts;
    /**
     * Time stamp of the latest HRTimer counters message, shared by all cores.
     */
    private long mCountersTime;
    /**
     * One map per core from counter key to last known value; entries persist across frames until
     * overwritten.
     */
    private TIntLongHashMap[] mCounters;

    private GatorProtocolInterface mGPI;
    private GatorCapturedXML mCapturedXML;

    /**
     * The maps are sized from the captured XML core count, so later frames must name cores below
     * that count.
     */
    public GatorProtocolV8(GatorCapturedXML capturedXML, GatorProtocolInterface gpi) {
        mCapturedXML = capturedXML;
        int coreCount = mCapturedXML.getCoreCount();
        mCPU = -1;
        mGPI = gpi;
        mEventCounts = new TIntIntHashMap();
        mCounters = new TIntLongHashMap[coreCount];
        for (int i = 0; i < coreCount; i++) {
            mCounters[i] = new TIntLongHashMap();
        }
        // Event-based counters keep their event count; all other counters start at zero on every core
        List<CounterRecord> counterList = mCapturedXML.getCounterList();
        for (CounterRecord counter : counterList) {
            // The event count is truncated to int; zero or negative sends the counter to the
            // per-core maps instead. For example, with 4 cores, a counter whose event count is 0
            // gets key to 0 on each core, so the first HRTimer counters message on core 2 reports
            // it as 0 even if that message omits it.
            int eventCount = (int) counter.getEventCount();
            int key = counter.getKey();
            if (eventCount > 0) {
                mEventCounts.put(key, eventCount);
            } else {
                for (int i = 0; i < coreCount; i++) {
                    mCounters[i].put(key, 0L);
                }
            }
        }
    }

    @Override
    public void process(ByteStreamer in) throws IOException {
        // With nothing to read, no frame type is consumed and no callback fires.
        if (!in.canRead()) {
            return;
        }

        final int type = in.readPackedUInt();

        switch (type) {
        case FRAME_ANNOTATE:
        	mGPI.annotatePacket(in);
            break;
        case FRAME_HRTIMER:
            processHRTimerFrame(in);
            break;
        case FRAME_EVENT:
            processEventFrame(in);
            break;
        default:
            // Unknown frame types fail directly as IOException, without the protocol warning the
            // frame handlers raise.
            throw new IOException("Unknown Frame Type");
        }
    }

    /**
     * Widens a 32-bit address to unsigned: 0x80001000 read as int -2147479552 becomes 2147487744.
     * The cookie and address are appended together, so both lists stay the same length and share
     * indexes.
     */
    private void writeSample(int cookie, int address, TIntArrayList cookies, TLongArrayList sampleAddress) {
        long addressLong = address;
        if (addressLong < 0) {
            addressLong = 0xFFFFFFFFL & addressLong;
        }
        cookies.add(cookie);
        sampleAddress.add(addressLong);
    }

    /**
     * Reads the frame's CPU number, then decodes tagged messages until the stream is empty.
     */
    private void processHRTimerFrame(ByteStreamer in) throws IOException {
        try {
            int ch;
            mCPU = in.readPackedUInt();

            while (in.canRead()) {
                ch = in.readPackedUInt();
                switch (ch) {
                case HRTIMER_COOKIE:
                    mGPI.cookieLabel(in.readPackedUInt(), in.readUString());
                    break;
                case HRTIMER_GPU_TRACE: {
                    int length = in.readPackedUInt();
                    // The length counts packed values, six per event (type, time, unit, source
                    // core, pid, tid). Length 12 therefore yields two events.
                    for (int i = 0; i < length; i += 6) {
                        int type = (int) in.readPackedInt64();
                        long time = in.readPackedInt64();
                        int unit = (int) in.readPackedInt64();
                        int sourceCore = (int) in.readPackedInt64();
                        switch (type) {
                            case TRACE_START: {
                                int pid = (int) in.readPackedInt64();
                                int tid = (int) in.readPackedInt64();
                                mGPI.gpuStart(unit, mCPU, sourceCore, time, pid, tid);
                                break;
                            }
                            case TRACE_STOP: {
                                // Consumed and discarded so a stop event still takes six values.
                                in.readPackedInt64(); // PID
                                in.readPackedInt64(); // TID
                                mGPI.gpuStop(unit, mCPU, sourceCore, time);
                                break;
                            }
                            default:
                                throw new Exception("Unknown GPU Trace event");
                        }
                    }
                    break;
                }
                case HRTIMER_THREAD_NAME: {
                    long time = in.readPackedInt64();
                    int tid = in.readPackedUInt();
                    String name = in.readUString();
                    mGPI.threadRename(mCPU, time, tid, name);
                    break;
                }
                case HRTIMER_COUNTERS: {
                    mCountersTime = in.readPackedInt64();
                    int length;
                    // Values come in runs, each prefixed by a count of values (two per key/value
                    // pair), and a zero count ends the message. A run of 4 followed by 0 stores
                    // two pairs.
                    while ((length = in.readPackedUInt()) > 0) {
                        for (int i = 0; i < length; i += 2) {
                            int key = in.readPackedUInt();
                            long value = in.readPackedInt64();
                            mCounters[mCPU].put(key, value);
                        }
                    }
                    // After storing, every key held for this core is reported with the same time
                    // stamp, including keys this message did not carry. The order follows the hash
                    // map, not the message.
                    final int size = mCounters[mCPU].size();
                    final int[] keys = mCounters[mCPU].keys();
                    for (int i = 0; i < size; i++) {
                        final int key = keys[i];
                        final long value = mCounters[mCPU].get(key);
                        mGPI.counter(mCPU, mCPU, mCountersTime, key, value);
                    }
                    break;
                }
                case HRTIMER_BACKTRACE_START: {
                    long time = in.readPackedInt64();
                    int appCookie = in.readPackedUInt();
                    int pid = in.readPackedUInt();
                    int tid = in.readPackedUInt();
                    boolean inKernel = (in.readPackedUInt() != 0);
                    TIntArrayList cookies = new TIntArrayList();
                    TLongArrayList addresses = new TLongArrayList();
                    // Each entry is a tag: a cookie label, the end marker, or an even address
                    // followed by its cookie. If the stream ends before the end marker,
                    // closeSample is never called and the collected frames are dropped.
                    while (in.canRead()) {
                        ch = in.readPackedUInt();
                        switch (ch) {
                        case HRTIMER_COOKIE:
                            mGPI.cookieLabel(in.readPackedUInt(), in.readUString());
                            continue;
                        case HRTIMER_BACKTRACE_END:
                            // HRTimer samples pass null sources; the break leaves the switch, and
                            // the break after it leaves the entry loop.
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
                case HRTIMER_SCHEDULER_TRACE: {
                    // The length counts packed values and each event consumes six, so i advances
                    // by 6 per event.
                    int length  = in.readPackedUInt();
                    int i = 0;
                    while (i < length) {
                        int type = (int) in.readPackedInt64();
                        long time = in.readPackedInt64();
                        switch (type) {
                        case SCHED_OVERFLOW: {
                            // Overflow events carry four padding values, keeping six values per
                            // event.
                            in.readPackedInt64(); //pad
                            in.readPackedInt64(); //pad
                            in.readPackedInt64(); //pad
                            in.readPackedInt64(); //pad
                            mGPI.schedOverrun(mCPU, time);
                            i += 6;
                            break;
                        }
                        case SCHED_SWITCH: {
                            int tid = (int) in.readPackedInt64();
                            int pid = (int) in.readPackedInt64();

                            int cookie = (int) in.readPackedInt64();
                            int state  = (int) in.readPackedInt64();

                            // Mapping between the sched states reported by the driver
                            // and the ones UI expects.
                            switch (state) {
                                case 0:
                                    state = 1;
                                    break;
                                case 1:
                                    state = 2;
                                    break;
                                case 2:
                                    state = 0;
                                    break;
                                default:
                                    state = 0;
                            }
                            mGPI.schedSwitch(mCPU, time, cookie, pid, tid, state);
                            i += 6;
                            break;
                        }
                        case SCHED_PROCESS_FREE: {
                            int tid = (int) in.readPackedInt64();
                            in.readPackedInt64(); //pid
                            in.readPackedInt64(); //cookie
                            in.readPackedInt64(); //state
                            mGPI.schedProcessFree(mCPU, time, tid);
                            i += 6;
                            break;
                        }
                        default:
                            throw new Exception("Unknown Scheduler event");
                        }
                    }
                    // The six-value steps must land exactly on the length. For example, length 14
                    // decodes events at i = 0, 6 and 12, ends with i at 18, and fails.
                    if (i != length) {
                        throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                    }
                    break;
                }
                case HRTIMER_OVERFLOW: {
                    // Value is read and ignored
                    in.readPackedInt64();
                    break;
                }
                default:
                    throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                }
            }
        } catch (Exception e) {
            // Any exception thrown while decoding the frame, including an index beyond mCounters,
            // is reported once as a warning and then rethrown as EOFException.
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE, GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    /**
     * Counters are reported as soon as they are read, with no per-core state. Each backtrace is
     * tagged with the sources of the counters from the latest counters message in the same frame.
     */
    private void processEventFrame(ByteStreamer in) throws IOException {
        try {
            int ch;
            // Starts empty for each frame, so a backtrace that no counters message precedes gets
            // an empty sources array.
            TIntHashSet counterSet = new TIntHashSet();
            mCPU = in.readPackedUInt();

            while (in.canRead()) {
                ch = in.readPackedUInt();
                switch (ch) {
                case EVENT_COOKIE:
                    mGPI.cookieLabel(in.readPackedUInt(), in.readUString());
                    break;
                case EVENT_COUNTERS: {
                    long time = in.readPackedInt64();
                    // Replaced rather than extended, so only the most recent counters message
                    // supplies sources.
                    counterSet = new TIntHashSet();
                    int length;
                    while ((length = in.readPackedUInt()) > 0) {
                        for (int i = 0; i < length; i += 2) {
                            int key = in.readPackedUInt();
                            long value = in.readPackedInt64();
                            counterSet.add(key);
                            mGPI.counter(mCPU, mCPU, time, key, value);
                        }
                    }
                    break;
                }
                case EVENT_BACKTRACE_START: {
                    long time = in.readPackedInt64();  // time
                    int appCookie = in.readPackedUInt();  // cookie
                    int pid = in.readPackedUInt();
                    int tid = in.readPackedUInt();

                    boolean inKernel = (in.readPackedUInt() != 0);

                    TIntArrayList cookies = new TIntArrayList();
                    TLongArrayList addresses = new TLongArrayList();
                    while (in.canRead()) {
                        ch = in.readPackedUInt();
                        switch (ch) {
                        case EVENT_COOKIE:
                            mGPI.cookieLabel(in.readPackedUInt(), in.readUString());
                            continue;
                        case EVENT_BACKTRACE_END: {
                            // Each key seen in the last counters message is mapped to its source
                            // through the captured XML, in the set's array order.
                            int[] keys = counterSet.toArray();
                            String[] sources = new String[keys.length];
                            for (int i = 0; i < keys.length; i++) {
                                int key = keys[i];
                                sources[i] = mCapturedXML.getKeySource(key);
                            }
                            mGPI.closeSample(sources, mCPU, time, appCookie, inKernel, pid, tid, cookies, addresses);
                            break;
                        }
                        default:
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
                case EVENT_OVERFLOW: {
                    // Value is read and ignored
                    in.readPackedInt64();
                    break;
                }
                default:
                    throw new Exception(SessionProcessor_LS.TRACE_ERROR);
                }
            }
        } catch (Exception e) {
            // Failures are reported as a warning and end the stream with EOFException.
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, GatorProtocol_LS.PROTOCOL_ERROR_TITLE, GatorProtocol_LS.PROTOCOL_ERROR_DESCRIPTION);
            mGPI.warning(item);
            throw new EOFException();
        }
    }
}
