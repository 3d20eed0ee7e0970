/*
 * Command-line entry point that converts a perf data file into an APC directory. main takes the
 * input path from the second argument, the output directory from the third and an optional name
 * from the fourth, falling back to the input file's name, and passes them to run. run checks both
 * paths, resolves and clears the target directory, then drives PerfToAPCTransformer with a monitor
 * that prints stage changes and event counts. If anything is thrown, run removes the partly
 * written directory.
 */
package com.belbelio.streamline.perf;

import com.belbelio.streamline.perf.misc.ResourceEventsXmlProvider;
import com.belbelio.streamline.perf.transform.IPerfTransformMonitor;
import com.belbelio.utils.NullChecking;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

public class Convert {

    private static final @NonNull String DEFAULT_FILE_NAME = "perf-data.apc";

    public static void main(String[] args) throws Throwable {
        // help prints usage and exits the JVM, so the argument accesses below are only reached
        // with three or four arguments.
        if (args.length < 3 || args.length > 4) {
            help();
        }
        @NonNull
        File inputFile = new File(args[1]);
        @NonNull
        File outputPath = new File(args[2]);
        @NonNull
        String apcName = NullChecking.neverNull(args.length == 4 ? args[3] : inputFile.getName());

        run(inputFile, outputPath, apcName);
    }

    /**
     * Deletes files depth-first before removing each directory, because a non-empty directory
     * cannot be deleted. listFiles yields null for a plain file or on an I/O error, and then only
     * the path itself is deleted.
     */
    private static void deleteRecursive(@NonNull File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    private static void help() {
        System.err.println("Convert perf.data into APC directory");
        System.err.println("Usage: convert (-32|-64) <input> <output> [<name>]");
        System.err.println("Where <input> is the path to the 'perf.data' file to transform,");
        System.err.println("and <output> is the path where the APC folder will be created.");
        System.err.println("<name> is the optional name of the APC folder, which defaults to " + DEFAULT_FILE_NAME);
        System.err.println("when not specified.");
        System.exit(-1);
    }

    private static void run(@NonNull File inputFile, @NonNull File outputPath, @NonNull String apcName) throws Throwable {
        if (!inputFile.exists() || !inputFile.isFile()) {
            throw new IOException("Invalid input file: " + inputFile);
        }

        if (!outputPath.exists() || !outputPath.isDirectory()) {
            throw new IOException("Invalid output path: " + outputPath);
        }

        // The ".apc" suffix is added only when missing. The path is made canonical so "." and ".."
        // segments are resolved before the parent check: output /tmp with name "run" gives
        // /tmp/run.apc, while "../run" resolves to /run.apc, whose parent is not /tmp, so it is
        // rejected.
        @NonNull
        File apcDirectory = new File(outputPath, apcName.endsWith(".apc") ? apcName : apcName + ".apc").getCanonicalFile();
        // The APC directory must sit directly inside the output path
        if (!NullChecking.neverNull(apcDirectory.getParentFile()).equals(outputPath.getCanonicalFile())) {
            throw new IOException("Invalid APC name: " + apcName);
        }

        // Any existing directory of that name is removed first, so the transformer writes into an
        // empty location.
        if (apcDirectory.exists()) {
            deleteRecursive(apcDirectory);
        }
        try (PerfToAPCTransformer transformer = PerfToAPCTransformer.create(inputFile, new ResourceEventsXmlProvider())) {
            transformer.writeTo(apcDirectory, new IPerfTransformMonitor() {

                // Counts events within the current stage only: setProgress resets it when the
                // stage changes and leaves it alone for a repeated call with the same stage.
                private int progress = 0;
                private ProgressStage currentStage = null;

                @Override
                public void incProgress() {
                    progress++;
                    // Prints a line every 25000 events, indented to follow the stage heading
                    // printed by setProgress.
                    if (progress % 25000 == 0) {
                        System.out.println("               " + progress + " events");
                    }
                }

                @Override
                public void setProgress(@NonNull ProgressStage stage, long maxSize) {
                    if (currentStage != stage) {
                        progress = 0;
                        currentStage = stage;
                        switch (stage) {
                        case COUNT_EVENT_RECORDS:
                            System.out.println("Counting records");
                            break;
                        case EXAMINE_RECORDS:
                            System.out.println("Examining records: 0 events");
                            break;
                        case MAPPING_ATTRIBUTES_TO_IDS:
                            System.out.println("Mapping attributes to IDs");
                            break;
                        case PARSING_TRACING_DATA:
                            System.out.println("Parsing tracing data section");
                            break;
                        case VALIDATING_INPUT:
                            System.out.println("Validating input");
                            break;
                        case WRITING_APC:
                            System.out.println("Writing APC data: 0 events");
                            break;
                        default:
                            break;
                        }
                    }
                }
            });
        } catch (Throwable t) {
            // Any failure, including errors, deletes the incomplete output before the original
            // throwable is rethrown unchanged.
            System.err.println("Removing incomplete APC directory " + apcDirectory);
            if (apcDirectory.exists()) {
                deleteRecursive(apcDirectory);
            }
            throw t;
        }
    }

}
