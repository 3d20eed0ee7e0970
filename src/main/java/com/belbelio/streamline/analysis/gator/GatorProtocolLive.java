/*
 * Receives decoded capture events, feeds some of them to a live view and, when a keep duration is
 * set, saves a time-cropped copy of the capture. Counters and scheduler switches go straight to
 * the live interface. Counter, scheduler, GPU, sample, idle and annotation events are also handed
 * to keep streamers as small records that can serialise themselves. Labels, renames, the summary
 * and annotation channel and group names are written to the data writer as soon as they arrive. On
 * close, each streamer replays into that writer from a window ending at the latest timestamp seen,
 * and a crop file records where the window begins.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The keep-related fields below are created only when the keep duration is positive. The event
 * methods test mGatorWriter for null to skip saving; the annotation methods test mAnnotation,
 * which is set in the same branch.
 */
public class GatorProtocolLive implements GatorProtocolInterface, AnnotateProtocolInterface {

    // Marker value written at the start of the summary
    public static final String CANARY = "1\n2\r\n3\r" + "4\n\r5";

    /**
     * One keep streamer per event kind, each sized by the core count and keep duration; all of
     * them are null when keep is off.
     */
    private KeepStreamer<CropSchedInfo> mActivityStreamer;
    private KeepStreamer<CropAnnotateInfo> mAnnotateStreamer;
    private KeepAnnotateValues mAnnotateValues;
    private GatorAnnotate mAnnotation;
    /**
     * Holds the name from the latest nameChannel call until linkChannel writes it.
     */
    private String mAnnotateName;
    private KeepStreamer<CropIdleInfo> mIdleStreamer;
    private KeepStreamer<CropGPUInfo> mGPUStreamer;
    private GatorCapturedXML mCapturedXML;
    private LiveGatorInterface mLive;
    private SessionProcessor mSessionProcessor;

    /**
     * Smallest and largest timestamps passed through findStartStopTime. Start begins at
     * Long.MAX_VALUE and stop at 0, so the first such event sets both.
     */
    private long mStartTime;
    private long mStopTime;

    /**
     * Keep duration in seconds; zero or less turns off all saving.
     */
    private int mKeep;
    private GatorDataWriter mGatorWriter;
    private int mNumCores;

    private KeepCounterStreamer mCounterStreamer;
    private KeepStreamer<CropSampleInfo> mSampleStreamer;

    /**
     * Kept GPU event. Code 1 comes from gpuStart and carries pid and tid; code 2 comes from
     * gpuStop and carries neither.
     */
    private static class CropGPUInfo implements KeepEvent<CropGPUInfo> {

        private final int mCode;
        private final long mTime;
        private final int mUnit;
        private final int mUnitCore;
        private final int mPid;
        private final int mTid;

        public CropGPUInfo(int code, long time, int unit, int gpucore, int pid, int tid) {
            mCode = code;
            mTime = time;
            mUnit = unit;
            mUnitCore = gpucore;
            mPid = pid;
            mTid = tid;

        }

        @Override
        public long getTimestamp() {
            return mTime;
        }

        /**
         * Field order here must match read exactly, since the stream has no tags to recover from.
         * Pid and tid are present only for code 1.
         */
        @Override
        public void write(OutputStream oss) throws IOException {
            Compression.packInt(mCode, oss);
            Compression.packInt(mTime, oss);
            Compression.packInt(mUnit, oss);
            Compression.packInt(mUnitCore, oss);

            if (mCode == 1) {
                Compression.packInt(mPid, oss);
                Compression.packInt(mTid, oss);
            }
        }

