/*
 * Merges several per-track job lists into one ordered walk without copying them. forEach keeps one
 * cursor per list, and each round hands the callback the best head across all lists, then advances
 * only that list's cursor. The output is ordered only if each sub-list is already sorted by start
 * time. The walk ends when every list is exhausted or the callback returns false.
 */
package com.belbelio.streamline.model.cam;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;

public final class CAMJobListMerger {
    private final @NonNull List<@NonNull List<? extends @NonNull ICAMJob>> perTrackJobs;

    /**
     * Returns true when newJob should come first: it starts earlier, or it starts at the same time
     * and stops earlier, or both times match and it has a smaller id. A full tie keeps
     * currentBest, so the lower-indexed list wins.
     */
    private static boolean betterMatch(@NonNull ICAMJob currentBest, @NonNull ICAMJob newJob) {
        if (currentBest.getStartTime() < newJob.getStartTime()) {
            return false;
        }
        if (currentBest.getStartTime() > newJob.getStartTime()) {
            return true;
        }

        if (currentBest.getStopTime() < newJob.getStopTime()) {
            return false;
        }
        if (currentBest.getStopTime() > newJob.getStopTime()) {
            return true;
        }

        if (currentBest.getId() > newJob.getId()) {
            return true;
        }
        return false;
    }

    public CAMJobListMerger(@NonNull List<@NonNull List<? extends @NonNull ICAMJob>> perTrackJobs) {
        /* Sub lists should be sorted by ICAMJob.getStartTime() */
        this.perTrackJobs = perTrackJobs;
    }

    public void forEach(@NonNull Predicate<@NonNull ICAMJob> callback) {
        // Cursor into each sub-list, all starting at 0.
        final int[] indexes = new int[perTrackJobs.size()];

        while (true) {
            int bestIndex = -1;
            ICAMJob bestItem = null;

            for (int i = 0; i < indexes.length; ++i) {
                final int li = indexes[i];
                final List<? extends ICAMJob> l = perTrackJobs.get(i);

                if (li < l.size()) {
                    final ICAMJob j = l.get(li);
                    if (bestItem == null || betterMatch(bestItem, j)) {
                        bestItem = j;
                        bestIndex = i;
                    }
                }
            }

            if (bestItem == null) {
                return;
            }

            if (!callback.test(bestItem)) {
                return;
            }

            indexes[bestIndex]++;
        }
    }

}
