package com.belbelio.streamline.performanceadvisor.common;

import com.belbelio.streamline.performanceadvisor.Application;

import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.logging.Level;

/**
 * Helpers for logging series statistics and drawing a console progress bar.
 */
public final class LogUtils {

    private static final int PROGRESS_WIDTH = 40;

    private LogUtils() {
    }

    /** Logs the count, minimum, average, maximum and sum of one series at FINE. */
    public static void seriesStats(double[] _data, String _name) {
        if (Application.LOG.isLoggable(Level.FINE)) {
            DoubleSummaryStatistics stats = Arrays.stream(_data).summaryStatistics();
            Application.LOG.fine(String.format("%s: count %d, min %.3f, avg %.3f, max %.3f, sum %.3f", //$NON-NLS-1$
                    _name, stats.getCount(), stats.getMin(), stats.getAverage(), stats.getMax(), stats.getSum()));
        }
    }

    /** Logs the statistics of each series, paired by index with its name. */
    public static void seriesStats(List<double[]> _data, List<String> _names) {
        for (int i = 0; i < _data.size(); i++) {
            String name = i < _names.size() ? _names.get(i) : ("Series " + i); //$NON-NLS-1$
            seriesStats(_data.get(i), name);
        }
    }

    /**
     * Advances the progress bar by one step of _total and redraws it on the current console line.
     * @return the updated count, to be passed to the next call
     */
    public static int renderProgress(int _count, int _total) {
        int count = _count + 1;
        int total = Math.max(_total, 1);
        int filled = (int) ((long) PROGRESS_WIDTH * Math.min(count, total) / total);
        StringBuilder bar = new StringBuilder("\r["); //$NON-NLS-1$
        for (int i = 0; i < PROGRESS_WIDTH; i++) {
            bar.append(i < filled ? '#' : ' ');
        }
        bar.append(String.format("] %3d%%", 100 * Math.min(count, total) / total)); //$NON-NLS-1$
        System.out.print(bar);
        System.out.flush();
        return count;
    }
}
