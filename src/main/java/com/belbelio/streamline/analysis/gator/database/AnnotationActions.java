/*
 * Collects annotation operations that need a thread's utid and defers them until run receives an
 * ApplicationsWriter and an AnnotationDataStructure. The queue methods capture timestamp and tid
 * in closures that look up the utid with getUtid only at run time. weakLink stores utid and
 * channel pairs that are already resolved in a set, so duplicates collapse. run applies every weak
 * link first, with group 0, then replays the queued actions in the order they were added.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.ApplicationsWriter;
import com.belbelio.streamline.model.annotation.AnnotationDataStructure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnnotationActions {
    /**
     * Each action is one deferred call, made with the writer and the structure given to run.
     */
    private static interface AnnotationAction {
        public void run(ApplicationsWriter applicationsWriter, AnnotationDataStructure annotationDataStructure);
    }
    /**
     * Kept in insertion order, so names and links reach the structure in the order they were
     * queued.
     */
    private final List<AnnotationAction> mActions = new ArrayList<AnnotationAction>();

    /**
     * Uses UtidChannel equality, so repeated weakLink calls with the same utid and channel are
     * applied once.
     */
    private final Set<UtidChannel> mLinks = new HashSet<UtidChannel>();

    public void queueLink(final long timestamp, final int tid, final int channel, final int group) {
        mActions.add(new AnnotationAction() {
            @Override
            public void run(ApplicationsWriter applicationsWriter, AnnotationDataStructure annotationDataStructure) {
                // The utid lookup uses the timestamp captured at queue time, not the time run is
                // called.
                annotationDataStructure.link(applicationsWriter.getUtid(timestamp, tid), channel, group);
            }
        });
    }

    /**
     * Takes no group, because run links these pairs with group 0.
     */
    public void weakLink(final int utid, final int channel) {
        mLinks.add(new UtidChannel(utid, channel));
    }

    public void queueChannelName(final long timestamp, final int tid, final int channel, final String name) {
        mActions.add(new AnnotationAction() {
            @Override
            public void run(ApplicationsWriter applicationsWriter, AnnotationDataStructure annotationDataStructure) {
                annotationDataStructure.addChannelName(applicationsWriter.getUtid(timestamp, tid), channel, name);
            }
        });
    }

    public void queueGroupName(final long timestamp, final int tid, final int group, final String name) {
        mActions.add(new AnnotationAction() {
            @Override
            public void run(ApplicationsWriter applicationsWriter, AnnotationDataStructure annotationDataStructure) {
                annotationDataStructure.addGroupName(applicationsWriter.getUtid(timestamp, tid), group, name);
            }
        });
    }

    public void run(ApplicationsWriter applicationsWriter, AnnotationDataStructure annotationDataStructure) {
        // Set iteration order is not defined, so the weak links are applied in no particular order
        // among themselves. All of them still come before any queued action.
        for (UtidChannel utidChannel : mLinks) {
            annotationDataStructure.link(utidChannel.mUtid, utidChannel.mChannel, 0);
        }

        for (AnnotationAction action : mActions) {
            action.run(applicationsWriter, annotationDataStructure);
        }
    }

    /**
     * Value type for mLinks: both equality and hash depend on the utid and the channel.
     */
    private static class UtidChannel {
        public final int mUtid;
        public final int mChannel;

        public UtidChannel(int utid, int channel) {
            this.mUtid = utid;
            this.mChannel = channel;
        }

        @Override
        public int hashCode() {
            // For example, channel 2 and utid 5 give 31*1+2 = 33, then 31*33+5 = 1028.
            final int prime = 31;
            int result = 1;
            result = prime * result + mChannel;
            result = prime * result + mUtid;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Compares exact classes, so only another UtidChannel can be equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            UtidChannel other = (UtidChannel) obj;
            if (mChannel != other.mChannel) {
                return false;
            }
            if (mUtid != other.mUtid) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append(mUtid);
            builder.append(", ");
            builder.append(mChannel);
            builder.append("}");
            return builder.toString();
        }
    }
}
