package com.belbelio.streamline.dataimport;

import java.io.File;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;

/**
 * A background job that imports files into captures in an output folder.
 */
public abstract class ImportJob extends Job {
    private static final String APC_EXTENSION = ".apc"; //$NON-NLS-1$

    /** The folder the captures are written into. */
    protected final @NonNull File outputPath;

    protected ImportJob(@NonNull String name, @NonNull File outputPath) {
        super(name);
        this.outputPath = outputPath;
    }

    /**
     * A new capture folder in outputDir named after the imported file: its name without the
     * extension, with .apc added, and a number when that name is taken. For example perf.data
     * gives perf.apc, then perf_1.apc.
     */
    protected static @NonNull ImportingApcFile getApcFile(@NonNull File outputDir, @NonNull String inputName) {
        final int dot = inputName.lastIndexOf('.');
        final String base = dot > 0 ? inputName.substring(0, dot) : inputName;
        File file = new File(outputDir, base + APC_EXTENSION);
        for (int i = 1; file.exists(); i++) {
            file = new File(outputDir, base + "_" + i + APC_EXTENSION); //$NON-NLS-1$
        }
        return new ImportingApcFile(file);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    protected static void deleteRecursive(@NonNull File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
