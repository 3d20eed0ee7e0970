/*
 * Turns a stream of per-thread, per-channel message ids into framed binary records, with one
 * output file for each configured time scale. Callers must invoke write, remove and close in tick
 * order. Each entry divides ticks into buckets, collects the changes made in the current bucket,
 * and turns them into an AnnotateFrame once a later bucket is reached. Frames are written with one
 * frame of lookahead, so each frame can read its predecessor's stop set and active state and its
 * successor's changes when it sets start and stop flags. Active message ids carry over from frame
 * to frame, so a channel that does not change is written again in every frame.
 */
package com.belbelio.streamline.analysis.processor.annotate;

import com.belbelio.streamline.analysis.session.SessionSettings;
import com.belbelio.eclipse.toolkit.utility.io.BufferUtils;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.streamline.analysis.fileio.IndexDataFile;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class AnnotateString {

    /**
     * Holds one bucket's changes, the messages still active at its end (mStateList), and the
     * channels it flagged as stopped (mStop). The following frame reads the last two through its
     * prev argument.
     */
    private static class AnnotateFrame {

        /**
         * Flag bits above the 24-bit thread uid in each record header: bit 24 marks a start and
         * bit 25 marks a stop.
         */
        private static final int	FRAME_START	= 0x1000000;
        private static final int	FRAME_STOP	= 0x2000000;
        /**
         * Bucket index written after the frame's records. output may move it to one before the
         * next frame's tick.
         */
        private long				mTick;
        @SuppressWarnings("null")
        private TidChannelMidList	mChangeLists;
        @SuppressWarnings("null")
        private ByteArrayOutputStream	mBuffer;
        /**
         * Channels whose latest message is still active at the end of this frame, mapped to that
         * message id.
         */
        private TidChannelMid		mStateList;
        private TidChannelSet		mStop;
        /**
         * Reused encoding buffer. add writes all four bytes; commit writes only as many bytes as
         * it just encoded.
         */
        private byte[]				mScratch	= new byte[4];

        public AnnotateFrame(long tick, TidChannelMidList changeLists) {
            mTick = tick;
            mChangeLists = changeLists;
            mBuffer = new ByteArrayOutputStream();
            mStateList = new TidChannelMid();
            mStop = new TidChannelSet();
        }

        public long getTick() {
            return mTick;
        }

        /**
         * Writes one record for each channel that changed in this frame or still has an active
         * message. If no record was written it writes -1, and in every case it then writes the
         * frame's tick index. Returns true if any record carries a start or stop flag or the next
         * frame has changes. When it returns false, the entry stops advancing through empty
         * buckets.
         */
        public boolean output(IndexDataFile toDisk, AnnotateFrame prev, AnnotateFrame next) throws IOException {
            boolean hasStart = false;
            boolean hasStop = false;
            boolean nextStart = false;
            // Cleared whenever a record is written, so the -1 marker below appears only for a
            // frame with no records at all.
            boolean done = true;

            /* Use the current channels to pick up all of the updates */
            for (@SuppressWarnings("null")
            @NonNull
            UniqueThread tid : mChangeLists.getThreadIDs()) {
                for (int channel : mChangeLists.getChannels(tid)) {
                    TIntArrayList changeList = mChangeLists.getMids(tid, channel);
                    boolean start = false;
                    boolean stop = false;
                    done = false;
                    int changeSize = changeList.size();
                    if (changeSize > 2) {
                        /*
                         * We have enough changes so that all intermediates are guaranteed to have at least
                         * one start and one stop
                         */
                        start = true;
                        stop = true;
                    } else if (changeSize == 2) {
                        start = true;
                        if (changeList.get(0) != 0) {
                            stop = true;
                        }
                    } else if (changeSize == 1) {
                        // One entry: a positive id only starts, 0 only stops, and a negative value
                        // sets neither flag.
                        int message = changeList.get(0);
                        if (message <= 0) {
                            if (message == 0) {
                                stop = true;
                            }
                        } else {
                            start = true;
                        }
                    }

                    /*
                     * If the previous frame is a stop on the codes tid/channel, make sure we have a start
                     */
                    if (prev != null) {
                        // prev.mStop is filled by prev's own commit calls. This works because the
                        // entry always outputs prev before this frame.
                        if (prev.mStop.hasChannel(tid, channel)) {
                            start = true;
                        }
                    }

                    /*
                     * If the next frame has changes on the codes tid/channel, make sure we have a stop, but
                     * only if it's an id and not an end time index
                     */
                    if (next != null) {
                        if (next.mChangeLists.hasChanges(tid, channel)) {
                            /* The next frame has changes make sure it's not an end flag */
                            if (next.mChangeLists.isEndMessage(tid, channel) == false) {
                                stop = true;
                            }
                        }
                    }

                    /*
                     * Output the changes to the frame
                     */
                    for (int id : changeList.toArray()) {
                        // add skips ids <= 0, so end markers never reach the record. The count
                        // that commit writes covers only positive ids.
                        add(id);
                    }

                    /*
                     * The final change is tracked in the state when positive; otherwise the channel is removed from
                     * the state
                     */
                    if (changeList.toArray().length > 0) {
                        // Example: for [7, 0] the last value is 0, so the channel leaves the
                        // state. For [0, 9], 9 stays as the active id.
                        int change = changeList.toArray()[changeList.toArray().length - 1];
                        if (change > 0) {
                            mStateList.setMid(tid, channel, change);
                        } else {
                            mStateList.remove(tid, channel);
                            /*
                             * If only one change was set, then an intermediate needs to refill this value
                             */
                            if (changeList.toArray().length == 1 && prev != null) {
                                // A lone end marker would otherwise leave the record empty, so the
                                // id that prev still held active is written instead. If prev held
                                // none, getMid gives 0, which add drops.
                                add(prev.mStateList.getMid(tid, channel));
                            }
                        }
                    }

                    // Must follow the adds, because commit writes the buffered ids and then clears
                    // them.
                    commit(toDisk, tid, channel, start, stop);

                    hasStart = hasStart || start;
                    hasStop = hasStop || stop;
                }
            }

            /* Leftover state items must be carried forward to this frame */
            if (prev != null) {
                for (@SuppressWarnings("null")
                @NonNull
                UniqueThread tid : prev.mStateList.getThreadIDs()) {
                    for (int channel : prev.mStateList.getChannels(tid)) {
                        /*
                         * If neither the change state list nor the current state list has a channel entry, copy the
                         * previous state list entry
                         */
                        if (mChangeLists.hasChanges(tid, channel) == false && mStateList.hasChanges(tid, channel) == false) {
                            // Only positive ids are carried forward, so a channel that ended in
                            // prev is not brought back.
                            int messageId = prev.mStateList.getMid(tid, channel);
                            if (messageId > 0) {
                                mStateList.setMid(tid, channel, messageId);
                            }
                        }
                    }
                }
            }

            /* Commit the state of every channel that has no changes in this frame */
            for (@SuppressWarnings("null")
            @NonNull
            UniqueThread tid : mStateList.getThreadIDs()) {
                for (int channel : mStateList.getChannels(tid)) {
                    int messageId;

                    // Channels that changed in this frame were already written by the first loop.
                    // This check prevents a second record for them.
                    if (mChangeLists.hasChanges(tid, channel) == false) {
                        messageId = mStateList.getMid(tid, channel);

                        // Same prev and next rules as for changed channels. With no change list
                        // here, these are the only sources of the flags.
                        boolean start = prev != null && prev.mStop.hasChannel(tid, channel);

                        boolean stop = next != null && next.mChangeLists.hasChanges(tid, channel) &&
                                !next.mChangeLists.isEndMessage(tid, channel);

                        done = false;
                        add(messageId);
                        commit(toDisk, tid, channel, start, stop);

                        hasStart = hasStart || start;
                        hasStop = hasStop || stop;
                    }
                }
            }

            /*
             * There are no changes in this frame and channels stopped without starting. Force the tick one prior to
             * the next frame.
             */
            if (mChangeLists.getThreadIDs().size() == 0 && next != null && hasStop && !hasStart) {
                // Example: if the next frame is bucket 12, this frame's index becomes 11, directly
                // before it.
                mTick = next.getTick() - 1;
            }

            if (next != null) {
                // Pending changes in the next frame keep the entry's loop going even when this
                // frame flagged nothing.
                nextStart = next.mChangeLists.hasChanges();
            }

            /* There are no more labels to write out */
            if (done) {
                toDisk.writeLEInt(-1);
            }

            // The tick index always comes after the records and after any -1 marker.
            toDisk.writeIndex(mTick);

            /* Return whether any channels started or ended */
            return (hasStart || hasStop || nextStart);
        }

        /**
         * Drops values <= 0, both end markers and the 0 returned for a missing state entry.
         */
        private void add(int value) throws IOException {
            if (value <= 0) {
                return;
            }
            BufferUtils.writeLEInt(mScratch, 0, value);
            mBuffer.write(mScratch);
        }

        /**
         * Writes one record for tid/channel from the buffered ids. On stop it also records the
         * channel in mStop so the following frame sets its start flag.
         */
        private void commit(IndexDataFile toDisk, @NonNull UniqueThread tid, int channel, boolean start, boolean stop)
                throws IOException {
            // The uid must fit in 24 bits, or it would overlap the start and stop flag bits.
            assert ((tid.uid & ~0xFFFFFF) == 0);

            /*
             * Update index and tag data
             */
            int header = (tid.uid & 0xFFFFFF);

            if (start) {
                header |= FRAME_START;
            }

            if (stop) {
                header |= FRAME_STOP;
                // Read by the next frame through prev.mStop.
                mStop.setChannel(tid, channel);
            }

            /*
             * Write: pid - 4 bytes pid - bit 24 is start-flag pid - bit 25 is stop-flag channel - 4 bytes elements - 2
             * bytes
             */
            BufferUtils.writeLEInt(mScratch, 0, header);
            toDisk.write(mScratch, 0, 4);
            BufferUtils.writeLEInt(mScratch, 0, channel);
            toDisk.write(mScratch, 0, 4);
            // Count of buffered ids at four bytes each. For example, 12 buffered bytes give a
            // count of 3.
            BufferUtils.writeLEShort(mScratch, 0, mBuffer.size() / 4);
            toDisk.write(mScratch, 0, 2);
            mBuffer.writeTo(toDisk);
            // Reset so the next record starts with no ids.
            mBuffer.reset();
        }
    }

    /**
     * Drives one output file. mChangeLists gathers changes for the current bucket, and mActiveList
     * remembers each channel's current message so remove and close can end it.
     */
    private static class AnnotateStringEntry {
        @SuppressWarnings("null")
        private TidChannelMidList	mChangeLists	= new TidChannelMidList();
        private TidChannelMid		mActiveList		= new TidChannelMid();
        @SuppressWarnings("null")
        private IndexDataFile		mToDisk;
        /**
         * Ticks per bucket; every incoming tick is divided by this before use.
         */
        private int					mTimeScale;
        /**
         * Next bucket index to turn into a frame; it starts at 0.
         */
        private long				mTick;
        @SuppressWarnings("null")
        private AnnotateFrame		mPrevFrame, mCurrFrame, mNextFrame;

        public AnnotateStringEntry(final String path, int scale, int nscale) throws IOException {
            // The file is named after scale, while ticks are divided by nscale. For example, scale
            // 10 writes data_10.bin.
            String annotatePath = path + String.format("/data_%d.bin", scale);
            mToDisk = new IndexDataFile(annotatePath);
            mTimeScale = nscale;
        }

        public void close(long tick) throws IOException {
            /*
             * Gracefully shutdown active channels
             */
            try {
                if (mActiveList != null) {
                    @NonNull
                    Set<@NonNull UniqueThread> threads = mActiveList.getThreadIDs();
                    // remove only clears channels inside each thread's map and never removes the
                    // thread key, so the set being iterated is not modified.
                    for (UniqueThread tid : threads) {
                        remove(tick, tid);
                    }
                }
                // With flush set, frames keep being written up to and including the close bucket,
                // unless a frame reports nothing to do. This lets the end markers added by remove
                // reach the file.
                output(tick / mTimeScale, true);
            } finally {
                // Runs even if output threw, so the file is always closed and is never closed
                // twice.
                if (mToDisk != null) {
                    mToDisk.close();
                    mToDisk = null;
                }
            }
        }

        public void remove(long tick, @NonNull UniqueThread tid) throws IOException {
            // Advances first, so the end markers land in the bucket of tick and not in an earlier
            // pending bucket.
            output(tick / mTimeScale, false);

            int[] channels = mActiveList.getChannels(tid);
            // A thread with no active channels still advances the frames but adds nothing.
            if (channels == null) {
                return;
            }
            for (int channel : channels) {
                // 0 is the end marker that output and isEndMessage treat as a stop.
                mChangeLists.setMidList(tid, channel, 0);
                mActiveList.remove(tid, channel);
            }
        }

        public void write(long tick, @NonNull UniqueThread tid, int messageId, int channel) throws IOException {
            // Advance first, then append. Several calls in one bucket build a list such as [3, 0,
            // 4].
            output(tick / mTimeScale, false);
            mActiveList.setMid(tid, channel, messageId);
            mChangeLists.setMidList(tid, channel, messageId);
        }

        /**
         * Each pass shifts the window, turns the changes gathered for bucket mTick into the new
         * next frame, and writes the frame before it, so a frame is written only after its
         * successor exists. The loop stops early when a written frame reports no starts, stops or
         * pending changes; mTick then jumps straight to tick. Example: with mTick 3 and a call for
         * bucket 5, frames for buckets 3 and 4 are built, the older current frame and then frame 3
         * are written, and frame 4 waits.
         */
        private void output(long tick, boolean flush) throws IOException {
            boolean changes = true;
            while (changes && (mTick < tick || (flush && (mNextFrame == null || mNextFrame.getTick() <= tick)))) {
                mPrevFrame = mCurrFrame;
                mCurrFrame = mNextFrame;
                mNextFrame = new AnnotateFrame(mTick, mChangeLists);
                // The first pass has no current frame; the new frame is only written once it has
                // shifted into mCurrFrame.
                if (mCurrFrame != null) {
                    changes = mCurrFrame.output(mToDisk, mPrevFrame, mNextFrame);
                }
                // A new list, so later writes cannot change the frame just built.
                mChangeLists = new TidChannelMidList();
                mTick += 1;
            }
            mTick = tick;
        }
    }

    /**
     * Maps each thread and channel to a single id. Trove returns 0 by default for a missing
     * channel.
     */
    private static class TidChannelMid {
        private Map<@NonNull UniqueThread, @NonNull TIntIntHashMap> mAnnotateMap;

		public TidChannelMid() {
            mAnnotateMap = new HashMap<>();
        }

        @SuppressWarnings("null")
        public @NonNull Set<@NonNull UniqueThread> getThreadIDs() {
            // Returns the live key set. Thread keys remain after all their channels are removed,
            // so getChannels then gives an empty array, not null.
            return mAnnotateMap.keySet();
        }

        protected int[] getChannels(@NonNull UniqueThread tid) {
            @Nullable
            TIntIntHashMap channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                // Null only for a thread that was never set.
                return null;
            }
            return channelList.keys();
        }

        protected int getMid(@NonNull UniqueThread tid, int channel) {
            TIntIntHashMap channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                return 0;
            }
            return channelList.get(channel);
        }

        protected boolean hasChanges(@NonNull UniqueThread tid, int channel) {
            @Nullable
            TIntIntHashMap channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                return false;
            }
            return channelList.containsKey(channel);
        }

        protected void remove(@NonNull UniqueThread tid, int channel) {
            @Nullable
            TIntIntHashMap channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                return;
            }
            channelList.remove(channel);
        }

        protected void setMid(@NonNull UniqueThread tid, int channel, int messageId) {
            TIntIntHashMap channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                channelList = new TIntIntHashMap();
                mAnnotateMap.put(tid, channelList);
            }
            channelList.put(channel, messageId);
        }
    }

    /**
     * Keeps, for each thread and channel, every id appended within one bucket, in call order and
     * including duplicates and 0 markers.
     */
    private static class TidChannelMidList {
        private final @NonNull Map<@NonNull UniqueThread, @NonNull TIntObjectHashMap<TIntArrayList>> mAnnotateMap;

        public TidChannelMidList() {
            mAnnotateMap = new HashMap<>();
        }

        public @NonNull Set<@NonNull UniqueThread> getThreadIDs() {
            return mAnnotateMap.keySet();
        }

        protected int[] getChannels(@NonNull UniqueThread tid) {
            TIntObjectHashMap<TIntArrayList> channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                return null;
            }
            return channelList.keys();
        }

        protected TIntArrayList getMids(@NonNull UniqueThread tid, int channel) {
            TIntObjectHashMap<TIntArrayList> channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                return null;
            }
            TIntArrayList messageIds = channelList.get(channel);
            if (messageIds == null) {
                return null;
            }
            return messageIds;
        }

        protected boolean hasChanges() {
            // True once any thread has a list in this bucket.
            return !mAnnotateMap.isEmpty();
        }

        protected boolean hasChanges(@NonNull UniqueThread tid, int channel) {
            TIntObjectHashMap<TIntArrayList> channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                return false;
            }
            return channelList.containsKey(channel);
        }

        /* Are ALL of the values non-positive? */
        protected boolean isEndMessage(@NonNull UniqueThread tid, int channel) {
            // A channel with no list gives false. Examples: [0] and [0, 0] give true, while [0, 6]
            // gives false.
            TIntArrayList list = getMids(tid, channel);
            if (list == null) {
                return false;
            }
            for (int messageId : list.toArray()) {

                if (messageId > 0) {
                    return false;
                }
            }
            return true;
        }

        protected void setMidList(@NonNull UniqueThread tid, int channel, int messageId) {
            TIntObjectHashMap<TIntArrayList> channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                channelList = new TIntObjectHashMap<>();
                mAnnotateMap.put(tid, channelList);
            }
            TIntArrayList messageIds = channelList.get(channel);
            if (messageIds == null) {
                messageIds = new TIntArrayList();
                channelList.put(channel, messageIds);
            }
                messageIds.add(messageId);
        }
    }

    /**
     * Channels flagged as stopped by a frame, keyed by thread.
     */
    private static class TidChannelSet {
        private Map<UniqueThread, TIntHashSet> mAnnotateMap;

        public TidChannelSet() {
            mAnnotateMap = new HashMap<>();
        }

        protected boolean hasChannel(@NonNull UniqueThread tid, int channel) {
            TIntHashSet channelList = mAnnotateMap.get(tid);
            if (channelList == null) {
                return false;
            }
            return channelList.contains(channel);
        }

        protected void setChannel(@NonNull UniqueThread tid, int channel) {
            TIntHashSet setOfChannels = mAnnotateMap.get(tid);
            if (setOfChannels == null) {
                setOfChannels = new TIntHashSet();
                mAnnotateMap.put(tid, setOfChannels);
            }
            setOfChannels.add(channel);
        }
    }

    /**
     * One entry per configured time scale, in the order the settings return them.
     */
    private AnnotateStringEntry[]	mAnnotateStringEntry;

    public AnnotateString(SessionSettings settings, final String path) throws IOException {
        // Both arrays are indexed together, so ticksScale must be at least as long as timeScale.
        int[] ticksScale = settings.getTicksPerScale();
        int[] timeScale = settings.getTimeScale();
        int length = timeScale.length;
        mAnnotateStringEntry = new AnnotateStringEntry[length];
        for (int i = 0; i < length; i++) {
            mAnnotateStringEntry[i] = new AnnotateStringEntry(path, timeScale[i], ticksScale[i]);
        }
    }

    public void close(long tick) throws IOException {
        // Every entry is closed even if an earlier one fails. Only the first failure is rethrown,
        // after the loop ends.
        IOException firstException = null;
        for (AnnotateStringEntry ase : mAnnotateStringEntry) {
            try {
                ase.close(tick);
            } catch (IOException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }
        }
        if (firstException != null) {
            throw firstException;
        }
    }

    public void remove(long tick, @NonNull UniqueThread tid) throws IOException {
        for (AnnotateStringEntry ase : mAnnotateStringEntry) {
            ase.remove(tick, tid);
        }
    }

    public void write(long tick, @NonNull UniqueThread tid, int messageId, int channel) throws IOException {
        for (AnnotateStringEntry ase : mAnnotateStringEntry) {
            ase.write(tick, tid, messageId, channel);
        }

    }
}
