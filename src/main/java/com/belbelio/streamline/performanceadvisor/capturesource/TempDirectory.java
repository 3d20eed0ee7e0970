/*
 * Creates a uniquely named temporary directory with the given prefix and deletes it recursively on
 * close. Except on macOS, it also registers a shutdown hook that deletes the directory at JVM
 * exit. close unregisters that hook before deleting. A successful delete clears dirPath, so later
 * calls do nothing.
 */
package com.belbelio.streamline.performanceadvisor.capturesource;

import com.belbelio.streamline.performanceadvisor.common.FatalError;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class TempDirectory {
    /** Handle to the created temporary directory */
    private Path dirPath = null;
    /**
     * Kept so close can unregister the same hook object.
     */
    private Thread shutdownThread = null;

    public TempDirectory(String prefix) {
        try {
            dirPath = Files.createTempDirectory(prefix);
        } catch (IOException e) {
            throw new FatalError("Failed to make a temporary directory: " + e.getMessage(), e);
        }

        // On macOS no hook is registered, so the directory is removed only by close.
        boolean isMacOs = System.getProperty("os.name").toLowerCase().startsWith("mac");
        if (!isMacOs) {
            // Delete on JVM exit, except on macOS.
            shutdownThread = new Thread(this::deleteDir);
            Runtime.getRuntime().addShutdownHook(shutdownThread);
        }
    }

    public Path getPath() {
        return dirPath;
    }

    public void close() {
        if (shutdownThread != null) {
            // Unregistering first stops the hook from repeating the delete at exit.
            Runtime.getRuntime().removeShutdownHook(shutdownThread);
            shutdownThread = null;
        }
        // Runs whether or not a hook was registered.
        deleteDir();
    }

    /**
     * Delete a directory, recursively.
     */
    private void deleteDir() {
        // dirPath becomes null after a completed walk, which makes repeated calls no-ops.
        if (dirPath != null && Files.isDirectory(dirPath)) {
            try {
                Files.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {

                    // Failures are only reported, so one undeletable entry does not stop the rest
                    // of the walk.
                    private void quietDelete(Path file) {
                        try {
                            Files.deleteIfExists(file);
                        } catch (IOException e) {
                            System.err.println("Failed to delete " + file);
                        }
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        // Directories are deleted after their contents, as a non-empty directory
                        // cannot be removed.
                        quietDelete(dir);
                        return super.postVisitDirectory(dir, exc);
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        quietDelete(file);
                        return super.visitFile(file, attrs);
                    }
                });

                // Reached even when individual deletes failed, so those entries are not retried.
                dirPath = null;
            } catch (IOException e) {
                // dirPath is kept here, so a later call can try again.
                System.err.println("Failed to delete " + dirPath + ": " + e.getMessage());
            }
        }
    }
}