        @Override
        public CropGPUInfo read(InputStream iss) throws IOException {
            int pid = 0;
            int tid = 0;

            int code = (int) Compression.unpackInt(iss);
            long time = Compression.unpackInt(iss);
            int unit = (int) Compression.unpackInt(iss);
            int unitcore = (int) Compression.unpackInt(iss);

            // Mirrors write: for any code other than 1, pid and tid stay 0.
            if (code == 1) {
                pid = (int) Compression.unpackInt(iss);
                tid = (int) Compression.unpackInt(iss);
            }
            return new CropGPUInfo(code, time, unit, unitcore, pid, tid);
        }

        /**
         * Lays out the same fields in the same order as the stream form, but sends them to the
         * capture writer.
         */
        @Override
        public void write(GatorDataWriter writer) throws IOException {
            writer.bufferWrite(mCode);
            writer.bufferWrite(mTime);
            writer.bufferWrite(mUnit);
            writer.bufferWrite(mUnitCore);
            if (mCode == 1) {
                writer.bufferWrite(mPid);
                writer.bufferWrite(mTid);
            }
        }

    }

    /**
     * Kept idle transition: code 1 comes from wfiEnter and code 2 from wfiLeave, together with the
     * reported core id.
     */
    private static class CropIdleInfo implements KeepEvent<CropIdleInfo> {

        private final int mCode;
        private final long mTime;
        private final int mCore;

        public CropIdleInfo(int code, long time, int core) {
            mCode = code;
            mTime = time;
            mCore = core;

        }

        @Override
        public long getTimestamp() {
            return mTime;
        }

        @Override
        public void write(OutputStream oss) throws IOException {
            Compression.packInt(mCode, oss);
            Compression.packInt(mTime, oss);
            Compression.packInt(mCore, oss);

        }

        @Override
        public CropIdleInfo read(InputStream iss) throws IOException {
            int code = (int) Compression.unpackInt(iss);
            long time = Compression.unpackInt(iss);
            int core = (int) Compression.unpackInt(iss);
            return new CropIdleInfo(code, time, core);
        }

        @Override
        public void write(GatorDataWriter writer) throws IOException {
            writer.bufferWrite(mCode);
            writer.bufferWrite(mTime);
            writer.bufferWrite(mCore);
        }

    }

    /**
     * Kept sample with its backtrace, held as cookie and offset lists matched by index.
     */
    private static class CropSampleInfo implements KeepEvent<CropSampleInfo> {

        private final long mTime;
        private final int mExecCookie;
        private final int mPid;
        private final int mTid;
        private final int mInKernel;
        private final TIntArrayList mCookies;
        private final TLongArrayList mOffsets;

        public CropSampleInfo(long time, int execCookie, int pid, int tid, int inKernel, TIntArrayList cookies,
                TLongArrayList offsets) {
            mTime = time;
            mExecCookie = execCookie;
            mPid = pid;
            mTid = tid;
            mInKernel = inKernel;
            mCookies = cookies;
            mOffsets = offsets;

        }

        @Override
        public long getTimestamp() {
            return mTime;
        }

        /**
         * One cookie and offset pair is written per entry of the offset list, using that list's
         * size. The cookie list therefore needs at least as many entries.
         */
        @Override
        public void write(OutputStream oss) throws IOException {
            Compression.packInt(mTime, oss);
            Compression.packInt(mExecCookie, oss);
            Compression.packInt(mPid, oss);
            Compression.packInt(mTid, oss);
            Compression.packInt(mInKernel, oss);

            int backtraceDepth = mOffsets.size();
            for (int i = 0; i < backtraceDepth; ++i) {
                Compression.packInt(mCookies.get(i), oss);
                Compression.packInt(mOffsets.get(i), oss);
            }

            // Terminates the cookie chain
            Compression.packInt(1L, oss);

        }

