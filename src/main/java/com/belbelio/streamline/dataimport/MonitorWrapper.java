/*
 * Splits one Eclipse progress monitor into numbered subtasks, each given an equal slice of
 * multiplier units. Callers announce each subtask with subTask and report progress within it
 * through progress, which uses an atomic position so that concurrent calls only report forward
 * movement. When a counter label is set, the subtask text also shows a formatted counter,
 * refreshed at most about once a second.
 */
package com.belbelio.streamline.dataimport;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class MonitorWrapper {
    private static final NumberFormat counterFormatter = NumberFormat.getIntegerInstance();

    private final @NonNull IProgressMonitor monitor;

    /**
     * Units already reported within the current subtask, from 0 to multiplier.
     */
    private final @NonNull AtomicInteger workPosition = new AtomicInteger(0);

    /**
     * Index of the current subtask, -1 until the first subTask call.
     */
    private final @NonNull AtomicInteger subTaskNo = new AtomicInteger(-1);

    private final int taskCount;

    private final int multiplier;

    private @Nullable String subtaskName;

    private @Nullable String cntrLabel;

    private long lastCounterValue;

    private long lastUpdatedCounterTime;

    public MonitorWrapper(@NonNull IProgressMonitor monitor, @NonNull String taskName, int taskCount) {
        this.monitor = monitor;
        this.taskCount = taskCount;
        this.lastUpdatedCounterTime = 0;
        this.lastCounterValue = 0;
        // Keeps the total near 100: taskCount 3 gives 33 units each and 99 in all, while taskCount
        // 200 gives 1 each and 200 in all.
        this.multiplier = Math.max(1, 100 / taskCount);
        monitor.beginTask(taskName, taskCount * multiplier);
    }

    public boolean isCanceled() {
        return monitor.isCanceled();
    }

    public void progress(long amnt, long total, long cntr) {
        if (total > 0) {
            // Converts the fraction to units of this subtask; for example amnt 50 of total 200
            // with multiplier 33 gives 8.
            int progress = (int) (amnt * multiplier / total);

            while (true) {
                int currentProgress = workPosition.get();
                int done = progress - currentProgress;
                if (progress < 0 || progress > multiplier || done <= 0) {
                    updateSubtaskName(cntr, false);
                    return;
                }

                // Retries if another thread moved the position first. Values out of range, or not
                // ahead of the position, only refresh the label.
                if (workPosition.compareAndSet(currentProgress, progress)) {
                    monitor.worked(done);
                    break;
                }
            }
        }

        updateSubtaskName(cntr, false);
    }

    public void subTask(@NonNull String subtaskName, @Nullable String cntrLabel) {
        int stn = subTaskNo.incrementAndGet();
        assert stn < taskCount;
        // From the second subtask on, credits the units the previous subtask left unreported
        // (multiplier 33 at position 20 gives 13). The position then restarts at 0 for the new
        // slice.
        int amountToSkip = (stn > 0 ? multiplier : 0) - workPosition.get();

        this.subtaskName = subtaskName;
        this.cntrLabel = cntrLabel;
        updateSubtaskName(0, true);

        monitor.worked(amountToSkip);
        workPosition.set(0);
    }

    private void updateSubtaskName(long cntr, boolean force) {
        final String subtaskName = this.subtaskName;
        final String cntrLabel = this.cntrLabel;

        if (subtaskName != null) {
            if (cntrLabel == null) {
                if (force) {
                    monitor.subTask(subtaskName);
                }
            } else {
                long now = System.nanoTime();
                // Refreshes the text when forced, or when the counter grew and more than one
                // second has passed; without a counter label, only a forced call sets the text.
                if (force || (cntr > lastCounterValue && (now - lastUpdatedCounterTime > 1000_000_000L))) {
                    lastCounterValue = cntr;
                    lastUpdatedCounterTime = now;
                    final String formattedCntr;
                    // NumberFormat is not thread-safe, so the shared formatter is used under its
                    // own lock.
                    synchronized (counterFormatter) {
                        formattedCntr = counterFormatter.format(cntr);
                    }
                    monitor.subTask(String.format("%s: %s %s", subtaskName, formattedCntr, cntrLabel));
                }
            }
        }
    }
}
