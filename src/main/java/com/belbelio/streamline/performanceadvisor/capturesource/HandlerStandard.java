/*
 * Uses a writable capture directory in place, with no copy and nothing to release on close.
 */
package com.belbelio.streamline.performanceadvisor.capturesource;

import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Handles a capture directly.
 */
public class HandlerStandard extends CaptureHandler {
    @Override
    public boolean canProcessCapture(final Path path) {
        if (!Files.isDirectory(path)) {
            return false;
        }

        // CaptureSource tries HandlerReadOnly first, so this branch is reached for unwritable
        // directories that handler declined, such as unreadable ones.
        if (!Files.isWritable(path)) {
            System.err.println("Write permission needed for directory \"" + path + "\"");
            return false;
        }

        return true;
    }

    @Override
    public File workingDirectory(final UserProvidedPath path) {
        File dir = path.getAdjustedPath().toFile();
        checkExpectedContent(dir);
        return dir;
    }
}