        @Override
        public CropSampleInfo read(InputStream iss) throws IOException {
            long time = Compression.unpackInt(iss);
            int execCookie = (int) Compression.unpackInt(iss);
            int pid = (int) Compression.unpackInt(iss);
            int tid = (int) Compression.unpackInt(iss);
            int inKernel = (int) Compression.unpackInt(iss);

            final TIntArrayList cookies = new TIntArrayList();
            final TLongArrayList offsets = new TLongArrayList();
            int cookie = 0;
            // Reads pairs until a cookie equal to 1 appears, so no real cookie in a chain may be
            // 1. A chain of depth 2 is read back from c0, o0, c1, o1, 1.
            for (;;) {
                cookie = (int) Compression.unpackInt(iss);
                if (cookie == 1) {
                    break;
                } else {
                    cookies.add(cookie);
                    offsets.add(Compression.unpackInt(iss));
                }
            }

            return new CropSampleInfo(time, execCookie, pid, tid, inKernel, cookies, offsets);
        }

        /**
         * Same layout as the stream form, including the closing 1.
         */
        @Override
        public void write(GatorDataWriter writer) throws IOException {
            writer.bufferWrite(mTime);
            writer.bufferWrite(mExecCookie);
            writer.bufferWrite(mPid);
            writer.bufferWrite(mTid);
            writer.bufferWrite(mInKernel);
            int backtraceDepth = mOffsets.size();
            for (int i = 0; i < backtraceDepth; ++i) {
                writer.bufferWrite(mCookies.get(i));
                writer.bufferWrite(mOffsets.get(i));
            }
            writer.bufferWrite(1L);
        }
    }

    /**
     * Kept scheduler event. Code 1 is a switch carrying pid, tid, cookie and state; code 2 is a
     * process free carrying only tid; any other code would carry just code and time.
     */
    private static class CropSchedInfo implements KeepEvent<CropSchedInfo> {

        private final int mCode;
        private final long mTime;
        private final int mPid;
        private final int mTid;
        private final int mCookie;
        private final int mState;

        public CropSchedInfo(int code, long time, int pid, int tid, int cookie, int state) {
            mCode = code;
            mTime = time;
            mPid = pid;
            mTid = tid;
            mCookie = cookie;
            mState = state;

        }

        @Override
        public long getTimestamp() {
            return mTime;
        }

        @Override
        public void write(OutputStream oss) throws IOException {
            Compression.packInt(mCode, oss);
            Compression.packInt(mTime, oss);
            if (mCode == 1) {
                Compression.packInt(mPid, oss);
                Compression.packInt(mTid, oss);
                Compression.packInt(mCookie, oss);
                Compression.packInt(mState, oss);
            } else if (mCode == 2) {
                Compression.packInt(mTid, oss);
            }
        }

        /**
         * The zero defaults cover the fields a code does not store, so a code 2 record reads back
         * with pid, cookie and state all 0.
         */
        @Override
        public CropSchedInfo read(InputStream iss) throws IOException {

            int pid = 0;
            int tid = 0;
            int cookie = 0;
            int state = 0;

            int code = (int) Compression.unpackInt(iss);
            long time = Compression.unpackInt(iss);
            if (code == 1) {
                pid = (int) Compression.unpackInt(iss);
                tid = (int) Compression.unpackInt(iss);
                cookie = (int) Compression.unpackInt(iss);
                state = (int) Compression.unpackInt(iss);
            } else if (code == 2) {
                tid = (int) Compression.unpackInt(iss);
            }
            return new CropSchedInfo(code, time, pid, tid, cookie, state);
        }

        @Override
        public void write(GatorDataWriter writer) throws IOException {
            writer.bufferWrite(mCode);
            writer.bufferWrite(mTime);
            if (mCode == 1) {
                writer.bufferWrite(mPid);
                writer.bufferWrite(mTid);
                writer.bufferWrite(mCookie);
                writer.bufferWrite(mState);
            } else if (mCode == 2) {
                writer.bufferWrite(mTid);
            }
        }

    }

