package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.analysis.session.SessionProcessor_LS;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntLongHashMap;
import gnu.trove.TLongArrayList;

import java.io.EOFException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes one frame per process call: a packed frame type, a packed core number, then a
 * type-specific body. Most bodies hold a sequence of records that is read until the buffer is
 * exhausted.
 */
public class GatorProtocolV14 implements ProtocolVersion {

    /**
     * Holds the last block-counter timestamp for each (counter key, core) pair, keyed by key *
     * 1025 + cpu. It persists across frames for the life of this object, so ordering is enforced
     * over the whole session.
     */
    private TIntLongHashMap mLastCounterTime = new TIntLongHashMap();

    private GatorProtocolInterface mGPI;

    public GatorProtocolV14(GatorProtocolInterface mGPI) {
        this.mGPI = mGPI;
    }

    @Override
    public void process(ByteStreamer in) throws IOException {

        // Handle a sequence of frames
        if (!in.canRead()) {
            // An empty buffer is not an error and produces no callbacks.
            return;
        }

        final int type = in.readPackedInt(); // type
        final int cpu = in.readPackedInt(); // core
        // The core must be in 0..1024. That bound also keeps the cpu part of the block-counter map
        // key within one 1025 step.
        if (cpu > MAX_CPU_NUMBER || cpu < 0) {
            throw new IOException(MessageFormat.format(SessionProcessor_LS.TRACE_ERROR_IN, in.getStringPos()));
        }
        // frame type is valid
        switch (type) {
            case 1: // summary
                processSummary(in);
                break;
            case 2: // backtrace
                processBacktraceFrame(cpu, in);
                break;
            case 3: // name
                processNameFrame(cpu, in);
                break;
            case 4: // counter
                processCounterFrame(cpu, in);
                break;
            case 5: // block counter
                processBlockCounterFrame(cpu, in);
                break;
            case 6: // annotate
                in.setFrameName("Annotate");
                mGPI.annotatePacket(in);
                break;
            case 7: // sched trace
                processSchedTraceFrame(cpu, in);
                break;
            case 8: // GPU trace
                processGPUTraceFrame(cpu, in);
                break;
            case 9: // idle
                processIdle(cpu, in);
                break;
            default:
                // An unknown frame type escapes as a plain IOException. It is not turned into a
                // session warning the way body errors are.
                throw new IOException("Unknown Frame Type " + in.getStringPos());
        }
    }

    private void processSummary(ByteStreamer in) throws IOException {
        in.setFrameName("Summary");
        long uptime;

        // An empty summary frame is accepted without calling summary.
        if (!in.canRead()) {
            // Empty summary frame
            return;
        }

        // Test the canary to determine if the conversion of the data in the summary packet maintains integrity
        Exception canaryException = null;
        String newlineCanary = null;

        try {
            newlineCanary = in.readString();
        } catch (Exception newlineTestException) {
            canaryException = newlineTestException;
        }
        // The canary mixes LF, CRLF, CR and LF-CR line endings. Any newline translation along the
        // way changes it. A read failure is reported the same way as a mismatch.
        if (canaryException != null || !"1\n2\r\n3\r4\n\r5".equals(newlineCanary)) {
            throw new IOException(SessionProcessor_LS.CANARY_ERROR);
        }

        // Both packed longs after the canary are mandatory, so running out of data here is a
        // malformed frame.
        if (!in.canRead()) {
            throw new EOFException(SessionProcessor_LS.INVALID_SUMMARY_FRAME);
        }

        final long timestampCanary = in.readPackedLong();
        if (!in.canRead()) {
            throw new EOFException(SessionProcessor_LS.INVALID_SUMMARY_FRAME);
        }

        // Read the monotonic uptime
        uptime = in.readPackedLong();

        // {Key, Value} pairs, terminated by an empty key
        final Map<String, String> viewerVars = new HashMap<>();
        while (true) {
            if (!in.canRead()) {
                throw new EOFException(SessionProcessor_LS.INVALID_SUMMARY_FRAME);
            }
            String key = in.readString();
            // An empty key ends the list. If a key repeats, the later value replaces the earlier
            // one.
            if (key.length() == 0) {
                break;
            }
            if (!in.canRead()) {
                throw new EOFException(SessionProcessor_LS.INVALID_SUMMARY_FRAME);
            }
            String value = in.readString();
            viewerVars.put(key, value);
        }
        // all summary keys have been found.
        mGPI.summary(timestampCanary, uptime, viewerVars);
    }

