/*
 * Checks paths the user gave before they are read or written, throwing a FatalError at the first
 * check that fails. Each check tests the adjusted path but reports the path as the user gave it.
 * Read checks go from existence to kind to readability, so the message names the first thing
 * wrong.
 */
package com.belbelio.streamline.performanceadvisor.io;

import com.belbelio.streamline.performanceadvisor.common.FatalError;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks on paths given by the user; each fails with a FatalError that names the path as the
 * user gave it.
 */
public final class PathValidation {

    private PathValidation() {
    }

    public static void fatalErrorIfInvalidReadableFile(UserProvidedPath _path) {
        Path path = _path.getAdjustedPath();
        if (!Files.exists(path)) {
            throw new FatalError("File not found: " + _path.getUserProvidedPath());
        }
        if (!Files.isRegularFile(path)) {
            throw new FatalError("Not a file: " + _path.getUserProvidedPath());
        }
        if (!Files.isReadable(path)) {
            throw new FatalError("File cannot be read: " + _path.getUserProvidedPath());
        }
    }

    public static void fatalErrorIfInvalidReadableDirectory(UserProvidedPath _path) {
        Path path = _path.getAdjustedPath();
        if (!Files.exists(path)) {
            throw new FatalError("Directory not found: " + _path.getUserProvidedPath());
        }
        if (!Files.isDirectory(path)) {
            throw new FatalError("Not a directory: " + _path.getUserProvidedPath());
        }
        if (!Files.isReadable(path)) {
            throw new FatalError("Directory cannot be read: " + _path.getUserProvidedPath());
        }
    }

    /**
     * Accepts a file or a directory alike; only existence and readability are checked.
     */
    public static void fatalErrorIfInvalidForFileOrDirectoryRead(UserProvidedPath _path) {
        Path path = _path.getAdjustedPath();
        if (!Files.exists(path)) {
            throw new FatalError("Not found: " + _path.getUserProvidedPath());
        }
        if (!Files.isReadable(path)) {
            throw new FatalError("Cannot be read: " + _path.getUserProvidedPath());
        }
    }

    /** The path must not be a directory, and must be writable or creatable. */
    public static void fatalErrorIfInvalidForFileWrite(UserProvidedPath _path) {
        Path path = _path.getAdjustedPath();
        // A directory is rejected before anything else. A missing path is not a directory, so it
        // goes on to the creation check.
        if (Files.isDirectory(path)) {
            throw new FatalError("Cannot write to a directory: " + _path.getUserProvidedPath());
        }
        if (Files.exists(path)) {
            if (!Files.isWritable(path)) {
                throw new FatalError("File cannot be written: " + _path.getUserProvidedPath());
            }
            // An existing writable file passes, so it may be overwritten; nothing more is checked.
            return;
        }
        // For a missing file, the parent of its absolute form must be an existing, writable
        // directory. With no "out" directory, "out/report.html" fails here, and a root path, which
        // has no parent, fails too.
        Path parent = path.toAbsolutePath().getParent();
        if (parent == null || !Files.isDirectory(parent) || !Files.isWritable(parent)) {
            throw new FatalError("Cannot create file: " + _path.getUserProvidedPath());
        }
    }
}