    /**
     * Takes the live interface and keep duration from the session processor, and the core count
     * and output path from the captured XML. With a positive keep it opens the writer, the
     * annotation decoder (given this object as its callback target) and one streamer per event
     * kind; the annotation streamer has a single slot.
     */
    public GatorProtocolLive(GatorCapturedXML capturedXML, SessionProcessor sp) throws IOException {
        mSessionProcessor = sp;
        mCapturedXML = capturedXML;
        mLive = sp.getLive();
        mKeep = sp.getKeep().getDurationInSeconds();
        mStartTime = Long.MAX_VALUE;
        mStopTime = 0;

        mNumCores = capturedXML.getCoreCount();

        // mAnnotateValues is handed to the annotate streamer and is also changed by
        // schedProcessFree, so the two share it.
        if (mKeep > 0) {
            mGatorWriter = new GatorDataWriter(capturedXML.getPath());
            mAnnotation = new GatorAnnotate(capturedXML.getProtocol(), this);
            mCounterStreamer = new KeepCounterStreamer(mCapturedXML.getPath(), mNumCores, mKeep);
            mActivityStreamer = new KeepStreamer<>(mCapturedXML.getPath(), "keep.activity", mNumCores, mKeep, null);
            mGPUStreamer = new KeepStreamer<>(mCapturedXML.getPath(), "keep.gpu", mNumCores, mKeep, null);
            mSampleStreamer = new KeepStreamer<>(mCapturedXML.getPath(), "keep.sample", mNumCores, mKeep, null);
            mIdleStreamer = new KeepStreamer<>(mCapturedXML.getPath(), "keep.idle", mNumCores, mKeep, null);
            mAnnotateValues = new KeepAnnotateValues();
            mAnnotateStreamer = new KeepStreamer<>(mCapturedXML.getPath(), "keep.annotate", 1, mKeep, mAnnotateValues);
        }

    }

    /**
     * Ends the live session first. Then, when saving, it rebuilds the cropped capture.
     */
    @Override
    public void close() throws IOException {
        mLive.setEndTime(mStopTime);
        mSessionProcessor.stopLive();

        if (mGatorWriter != null) {
            File cropXMLFile = new File(mCapturedXML.getPath(), "crop.xml");
            // The window start is the later of the first timestamp and the stop time minus keep
            // seconds, counted at 1000000000 units per second. With keep 10, start 5e9 and stop
            // 30e9, it is 20e9. With stop 8e9 the subtraction gives -2e9, so the result is 5e9. If
            // no timed event arrived, start is still Long.MAX_VALUE and so is the result.
            CropXML cropXML = new CropXML(Math.max(mStartTime, mStopTime - ((long) mKeep) * 1000000000L));

            try {
                try {
                    // Streams are appended one kind at a time in this fixed order, after any
                    // records written directly during capture. The writer is closed even if a step
                    // throws.
                    reconstructCounters(mGatorWriter, mStopTime);
                    reconstructActivity(mGatorWriter, mStopTime);
                    reconstructGPU(mGatorWriter, mStopTime);
                    reconstructSamples(mGatorWriter, mStopTime);
                    reconstructIdle(mGatorWriter, mStopTime);
                    reconstructAnnotations(mGatorWriter, mStopTime);
                } finally {
                    mGatorWriter.close();
                }

                // A failure to save the crop file is only logged, so close still completes for the
                // data already written.
                try {
                    cropXML.save(cropXMLFile);
                } catch (IOException e) {
                    StreamlinePlugin.info("Unable to write crop.xml");
                }
            } finally {
                // Streamers are closed in the outer finally, so they are closed whether
                // reconstruction or the crop save fails.
                mCounterStreamer.close();
                mActivityStreamer.close();
                mGPUStreamer.close();
                mSampleStreamer.close();
                mIdleStreamer.close();
                mAnnotateStreamer.close();
            }
        }

    }

    @Override
    public void warning(WarningItem warning) {
        mSessionProcessor.warning(warning);
    }