    private void processBacktraceFrame(int cpu, ByteStreamer in) throws IOException {
        in.setFrameName("Backtrace");
        try {
            while (in.canRead()) { // keep processing backtrace message until the input buffer is empty
                final long time = in.readPackedLong();
                final int app_cookie = in.readPackedInt();
                final int pid = in.readPackedInt();
                final int tid = in.readPackedInt();
                final boolean inKernel = in.readPackedInt() != 0;
                // Read address-cookie pairs until end-backtrace frame
                final TIntArrayList cookies = new TIntArrayList();
                final TLongArrayList addresses = new TLongArrayList();
                while (in.canRead()) {
                    int cookie = in.readPackedInt();

                    // end backtrace message, break and then wait for another backtrace message
                    if (cookie == 1) {
                        mGPI.closeSample(null, cpu, time, app_cookie, inKernel, pid, tid, cookies, addresses);
                        break;
                    }
                    // handle kernel cookie
                    if ((cookie == 0) && !inKernel) {
                        // re-direct kernel cookie outside the kernel to -2
                        cookie = -2;
                    }

                    final long offset = in.readPackedLong();

                    cookies.add(cookie);
                    addresses.add(offset);
                }
            }
        } catch (IOException e) {
            // Protocol errors while streamline is running are not thrown to the user.
            // They are included as warnings in the session.
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
                    GatorProtocol_LS.PROTOCOL_ERROR_TITLE, MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
            mGPI.warning(item);
            // Every body parser ends the same way on a protocol error. It logs the error, records
            // a warning, then throws an EOFException with no message in place of the original
            // exception.
            throw new EOFException();
        }
    }

