/*
 * Measures wall-clock time for analyzing a capture, opening a report and one disclosure step, and
 * does nothing unless the STREAMLINE_TIMING debug flag was set when the class loaded. Output goes
 * to standard output or to a file named by a debug setting. Each start method stores a Timing
 * keyed by a path, and the matching end method finds it and prints a small table with the leaf
 * name, the bytes on disk under the path and the elapsed seconds. The disclosure pair shares one
 * static start time, so a second startDisclosure before endDisclosure replaces the earlier start.
 */
package com.belbelio.streamline.utility;

import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.streamline.common.utility.text.NumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IEditorInput;

/**
 * Reports how long analyzing a capture, opening a report or a disclosure
 * takes, when timing is enabled.
 */
public class Timing {
    /**
     * Chooses which part of a directory tree is counted when reporting bytes on disk.
     */
    enum DiskUsage {
        CAPTURE_ONLY {
            @Override
            Path getExclusion(String path) {
                // Skips the "report" subdirectory directly under the capture path, so only capture
                // data is counted.
                return Paths.get(path).resolve("report");
            }

            @Override
            String getType() {
                return "excluding report";
            }
        },
        REPORT_ONLY {
            @Override
            Path getExclusion(String path) {
                // No exclusion, so everything under the given path is counted.
                return null;
            }

            @Override
            String getType() {
                return "report only";
            }
        };

        /**
         * Any failure during the walk, such as a path that does not exist, gives -1, which finish
         * prints as "unknown".
         */
        long getBytes(String path) {
            try {
                DirectorySizer sizer = new DirectorySizer(getExclusion(path));
                Files.walkFileTree(Paths.get(path), sizer);
                return sizer.getBytes();
            } catch (Exception exception) {
                return -1;
            }
        }

        abstract Path getExclusion(String path);

        abstract String getType();
    }

    static class DirectorySizer implements FileVisitor<Path> {
        private Path mExclude;

        private long mBytes;

        DirectorySizer(Path exclude) {
            mExclude = exclude;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            // Matching uses Path equality; the exclusion is resolved from the same Paths.get(path)
            // root that the walk starts from, so the visited child directory compares equal to it.
            if (mExclude != null && mExclude.equals(dir)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            mBytes += attrs.size();
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            // Unreadable files are skipped instead of aborting the total.
            return FileVisitResult.CONTINUE;
        }

        long getBytes() {
            return mBytes;
        }
    }

    private static final boolean ENABLED;
    private static final PrintStream OUTPUT;

    private static final Map<String, Timing> ANALYZE_CAPTURE_MAP = new HashMap<>();
    private static final Map<String, Timing> OPEN_REPORT_MAP = new HashMap<>();

    private static long DISCLOSURE_START;

    static {
        // Fixed once at class load, so changing the flag later has no effect.
        ENABLED = Debug.isFlagSet("STREAMLINE_TIMING");
        PrintStream out = null;
        if (ENABLED) {
            out = System.out;
            String path = Debug.getSetting("STREAMLINE_TIMING_FILE");
            if (path != null) {
                try {
                    // If the named file cannot be opened, output falls back to standard output.
                    out = new PrintStream(path);
                } catch (FileNotFoundException exception) {
                    out = System.out;
                }
            }
        }
        OUTPUT = out;
    }

    public static final void endAnalyzeCapture(String path) {
        if (ENABLED) {
            Timing timing = ANALYZE_CAPTURE_MAP.get(path);
            // An end without a matching start prints nothing; entries stay in the map after
            // finishing, so a second end reprints with a longer time.
            if (timing != null) {
                timing.finish();
            }
        }
    }

    public static final void endDisclosure(String description) {
        if (ENABLED) {
            long stopped = System.currentTimeMillis();
            synchronized (OUTPUT) {
                OUTPUT.print(description);
                OUTPUT.print(": ");
                // Milliseconds are divided by 1000.0, so an interval of 2500 ms prints "2.5".
                OUTPUT.print(Double.toString((stopped - DISCLOSURE_START) / 1000.0));
                OUTPUT.println(" seconds");
                OUTPUT.println();
            }
        }
    }

    public static final void endOpenReport(IEditorInput input) {
        if (ENABLED) {
            // The key is the same absolute file path that startOpenReport computes, so both calls
            // must refer to the same editor input location.
            Timing timing = OPEN_REPORT_MAP.get(new File(EditorInputUtils.getURI(input)).getAbsolutePath());
            if (timing != null) {
                timing.finish();
            }
        }
    }

    public static final void startAnalyzeCapture(String path) {
        if (ENABLED) {
            // A repeated start for the same path replaces the earlier entry and restarts its
            // clock.
            ANALYZE_CAPTURE_MAP.put(path, new Timing("[Analyzing a capture]", path, DiskUsage.CAPTURE_ONLY));
        }
    }

    public static final void startDisclosure() {
        if (ENABLED) {
            DISCLOSURE_START = System.currentTimeMillis();
        }
    }

    public static final void startOpenReport(IEditorInput input) {
        if (ENABLED) {
            String path = new File(EditorInputUtils.getURI(input)).getAbsolutePath();
            OPEN_REPORT_MAP.put(path, new Timing("[Opening the report]", path, DiskUsage.REPORT_ONLY));
        }
    }

    private String mTitle;
    private String mPath;
    private DiskUsage mDiskUsage;
    private long mStartTime;

    private Timing(String title, String path, DiskUsage diskUsage) {
        mTitle = title;
        mPath = path;
        mDiskUsage = diskUsage;
        mStartTime = System.currentTimeMillis();
    }

    private void finish() {
        long stopped = System.currentTimeMillis();
        List<String> col1 = new ArrayList<>();
        List<String> col2 = new ArrayList<>();

        col1.add("Capture Used:");
        col2.add(FilePath.getLeafName(mPath));

        col1.add("Bytes on disk (" + mDiskUsage.getType() + "):");

        // The size is measured when the work finishes, so it includes whatever the work wrote
        // under the path.
        long bytes = mDiskUsage.getBytes(mPath);
        col2.add(bytes >= 0 ? NumberUtils.format(bytes) : "unknown");

        col1.add("Seconds to process:");
        col2.add(Double.toString((stopped - mStartTime) / 1000.0));

        int max = 0;
        for (String one : col1) {
            int length = one.length();
            if (max < length) {
                max = length;
            }
        }

        // The widest label plus one sets the column width; "Bytes on disk (excluding report):" is
        // 33 characters, so every label is padded to 34 and "Capture Used:" gets 21 spaces.
        ++max;

        int count = col1.size();

        // Locking the shared stream keeps the lines of one table together when several timings
        // finish at the same time.
        synchronized (OUTPUT) {
            OUTPUT.println(mTitle);
            for (int i = 0; i < count; ++i) {
                OUTPUT.print("    ");
                String one = col1.get(i);
                OUTPUT.print(one);
                for (int length = one.length(); length < max; ++length) {
                    OUTPUT.print(' ');
                }
                OUTPUT.println(col2.get(i));
            }
            OUTPUT.println();
        }
    }
}