    /**
     * Only counter, closeSample, schedSwitch and schedProcessFree call this, so GPU, idle and
     * annotation times never widen the window. Each new minimum is pushed to the live interface at
     * once; the maximum is held here and passed on only in close.
     */
    private void findStartStopTime(long timestamp) {
        if (timestamp < mStartTime) {
            mLive.setStartTime(timestamp);
            mStartTime = timestamp;

        }
        if (timestamp > mStopTime) {
            mStopTime = timestamp;

        }
    }

    /**
     * Written immediately rather than through a streamer, so labels do not depend on the time
     * window and precede all reconstructed events in the output.
     */
    @Override
    public void cookieLabel(int cookie, String label) throws IOException {
        if (mGatorWriter != null) {
            mGatorWriter.bufferWrite(3L);
            mGatorWriter.bufferWrite(0L);
            mGatorWriter.bufferWrite(1L);
            mGatorWriter.bufferWrite(cookie);
            mGatorWriter.bufferWrite(label);
            mGatorWriter.bufferFlush();
        }
    }

    /**
     * Same direct-write pattern as cookieLabel, with the core in the second slot. The timestamp is
     * stored but does not feed the window.
     */
    @Override
    public void threadRename(int core, long timestamp, int tid, String comm) throws IOException {
        if (mGatorWriter != null) {
            mGatorWriter.bufferWrite(3L);
            mGatorWriter.bufferWrite(core);
            mGatorWriter.bufferWrite(2L);
            mGatorWriter.bufferWrite(timestamp);
            mGatorWriter.bufferWrite(tid);
            mGatorWriter.bufferWrite(comm);
            mGatorWriter.bufferFlush();
        }
    }

    @Override
    public void coreLabel(int core, int coreId, String label) throws IOException {
        if (mGatorWriter != null) {
            mGatorWriter.bufferWrite(3L);
            mGatorWriter.bufferWrite(core);
            mGatorWriter.bufferWrite(3L);
            mGatorWriter.bufferWrite(coreId);
            mGatorWriter.bufferWrite(label);
            mGatorWriter.bufferFlush();
        }
    }

    /**
     * The live view receives every counter whatever the keep setting. The kept copy also records
     * both the receiving core and the source core.
     */
    @Override
    public void counter(int core, int sourceCore, long timestamp, int key, long value) throws IOException {
        findStartStopTime(timestamp);

        mLive.addCounter(timestamp, sourceCore, key, value);

        if (mGatorWriter != null) {
            mCounterStreamer.writeCounter(core, sourceCore, key, timestamp, value);
        }

    }

    /**
     * Samples never reach the live view. Only their time range and, when saving, a kept copy are
     * recorded, with inKernel stored as 1 or 0.
     */
    @Override
    public void closeSample(String[] sources, int core, long time, int execCookie, boolean inKernel, int pid, int tid,
            TIntArrayList cookies, TLongArrayList sampleAddress) throws IOException {
        // Ignore samples with no backtraces
        if (cookies.size() <= 0) {
            // Returning here also keeps such samples from moving the start and stop times.
            return;
        }

        findStartStopTime(time);

        if (mGatorWriter != null) {

            // The record holds the given list objects themselves, not copies.
            mSampleStreamer.write(core,
                    new CropSampleInfo(time, execCookie, pid, tid, inKernel ? 1 : 0, cookies, sampleAddress));

        }

    }

    @Override
    public void schedSwitch(int core, long time, int cookie, int pid, int tid, int state) throws IOException {
        // A cookie of -1 drops the switch entirely: no time update, no live update and no kept
        // record.
        if (cookie == -1) {
            return;
        }

        findStartStopTime(time);

        mLive.schedSwitch(core, time, cookie, pid, tid, state);

        if (mGatorWriter != null) {
            mActivityStreamer.write(core, new CropSchedInfo(1, time, pid, tid, cookie, state));
        }

    }

