/*
 * Serves a capture directory that can be read but not written by copying it into a new temporary
 * directory and analysing the copy. workingDirectory checks the original's content, creates the
 * temporary directory and copies the whole tree into it. It then returns the copied root, and
 * close deletes the copy.
 */
package com.belbelio.streamline.performanceadvisor.capturesource;

import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Makes a read-only capture source available for analysis.
 * <p>
 * The capture data is made available by creating a private
 * writable copy.
 */
public class HandlerReadOnly extends CaptureHandler {
    /** Handle to a temporary directory */
    private TempDirectory tempDir;

    @Override
    public boolean canProcessCapture(final Path path) {
        // All three checks must hold, so a writable directory returns false and is left for
        // another handler.
        if (Files.isDirectory(path) && !Files.isWritable(path) && Files.isReadable(path)) {
            return true;
        }

        return false;
    }

    @Override
    public File workingDirectory(final UserProvidedPath path) {
        System.out.println("Warning: directory " + path.getUserProvidedPath() + " is read-only.");
        System.out.println("Making a temporary copy to allow Streamline analysis.");

        Path adjustedPath = path.getAdjustedPath();
        // Content is checked on the original, before any temporary directory exists.
        checkExpectedContent(adjustedPath.toFile());

        // Copy directory contents
        tempDir = new TempDirectory("pa_ro-");
        // copyDirectory nests the tree under the source's own name, e.g. copying /data/run1.apc
        // into /tmp/pa_ro-x gives /tmp/pa_ro-x/run1.apc.
        copyDirectory(adjustedPath, tempDir.getPath());

        // The directory we actually care about
        Path rootFolder = adjustedPath.getFileName();

        // Resolving the same file name therefore returns the copied capture root, not the
        // temporary directory itself.
        return tempDir.getPath().resolve(rootFolder).toFile();
    }

    @Override
    public void close() {
        // tempDir is null until workingDirectory has run, so closing before that does nothing;
        // after a failed copy it still deletes the partial copy.
        if (tempDir != null) {
            tempDir.close();
        }
    }

    /**
     * Copy a directory.
     *
     * @param source Source path.
     * @param destination Destination path.
     */
    private void copyDirectory(final Path source, final Path destination) {
        try {
            Path rootFolder = destination.resolve(source.getFileName());

            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // relativize gives the path below source, which is empty for source itself, so
                    // the first call creates rootFolder; pre-order visiting creates parents before
                    // children.
                    Path target = rootFolder.resolve(source.relativize(dir));
                    Files.createDirectory(target);
                    return super.preVisitDirectory(dir, attrs);
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path target = rootFolder.resolve(source.relativize(file));
                    // With no copy options this throws if the target already exists.
                    Files.copy(file, target);
                    return super.visitFile(file, attrs);
                }
            });
        } catch (IOException e) {
            // Any IOException from the walk aborts the copy, keeping the original exception as the
            // cause.
            throw new FatalError("Copy operation failed: " + e.getMessage(), e);
        }
    }
}