    private void processNameFrame(int cpu, ByteStreamer in) throws IOException {
        in.setFrameName("Name");
        try {
            while (in.canRead()) {
                final int entryType = in.readPackedInt();
                switch (entryType) {
                    case 1: { // cookie
                        final int cookieNum = in.readPackedInt();
                        final String cookieString = in.readString();
                        mGPI.cookieLabel(cookieNum, cookieString);
                        break;
                    }
                    case 2: { // thread
                        final long time = in.readPackedLong();
                        final int tid = in.readPackedInt();
                        final String threadName = in.readString();
                        mGPI.threadRename(cpu, time, tid, threadName);
                        break;
                    }
                    case 3: { // core
                        final int cpuid = in.readPackedInt();
                        final String name = in.readString();
                        mGPI.coreLabel(cpu, cpuid, name);
                        break;
                    }
                    default:
                        // An unknown entry type abandons the rest of the name frame.
                        throw new IOException(SessionProcessor_LS.TRACE_ERROR);
                }
            }
        } catch (IOException e) {
            // Protocol errors while streamline is running are not thrown to the user.
            // They are included as warnings in the session.
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
                    GatorProtocol_LS.PROTOCOL_ERROR_TITLE, MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    private void processCounterFrame(int cpu, ByteStreamer in) throws IOException {
        in.setFrameName("Counter");
        try {
            while (in.canRead()) {
                final long time = in.readPackedLong();
                final int sourceCore = in.readPackedInt();
                final int key = in.readPackedInt();
                final long value = in.readPackedLong();
                // Unlike block counters, each record here names its own source core.
                mGPI.counter(cpu, sourceCore, time, key, value);
            }
        } catch (IOException e) {
            // Protocol errors while streamline is running are not thrown to the user.
            // They are included as warnings in the session.
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
                    GatorProtocol_LS.PROTOCOL_ERROR_TITLE, MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    private void processBlockCounterFrame(int cpu, ByteStreamer in) throws IOException {
        // -1 means no timestamp has been seen yet in this frame. A value record before any key-0
        // record is rejected.
        long time = -1;
        in.setFrameName("Block Counter");
        try {
            while (in.canRead()) {
                final int key = in.readPackedInt();
                final long value = in.readPackedLong();
                // Key 0 is not a counter. Its value sets the timestamp for the records that follow
                // it.
                if (key == 0) {
                    time = value;
                } else {
                    // A missing map entry reads as 0, so the first sample of any counter passes
                    // when its time is 0 or greater. For example, key 3 on cpu 2 uses slot 3 *
                    // 1025 + 2 = 3077. A time earlier than the last one stored in that slot is
                    // rejected. An equal time is allowed.
                    if (time == -1 || time < mLastCounterTime.get(key * 1025 + cpu)) {
                        throw new IOException(SessionProcessor_LS.TRACE_ERROR);
                    }
                    mLastCounterTime.put(key * 1025 + cpu, time);
                    // Block counters are always attributed to the frame's own core.
                    mGPI.counter(cpu, cpu, time, key, value);
                }
            }
        } catch (IOException e) {
            // Protocol errors while streamline is running are not thrown to the user.
            // They are included as warnings in the session.
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
                    GatorProtocol_LS.PROTOCOL_ERROR_TITLE, MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    private void processSchedTraceFrame(int cpu, ByteStreamer in) throws IOException {
        in.setFrameName("Sched Trace");
        try {
            while (in.canRead()) {
                // The event type and timestamp come before the switch, so they are consumed even
                // when the type is unknown.
                final int type = in.readPackedInt();
                final long time = in.readPackedLong();
                switch (type) {
                    case 1: // sched switch
                        final int pid = in.readPackedInt();
                        final int tid = in.readPackedInt();
                        final int cookie = in.readPackedInt();
                        int state = in.readPackedInt();
                        // States 0 to 3 pass through unchanged. Any other value is reported as 0.
                        switch (state) {
                            case 0:
                                state = 0;
                                break;
                            case 1:
                                state = 1;
                                break;
                            case 2:
                                state = 2;
                                break;
                            case 3:
                                state = 3;
                                break;
                            default:
                                state = 0;
                                break;
                        }
                        mGPI.schedSwitch(cpu, time, cookie, pid, tid, state);
                        break;
                    case 2: { // process free
                        final int freedTid = in.readPackedInt();
                        mGPI.schedProcessFree(cpu, time, freedTid);
                        break;
                    }
                    default:
                        throw new IOException("Unknown Scheduler event: " + type + " " + in.getStringPos());
                }
            }
        } catch (IOException e) {
            // Protocol errors while streamline is running are not thrown to the user.
            // They are included as warnings in the session.
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
                    GatorProtocol_LS.PROTOCOL_ERROR_TITLE, MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    private void processGPUTraceFrame(int cpu, ByteStreamer in) throws IOException {
        in.setFrameName("GPU Trace");
        try {
            while (in.canRead()) {
                final int type = in.readPackedInt();
                final long time = in.readPackedLong();
                final int unit = in.readPackedInt();
                final int gpuCore = in.readPackedInt();
                // Unit and GPU core are read before dispatch, so they are consumed even when the
                // type is unknown.
                switch (type) {
                    case 1: // GPU start
                        final int pid = in.readPackedInt();
                        final int tid = in.readPackedInt();
                        mGPI.gpuStart(unit, cpu, gpuCore, time, pid, tid);
                        break;
                    case 2: // GPU stop
                        mGPI.gpuStop(unit, cpu, gpuCore, time);
                        break;
                    default:
                        throw new IOException("Unknown GPU Trace event: " + type + " " + in.getStringPos());
                }
            }
        } catch (IOException e) {
            // Protocol errors while streamline is running are not thrown to the user.
            // They are included as warnings in the session.
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
                    GatorProtocol_LS.PROTOCOL_ERROR_TITLE, MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
            mGPI.warning(item);
            throw new EOFException();
        }
    }

    private void processIdle(int cpu, ByteStreamer in) throws IOException {
        in.setFrameName("Idle");
        try {
            while (in.canRead()) {
                final int msg = in.readPackedInt();
                final long time = in.readPackedLong();
                final int core = in.readPackedInt();
                // Only the upper bound of the reported core is checked here.
                if (core > MAX_CPU_NUMBER) {
                    throw new IOException(SessionProcessor_LS.TRACE_ERROR);
                }
                switch (msg) {
                    case 1: // WFI enter
                        mGPI.wfiEnter(cpu, core, time);
                        break;
                    case 2: // WFI leave
                        mGPI.wfiLeave(cpu, core, time);
                        break;
                    default:
                        throw new IOException("Unknown Idle event code: " + msg + " " + in.getStringPos());
                }
            }
        } catch (IOException e) {
            // Protocol errors while streamline is running are not thrown to the user.
            // They are included as warnings in the session.
            StreamlinePlugin.info(e);
            WarningItem item = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM,
                    GatorProtocol_LS.PROTOCOL_ERROR_TITLE, MessageFormat.format(GatorProtocol_LS.PROTOCOL_ERROR_IN, in.getStringPos()));
            mGPI.warning(item);
            throw new EOFException();
        }
    }

}