    @Override
    public void schedProcessFree(int core, long time, int tid) throws IOException {
        findStartStopTime(time);

        // Besides the kept record, any annotation values held for this thread are removed as of
        // this time.
        if (mGatorWriter != null) {
            mActivityStreamer.write(core, new CropSchedInfo(2, time, 0, tid, 0, 0));
            mAnnotateValues.remove(tid, time);
        }

    }

    @Override
    public void schedOverrun(int core, long time) throws IOException {

    }

    /**
     * GPU events touch neither the live view nor the start and stop times.
     */
    @Override
    public void gpuStart(int unit, int core, int unitCore, long time, int pid, int tid) throws IOException {
        if (mGatorWriter != null) {
            mGPUStreamer.write(core, new CropGPUInfo(1, time, unit, unitCore, pid, tid));
        }

    }

    @Override
    public void gpuStop(int unit, int core, int unitCore, long time) throws IOException {
        if (mGatorWriter != null) {
            mGPUStreamer.write(core, new CropGPUInfo(2, time, unit, unitCore, 0, 0));
        }

    }

    /**
     * Idle leave is code 2 and enter is code 1. The streamer slot is the core, and the stored id
     * is coreId.
     */
    @Override
    public void wfiLeave(int core, int coreId, long time) throws IOException {

        if (mGatorWriter != null) {
            mIdleStreamer.write(core, new CropIdleInfo(2, time, coreId));
        }

    }

    @Override
    public void wfiEnter(int core, int coreId, long time) throws IOException {

        if (mGatorWriter != null) {
            mIdleStreamer.write(core, new CropIdleInfo(1, time, coreId));
        }

    }

    /**
     * Written directly as one record: the header values, the marker string, timestamp and uptime,
     * then each key and value in the map's iteration order, then a trailing empty string. A null
     * map still produces the header and the trailing string.
     */
    @Override
    public void summary(long timestamp, long uptime, Map<String, String> values) throws IOException {
        if (mGatorWriter != null) {
            mGatorWriter.bufferWrite(1L);
            mGatorWriter.bufferWrite(0L);
            mGatorWriter.bufferWrite(CANARY);
            mGatorWriter.bufferWrite(timestamp);
            mGatorWriter.bufferWrite(uptime);

            // Add the attribute key-value pairs
            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    mGatorWriter.bufferWrite(entry.getKey());
                    mGatorWriter.bufferWrite(entry.getValue());
                }
            }

