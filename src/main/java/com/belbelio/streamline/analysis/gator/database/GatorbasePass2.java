/*
 * Merges the unpacked capture streams (annotations, counters, scheduler and GPU events, thread
 * renames, samples and WFI enter/leave records) into the analysis database in one time-ordered
 * pass. The constructor opens a reader for each stream found under the input and a matching
 * writer, writes the summary, then runs process(). process() repeatedly picks the reader with the
 * smallest current timestamp and passes it to that stream's handler, which writes one record and
 * closes and drops its reader at end of file. The applications writer is shared by all handlers to
 * map raw pids and tids to unique ids at a given time. close() then builds the channel data from
 * the annotation actions, closes every stream, moves annotation images, deletes the unpacked
 * directory and writes the state and cores tables.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.analysis.database.AnnotateWriter;
import com.belbelio.streamline.analysis.database.ApplicationsWriter;
import com.belbelio.streamline.analysis.database.CookiesReader;
import com.belbelio.streamline.analysis.database.CounterWriter;
import com.belbelio.streamline.analysis.database.Database;
import com.belbelio.streamline.analysis.database.EventsWriter;
import com.belbelio.streamline.analysis.database.SamplesWriter;
import com.belbelio.streamline.analysis.database.SummaryWriter;
import com.belbelio.streamline.analysis.model.CoreRecord;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.analysis.model.SummaryRecord;
import com.belbelio.streamline.gatekeeper.Gatekeeper;
import com.belbelio.streamline.model.annotation.AnnotationDataStructure;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongArrayList;
import gnu.trove.TObjectLongHashMap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatorbasePass2 implements Closeable {

    private static final boolean DEBUG = false;

    private IAnalysisHandler mHandler;

    private ApplicationsWriter mApplications;
    private AnnotateReader mAnnotateReader;
    /**
     * Keyed by file name in the counters directory; readers are removed at end of file, and the
     * map becomes null once empty, which the merge loop checks.
     */
    private Map<String, CounterReader> mCountersReader;
    /**
     * Fixed slots: 0 scheduler, 1 GPU vertex, 2 GPU fragment, 3 GPU compute; a slot is null when
     * that stream failed to open or has reached end of file.
     */
    private EventsReader[] mEventsReader;
    private RenameReader mRenameReader;
    /**
     * Keyed by file name in the samples directory, with the same removal and null-when-empty rule
     * as the counters map.
     */
    private Map<String, SamplesReader> mSamplesReader;
    private WfiReader mWfiReader;

    private AnnotateWriter mAnnotateWriter;
    private Map<String, CounterWriter> mCountersWriter;
    /**
     * Parallel to mEventsReader by index; a writer exists only for slots whose reader opened in
     * the constructor.
     */
    private EventsWriter[] mEventsWriter;
    private Map<String, SamplesWriter> mSamplesWriter;

    private String mInput;
    private String mName;
    private String mEBSCounter;
    private long mStartTime;
    private long mStopTime;

    private TIntObjectHashMap<CoreRecord> mCores;
    private AnnotationActions mAnnotations;

    private final Gatekeeper mGatekeeper;

    /**
     * Per source core, the latest counter sample seen before mStartTime for each reader. It is
     * replayed when that reader's first sample on that core at or after the start arrives.
     */
    private TIntObjectHashMap<TObjectLongHashMap<CounterReader>> mInitValue =
            new TIntObjectHashMap<>();
    /**
     * Timestamp of the sample saved in mInitValue for the same core and reader; only an entry
     * above zero is treated as a pending value to replay.
     */
    private TIntObjectHashMap<TObjectLongHashMap<CounterReader>> mInitTime =
            new TIntObjectHashMap<>();

    /**
     * Last timestamp returned by checkTimestamp, starting at 0, so the merged sequence can be
     * forced to never go backwards.
     */
    private long mCheckTime;

    public GatorbasePass2(final String input,
                          final String name,
                          final String ebsCounter,
                          final int coreCount,
                          final long startTime,
                          final long stopTime,
                          final TIntObjectHashMap<CoreRecord> cores,
                          final AnnotationActions annotations,
                          final SummaryRecord summary,
                          final IAnalysisHandler handler,
                          final Gatekeeper gatekeeper) throws IOException {
        super();

        mHandler = handler;

        mInput = input;
        mName = name;
        mEBSCounter = ebsCounter;
        mStartTime = startTime;
        mStopTime = stopTime;

        mCores = cores;
        mAnnotations = annotations;

        mGatekeeper = gatekeeper;

        // Every core index below coreCount gets a placeholder record if none was supplied, so
        // later writers always find a record per core.
        for (int core = 0; core < coreCount; core++) {
            if (mCores.get(core) == null) {
                mCores.put(core, new CoreRecord(-1, "Unknown"));
            }
        }

        mApplications = Database.createApplicationsWriter(mInput);
        final CookiesReader cookies = Database.createCookiesReader(mInput);
        // Cookies are loaded into the applications writer before any record is merged, so cookie
        // lookups made during the merge can see them.
        mApplications.addCookies(cookies.getCookies());

        mAnnotateReader = Gatorbase.createAnnotateReader(mInput);

        mAnnotateWriter = Database.createAnnotateWriter(mInput, coreCount);

        mCountersReader = new HashMap<>();
        final File countersDir = new File(Gatorbase.getCountersPath(mInput));
        final String[] counters = countersDir.list();
        if (counters != null) {
            for (final String counter : counters) {
                mCountersReader.put(counter, Gatorbase.createCounterReader(mInput, counter));
            }
        }

        // Each events stream is optional: a failure to open leaves its slot null, and the writer
        // for that slot is then never created below.
        mEventsReader = new EventsReader[4];
        try {
            mEventsReader[0] = Gatorbase.createEventsReader(mInput, "Linux_Scheduler");
        } catch (Exception e) {
            // Ignore
        }
        try {
            mEventsReader[1] = Gatorbase.createEventsReader(mInput, "GPU_Vertex");
        } catch (Exception e) {
            // Ignore
        }
        try {
            mEventsReader[2] = Gatorbase.createEventsReader(mInput, "GPU_Fragment");
        } catch (Exception e) {
            // Ignore
        }
        try {
            mEventsReader[3] = Gatorbase.createEventsReader(mInput, "GPU_Compute");
        } catch (Exception e) {
            // Ignore
        }

        // The rename and WFI readers, unlike the events readers, are opened without a catch, so a
        // failure here aborts construction.
        mRenameReader = Gatorbase.createRenameReader(mInput, "Linux_Scheduler");

        mSamplesReader = new HashMap<>();
        final File sampleDir = new File(Gatorbase.getSamplesPath(mInput, ""));
        final String[] samples = sampleDir.list();
        if (samples != null) {
            for (final String sample : samples) {
                mSamplesReader.put(sample, Gatorbase.createSamplesReader(mInput, sample));
            }
        }

        mWfiReader = Gatorbase.createWfiReader(mInput);

        mCountersWriter = new HashMap<>();
        for (final String counterName : mCountersReader.keySet()) {
            final CounterReader reader = mCountersReader.get(counterName);
            final CounterRecord counter = reader.getCounter();
            // A per-CPU counter gets one column per core reported by its reader; any other counter
            // gets a single column.
            mCountersWriter.put(counterName, Database.createCounterWriter(mInput, (counter.getPerCPU() ? reader.getCoreCount() : 1), counter));
        }

        mEventsWriter = new EventsWriter[4];
        if (mEventsReader[0] != null) {
            // The scheduler stream is written per core, while each GPU stream is written as a
            // single track.
            mEventsWriter[0] = Database.createEventsWriter(mInput, "Linux_Scheduler", coreCount, "CPU Activity");
        }
        if (mEventsReader[1] != null) {
            mEventsWriter[1] = Database.createEventsWriter(mInput, "GPU_Vertex", 1, "GPU Vertex Activity");
        }
        if (mEventsReader[2] != null) {
            mEventsWriter[2] = Database.createEventsWriter(mInput, "GPU_Fragment", 1, "GPU Fragment Activity");
        }
        if (mEventsReader[3] != null) {
            mEventsWriter[3] = Database.createEventsWriter(mInput, "GPU_Compute", 1, "GPU Compute Activity");
        }

        mSamplesWriter = new HashMap<>();
        for (final String sample : mSamplesReader.keySet()) {
            mSamplesWriter.put(sample, Database.createSamplesWriter(mInput, sample, coreCount));
        }

        new SummaryWriter(input, mStartTime, mStopTime, summary, cores);
        // If the merge fails, the streams are closed here because the caller never receives an
        // object to call close() on; the exception is then rethrown.
        try {
            process();
        } catch (IOException e) {
            closeStreams();
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
        // Only the first close failure is kept so that every remaining stream is still closed; it
        // is thrown after all closes, before images are moved, so on failure the unpacked
        // directory stays in place and the state and cores tables are not written.
        IOException firstException = null;

        // Generate the annotation data structure before closing the applications writer
        final AnnotationDataStructure ads = generateAnnotationDataStructure();
        // The channels table is written from the structure built by replaying the annotation
        // actions against the applications data.
        Database.createChannelsWriter(mInput, ads);

        if (mApplications != null) {
            try {
                mApplications.close();
            } catch (IOException e) {
                firstException = e;
            }

            mApplications = null;
        }

        if (mAnnotateWriter != null) {
            try {
                mAnnotateWriter.close();
            } catch (IOException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }

            mAnnotateWriter = null;
        }
        if (mAnnotateReader != null) {
            mAnnotateReader.close();
            mAnnotateReader = null;
        }

        if (mCountersWriter != null) {
            for (final String counter : mCountersWriter.keySet()) {
                try {
                    mCountersWriter.get(counter).close();
                } catch (IOException e) {
                    if (firstException == null) {
                        firstException = e;
                    }
                }
            }
            mCountersWriter = null;
        }
        if (mCountersReader != null) {
            for (final String counter : mCountersReader.keySet()) {
                mCountersReader.get(counter).close();
            }
            mCountersReader = null;
        }

        for (final EventsWriter writer : mEventsWriter) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    if (firstException == null) {
                        firstException = e;
                    }
                }
                mEventsWriter = null;
            }
        }

        for (final EventsReader reader : mEventsReader) {
            if (reader != null) {
                reader.close();
            }
        }
        mEventsReader = null;

        if (mRenameReader != null) {
            mRenameReader.close();
            mRenameReader = null;
        }

        if (mSamplesWriter != null) {
            for (final String sample : mSamplesWriter.keySet()) {
                try {
                    mSamplesWriter.get(sample).close();
                } catch (IOException e) {
                    if (firstException == null) {
                        firstException = e;
                    }
                }
            }
            mSamplesWriter = null;
        }
        if (mSamplesReader != null) {
            for (final String sample : mSamplesReader.keySet()) {
                mSamplesReader.get(sample).close();
            }
            mSamplesReader = null;
        }

        if (mWfiReader != null) {
            mWfiReader.close();
            mWfiReader = null;
        }

        if (firstException != null) {
            throw firstException;
        }


        // Move images and cleanup
        final File unpackImages = new File(Gatorbase.getPath(mInput) + "/annotate/images");
        final File target = new File(Database.getPath(mInput) + "/annotate/images");
        target.mkdirs();

        // Move images instead of copying them
        final File[] files = unpackImages.listFiles();
        if (files != null) {
            for (final File file : files) {
                file.renameTo(new File(target, file.getName()));
            }
        }
        FileUtils.deleteDirectory(Gatorbase.getPath(mInput));

        // The state table records the current wall-clock time in whole seconds together with the
        // capture window, name, EBS counter and gatekeeper.
        Database.createStateWriter(mInput, System.currentTimeMillis()/1000, mStartTime, mStopTime, mName, mEBSCounter, mGatekeeper);
        Database.createCoresWriter(mInput, mCores);
    }

    /**
     * Closes the readers and writers still open when the merge fails. Close errors are ignored so
     * the remaining streams are still closed.
     */
    private void closeStreams() {
        FileUtils.ignoredClose(mApplications);
        FileUtils.ignoredClose(mAnnotateWriter);
        FileUtils.ignoredClose(mAnnotateReader);
        mCountersWriter.values().forEach(FileUtils::ignoredClose);
        if (mCountersReader != null) {
            mCountersReader.values().forEach(FileUtils::ignoredClose);
        }
        for (final EventsWriter writer : mEventsWriter) {
            FileUtils.ignoredClose(writer);
        }
        for (final EventsReader reader : mEventsReader) {
            FileUtils.ignoredClose(reader);
        }
        FileUtils.ignoredClose(mRenameReader);
        mSamplesWriter.values().forEach(FileUtils::ignoredClose);
        if (mSamplesReader != null) {
            mSamplesReader.values().forEach(FileUtils::ignoredClose);
        }
        FileUtils.ignoredClose(mWfiReader);
    }

    private AnnotationDataStructure generateAnnotationDataStructure() {
        AnnotationDataStructure ads = new AnnotationDataStructure();

        mAnnotations.run(mApplications, ads);

        return ads;
    }

    private void process() throws IOException {
        // Readers already at end of file are closed and dropped before the loop, so the selection
        // below only ever compares readers holding a current record.
        if (mAnnotateReader.isEof()) {
            mAnnotateReader.close();
            mAnnotateReader = null;
        }

        final List<String> removeCounter = new ArrayList<>();
        for (final String counter : mCountersReader.keySet()) {
            if (mCountersReader.get(counter).isEof()) {
                mCountersReader.get(counter).close();
                removeCounter.add(counter);
            }
        }
        for (final String remove : removeCounter) {
            mCountersReader.remove(remove);
        }
        // An empty map is replaced by null, which is what the loop and the handlers test for.
        if (mCountersReader.size() <= 0) {
            mCountersReader = null;
        }
        for (int i = 0; i < mEventsReader.length; i++) {
            final EventsReader reader = mEventsReader[i];
            if (reader != null && reader.isEof()) {
                reader.close();
                mEventsReader[i] = null;
            }
        }
        if (mRenameReader.isEof()) {
            mRenameReader.close();
            mRenameReader = null;
        }
        final List<String> removeSample = new ArrayList<>();
        for (final String sample : mSamplesReader.keySet()) {
            if (mSamplesReader.get(sample).isEof()) {
                mSamplesReader.get(sample).close();
                removeSample.add(sample);
            }
        }
        for (final String remove : removeSample) {
            mSamplesReader.remove(remove);
        }
        if (mSamplesReader.size() <= 0) {
            mSamplesReader = null;
        }
        if (mWfiReader.isEof()) {
            mWfiReader.close();
            mWfiReader = null;
        }

        // Each pass is one step of a k-way merge: the reader with the strictly smallest timestamp
        // wins, and on a tie the stream checked first keeps it (annotate, counters, events,
        // rename, samples, WFI). Example: annotate at 100 and a counter at 100 selects annotate,
        // because 100 < 100 is false.
        while (true) {
            int select = -1;

            int event = -1;
            CounterReader counterReader = null;
            String counterKey = null;
            SamplesReader samplesReader = null;
            String samplesKey = null;
            // Starting at Long.MAX_VALUE lets any real timestamp win the first comparison.
            long time = Long.MAX_VALUE;

            if (mAnnotateReader != null && mAnnotateReader.getTimestamp() < time) {
                time = mAnnotateReader.getTimestamp();
                select = 0;
            }

            if (mCountersReader != null) {
                for (final String counter : mCountersReader.keySet()) {
                    final CounterReader reader = mCountersReader.get(counter);
                    if (reader.getTimestamp() < time) {
                        time = reader.getTimestamp();
                        select = 1;
                        counterReader = reader;
                        counterKey = counter;
                    }
                }
            }

            for (int i = 0; i < mEventsReader.length; i++) {
                final EventsReader reader = mEventsReader[i];
                if (reader != null && reader.getTimestamp() < time) {
                    time = reader.getTimestamp();
                    select = 2;
                    event = i;
                }
            }

            if (mRenameReader != null && mRenameReader.getTimestamp() < time) {
                time = mRenameReader.getTimestamp();
                select = 3;
            }

            if (mSamplesReader != null) {
                for (final String sample : mSamplesReader.keySet()) {
                    final SamplesReader reader = mSamplesReader.get(sample);
                    if (reader.getTimestamp() < time) {
                        time = reader.getTimestamp();
                        select = 4;
                        samplesReader = reader;
                        samplesKey = sample;
                    }
                }
            }

            if (mWfiReader != null && mWfiReader.getTimestamp() < time) {
                time = mWfiReader.getTimestamp();
                select = 5;
            }

            // The handlers reread timestamps from their own readers, so this call serves to track
            // order and raise the warning; the returned value is not passed on.
            time = checkTimestamp(time);

            switch (select) {
                case 0:
                    processAnnotate();
                    break;
                case 1:
                    processCounter(counterReader, counterKey);
                    break;
                case 2:
                    processEvents(event);
                    break;
                case 3:
                    processRename();
                    break;
                case 4:
                    processSamples(samplesReader, samplesKey);
                    break;
                case 5:
                    processWFI();
                    break;
                // select stays -1 only when no reader is left with a timestamp below
                // Long.MAX_VALUE, which ends the merge.
                default:
                    // Should not be possible to get out of the loop unless all the readers are at EOF
                    if (select < 0) {
                        return;
                    }
            }
        }
    }

    /**
     * Clamps a timestamp up to the last one seen so the sequence never decreases, and warns with
     * the clamped value. Example: after 500, a time of 480 returns 500 and warns; a following 520
     * returns 520 with no warning.
     */
    private long checkTimestamp(long time) {
        // Correct out of order timestamps
        if (time < mCheckTime) {
            time = mCheckTime;

            // Signal a warning
            WarningItem item = new WarningItem(
                    Warnings.WarningType.DATABASE,
                    Warnings.WarningSeverity.MEDIUM,
                    GatorbasePass2_LS.INVALID_TIMESTAMP_TITLE,
                    MessageFormat.format(GatorbasePass2_LS.INVALID_TIMESTAMP_DESCRIPTION, Long.toString(time)));
            mHandler.warning(item);
        }

        mCheckTime = time;
        return time;
    }

    /**
     * A positive cookie is kept; otherwise pid 0 maps to cookie 0 and any other pid to -1.
     * Example: (7, 42) gives 7, (0, 42) gives -1, (0, 0) gives 0.
     */
    private int getAppCookie(final int appCookie, final int pid) {
        if (appCookie > 0) {
            return appCookie;
        }

        if (pid == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Used with the cookie already normalized by getAppCookie: a non-positive cookie collapses the
     * pid to 0 for pid 0 and -1 otherwise, while a positive cookie keeps it. Example: (42, -1)
     * gives -1, (0, 0) gives 0, (42, 7) gives 42.
     */
    private int getPID(final int pid, final int appCookie) {
        boolean inKernel = (appCookie <= 0);

        if (inKernel) {
            if (pid == 0) {
                return 0;
            }
            return -1;
        } else {
            return pid;
        }
    }

    /**
     * Writes one annotation only when its tid is known to the applications writer at that time;
     * records for unknown tids are skipped. String, visual and marker kinds also link the thread
     * to the channel, an error kind does not, and a free record fails the merge.
     */
    private void processAnnotate() throws IOException {
        final long time = mAnnotateReader.getTimestamp();
        final int core = mAnnotateReader.getCore();
        final int tid = mAnnotateReader.getID();
        final String text = mAnnotateReader.getText();
        final int color = mAnnotateReader.getColor();
        final String image = mAnnotateReader.getImage();
        final int channel = mAnnotateReader.getChannel();

        if (mApplications.containsTid(time, tid)) {
            final int utid = mApplications.getUtid(time, tid);
            if (mAnnotateReader.isStringAnnotation()) {
                mAnnotateWriter.write(time, core, utid, text, color, false, null, channel);
                mAnnotations.weakLink(utid, channel);

            } else if (mAnnotateReader.isVisualAnnotation()) {
                mAnnotateWriter.write(time, core, utid, text, color, false, image, channel);
                mAnnotations.weakLink(utid, channel);

            } else if (mAnnotateReader.isMarkerAnnotation()) {
                mAnnotateWriter.write(time, core, utid, text, color, true, null, channel);
                mAnnotations.weakLink(utid, channel);

            } else if (mAnnotateReader.isErrorAnnotation()) {
                mAnnotateWriter.error(time, core, utid, text);

            } else if (mAnnotateReader.isFree()) {
                throw new IOException("Annotate Free illegal from UnpackWriter");
            }
        }

        // Dropping the reader at end of file removes annotations from the selection in process().
        if (mAnnotateReader.isEof()) {
            mAnnotateReader.close();
            mAnnotateReader = null;
        }
    }

    /**
     * Every sample is written. Samples before mStartTime also update the latest pre-start value
     * per source core and reader, and the first later sample from that reader and core writes the
     * saved pair again just before itself. Example: with start 1000, samples at 900 (5), 950 (7)
     * and 1100 (9) write 900/5, 950/7, then 950/7 again and 1100/9.
     */
    private void processCounter(final CounterReader counterReader, final String counter) throws IOException {
        final CounterWriter counterWriter = mCountersWriter.get(counter);

        final long time = counterReader.getTimestamp();
        final long value = counterReader.readNumber();
        final int sourceCore = counterReader.getSourceCore();

        TObjectLongHashMap<CounterReader> timeMap = mInitTime.get(sourceCore);
        if (time < mStartTime) {
            TObjectLongHashMap<CounterReader> valueMap = mInitValue.get(sourceCore);
            if (timeMap == null) {
                timeMap = new TObjectLongHashMap<>();
                valueMap = new TObjectLongHashMap<>();
                mInitTime.put(sourceCore, timeMap);
                mInitValue.put(sourceCore, valueMap);
            }

            // Only a strictly newer pre-start time replaces the saved pair, so the one kept is the
            // latest before the start.
            final long oldTime = timeMap.get(counterReader);
            if (time > oldTime) {
                timeMap.put(counterReader, time);
                valueMap.put(counterReader, value);
            }
        } else if (timeMap != null && timeMap.get(counterReader) > 0) {
            counterWriter.write(sourceCore, timeMap.get(counterReader), mInitValue.get(sourceCore).get(counterReader));
            // This drops only this reader's saved time. Its entry in mInitValue is left in place
            // and replaced when a new pre-start sample is kept.
            timeMap.remove(counterReader);
        }

        counterWriter.write(sourceCore, time, value);
        // When the last counter reader ends the map becomes null, which also stops counters from
        // being selected in process().
        if (counterReader.isEof()) {
            counterReader.close();
            mCountersReader.remove(counter);

            if (mCountersReader.size() <= 0) {
                mCountersReader = null;
            }
        }
    }

    /**
     * Handles one scheduler or GPU record; the finally block drops the reader at end of file even
     * when a write throws.
     */
    private void processEvents(final int event) throws IOException {
        final EventsReader reader = mEventsReader[event];

        try {
            final long time = reader.getTimestamp();
            final int core = reader.getSourceCore();
            final boolean isScheduler = (event == 0); // Index 0 holds the Linux scheduler events

            if (reader.isStart()) {
                final int rawPid = reader.getPID();
                final int tid = reader.getTID();
                // The cookie and pid are normalized before the unique-id lookups, so every pid is
                // mapped to 0 or -1 unless its cookie is positive.
                final int appCookie = getAppCookie(reader.getAppCookie(), rawPid);
                final int state = reader.getState();

                final int pid = getPID(rawPid, appCookie);
                final int upid = mApplications.getUpid(time, pid);
                final int utid = mApplications.getUtid(time, tid);

                // A thread first seen here with tid above zero is registered with an empty name
                // under its process; a later rename record can set the name.
                if (!mApplications.containsUtid(utid) && tid > 0) {
                    mApplications.setName(time, utid, "");
                    mApplications.write(time, upid, pid, utid);
                }

                // Only scheduler starts record the cookie, process and thread association; GPU
                // starts just write the event.
                if (isScheduler) {
                    mApplications.write(time, appCookie, upid, pid, utid);
                }

                mEventsWriter[event].writeStart(core, time, upid, utid, state);
            } else if (reader.isStop()) {
                final int state = reader.getState();

                mEventsWriter[event].writeStop(core, time, state);
            } else if (reader.isFree()) {
                // A free for a tid unknown at that time is ignored; otherwise the thread is ended
                // in the annotations, the events and the applications end time at this timestamp.
                final int tid = reader.getTID();
                if (mApplications.containsTid(time, tid)) {
                    final int utid = mApplications.getUtid(time, tid);
                    mAnnotateWriter.free(time, core, utid);
                    mEventsWriter[event].writeFree(core, time, utid);
                    mApplications.setUtidEndTime(time, utid);
                }
            } else if (reader.isOverrun()) {
                mEventsWriter[event].writeOverrun(core, time);
            }
        } finally {
            if (reader.isEof()) {
                reader.close();
                mEventsReader[event] = null;
            }
        }
    }

    private void processRename() throws IOException {
        final long time = mRenameReader.getTimestamp();
        final int tid = mRenameReader.getID();
        final String text = mRenameReader.getText();

        // Unlike the annotate and free paths, the tid is looked up without a containsTid check
        // first.
        final int utid = mApplications.getUtid(time, tid);
        mApplications.setName(time, utid, text);

        if (mRenameReader.isEof()) {
            mRenameReader.close();
            mRenameReader = null;
        }
    }

    private void processSamples(final SamplesReader samplesReader, final String sample) throws IOException {
        final SamplesWriter samplesWriter = mSamplesWriter.get(sample);

        final long time = samplesReader.getTimestamp();
        samplesReader.isInKernel();
        final int rawPid = samplesReader.getPID();
        final int appCookie = getAppCookie(samplesReader.getAppCookie(), rawPid);
        final int tid = samplesReader.getTID();
        final int core = samplesReader.getCore();
        final int[] cookies = samplesReader.getCookies();
        final long[] addressL = samplesReader.getAddresses();

        // Samples use the same cookie and pid normalization as scheduler start events.
        final int pid = getPID(rawPid, appCookie);
        final int upid = mApplications.getUpid(time, pid);
        final int utid = mApplications.getUtid(time, tid);

        // Convert cookie 0 into -1
        for (int i = 0; i < cookies.length; i++) {
            // The array returned by the reader is changed in place before being wrapped for the
            // writer.
            if (cookies[i] == 0) {
                cookies[i] = -1;
            }
        }

        // Each sample also records its cookie, process and thread ids in the applications table,
        // as a scheduler start does.
        mApplications.write(time, appCookie, upid, pid, utid);
        samplesWriter.write(core, time, upid, utid, new TIntArrayList(cookies), new TLongArrayList(addressL));

        if (samplesReader.isEof()) {
            samplesReader.close();
            mSamplesReader.remove(sample);

            if (mSamplesReader.size() <= 0) {
                mSamplesReader = null;
            }
        }
    }

    /**
     * Forwards one WFI record to every counter writer for its source core; leave is tested first,
     * and a record that is neither leave nor enter writes nothing.
     */
    private void processWFI() throws IOException {
        final long time = mWfiReader.getTimestamp();
        final int sourceCore = mWfiReader.getSourceCore();
        final boolean leave = mWfiReader.isLeave();
        final boolean enter = mWfiReader.isEnter();

        for (final CounterWriter counter : mCountersWriter.values()) {
            if (leave) {
                counter.wfiLeave(sourceCore, time);
            } else if (enter) {
                counter.wfiEnter(sourceCore, time);
            }
        }

        if (mWfiReader.isEof()) {
            mWfiReader.close();
            mWfiReader = null;
        }
    }
}