            mGatorWriter.bufferWrite("");
            mGatorWriter.bufferFlush();
        }

    }

    /**
     * Hands the raw bytes to the decoder built in the constructor. With keep off there is no
     * decoder and the bytes are ignored.
     */
    @Override
    public void annotatePacket(ByteStreamer in) throws IOException {
        if (mAnnotation != null)
            mAnnotation.process(in);
    }

    /**
     * Only one pending name is held, whatever the channel. linkChannel therefore writes the name
     * from the most recent call, or null if none has come yet.
     */
    @Override
    public void nameChannel(long timestamp, int tid, int channel, String name) {
        mAnnotateName = name;
    }

    /**
     * The record mixes packed header values with fixed-width fields written through the unpacked
     * methods. The unpacked part is flushed before the buffered record.
     */
    @Override
    public void linkChannel(long timestamp, int tid, int channel, int group) throws IOException {
        if (mAnnotation != null) {
            mGatorWriter.bufferWrite(6L); // type
            mGatorWriter.bufferWrite(0L); // core
            mGatorWriter.bufferWrite(0L); // key
            mGatorWriter.bufferWrite(tid);
            mGatorWriter.bufferWrite(timestamp);
            mGatorWriter.unpackedWrite8(28); // size
            mGatorWriter.unpackedWrite8(0x07); // subtype
            mGatorWriter.unpackedWrite32(channel);
            mGatorWriter.unpackedWrite32(group);
            mGatorWriter.unpackedWriteAnnotateStr(mAnnotateName);
            mGatorWriter.unpackedFlush();
            mGatorWriter.bufferFlush();
        }
    }

    /**
     * Same record shape as linkChannel, but with the group and its own name instead of channel,
     * group and the pending channel name.
     */
    @Override
    public void nameGroup(long timestamp, int tid, int group, String name) throws IOException {
        if (mAnnotation != null) {
            mGatorWriter.bufferWrite(6L); // type
            mGatorWriter.bufferWrite(0L); // core
            mGatorWriter.bufferWrite(0L); // key
            mGatorWriter.bufferWrite(tid);
            mGatorWriter.bufferWrite(timestamp);
            mGatorWriter.unpackedWrite8(28); // size
            mGatorWriter.unpackedWrite8(0x08); // subtype
            mGatorWriter.unpackedWrite32(group);
            mGatorWriter.unpackedWriteAnnotateStr(name);
            mGatorWriter.unpackedFlush();
            mGatorWriter.bufferFlush();
        }
    }

    /**
     * Picks the record code: a marker gives 5, otherwise visual data gives 4, otherwise 6. Every
     * annotation goes to streamer slot 0 regardless of its core.
     */
    @Override
    public void addAnnotation(long timestamp, int core, int tid, String text, int color, boolean marker,
            byte[] visualData, int channel) throws IOException {
        if (mAnnotation != null) {
            int code = 6; // Annotation

            if (marker) {
                code = 5;
            } else if (visualData != null) {
                code = 4;
            }

            mAnnotateStreamer.write(0,
                    new CropAnnotateInfo(timestamp, core, tid, code, channel, color, text, visualData));
        }
    }

    @Override
    public void addAnnotationError(long timestamp, int core, int tid, String text) throws IOException {

    }

    /**
     * Each reconstruct helper derives the window start as stop minus keep seconds, without the max
     * against the first timestamp that close applies. It then asks the streamer to replay each
     * core in turn.
     */
    private void reconstructCounters(GatorDataWriter writer, long stopTime) throws IOException {

        long startTime = stopTime - ((long) mKeep) * 1000000000L;

        for (int core = 0; core < mNumCores; core++) {

            mCounterStreamer.reconstructCounters(writer, startTime, core);

        }

    }

    private void reconstructActivity(final GatorDataWriter writer, final long stopTime) throws IOException {

        long startTime = stopTime - ((long) mKeep) * 1000000000L;

        for (int core = 0; core < mNumCores; core++) {

            // The leading number is passed to the streamer as the record code for this kind: 7
            // here, 8 for GPU, 2 for samples, 9 for idle and 6 for annotations.
            mActivityStreamer.reconstruct(7, writer, startTime, core);

        }

    }

    private void reconstructGPU(GatorDataWriter writer, long stopTime) throws IOException {

        long startTime = stopTime - ((long) mKeep) * 1000000000L;

        for (int core = 0; core < mNumCores; core++) {

            mGPUStreamer.reconstruct(8, writer, startTime, core);

        }

    }

    private void reconstructSamples(GatorDataWriter writer, long stopTime) throws IOException {
        long startTime = stopTime - ((long) mKeep) * 1000000000L;

        for (int core = 0; core < mNumCores; core++) {

            mSampleStreamer.reconstruct(2, writer, startTime, core);

        }

    }

    private void reconstructIdle(GatorDataWriter writer, long stopTime) throws IOException {

        long startTime = stopTime - ((long) mKeep) * 1000000000L;

        for (int core = 0; core < mNumCores; core++) {

            mIdleStreamer.reconstruct(9, writer, startTime, core);

        }
    }

    private void reconstructAnnotations(GatorDataWriter writer, long stopTime) throws IOException {

        long startTime = stopTime - ((long) mKeep) * 1000000000L;

        // Annotations were all written to slot 0, so only that slot is replayed.
        for (int core = 0; core < 1; core++) {

            mAnnotateStreamer.reconstruct(6, writer, startTime, core);

        }
    }

}
