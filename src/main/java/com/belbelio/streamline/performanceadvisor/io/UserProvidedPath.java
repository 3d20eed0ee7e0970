package com.belbelio.streamline.performanceadvisor.io;

import com.belbelio.streamline.performanceadvisor.common.FatalError;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Class for storing a {@link Path} provided by a user on the command line or in a GUI, together
 * with a version of it adjusted for the Mac working directory.
 */
public class UserProvidedPath {
    /** The path provided by the user. */
    private Path userPath;
    /** The adjusted version of userPath. */
    private Path adjustedPath;

    /**
     * The adjusted path is derived for the Mac working directory. The two-argument constructor
     * takes both paths as given.
     */
    public UserProvidedPath(Path userPath){
        this.userPath = userPath;
        this.adjustedPath = PlatformUtils.adjustPathForMacWorkingDirectory(userPath);
    }

    public UserProvidedPath(Path userPath, Path adjustedPath) {
        this.userPath = userPath;
        this.adjustedPath = adjustedPath;
    }

    /**
     * Shares the immutable Path objects. combineWithFilePath reassigns the fields, so a copy can
     * be changed without affecting the original.
     */
    private UserProvidedPath(UserProvidedPath other) {
        this.userPath = other.userPath;
        this.adjustedPath = other.adjustedPath;
    }

    /** Gets the adjusted path used internally by Performance Advisor */
    public Path getAdjustedPath() {
        return adjustedPath;
    }

    /** Gets the path as provided by the user. */
    public Path getUserProvidedPath() {
        return userPath;
    }

    /** returns true if the user provided path is empty */
    public boolean isEmpty() {
        // Only the user path decides emptiness.
        return userPath.toString().isEmpty();
    }

    /** Returns true if this path refers to the same file as the other path */
    public boolean refersToSamePathAs(UserProvidedPath other) throws IOException {
        return FileUtils.isSameFile(this.adjustedPath, other.adjustedPath);
    }

    @Override
    public String toString() {
        return String.format("userPath: %s, adjustedPath: %s", userPath, adjustedPath);
    }

    /** Combine the adjusted and user path with the given file path */
    public void combineWithFilePath(Path filePath) {
        if(filePath.endsWith(File.separator)) {
            throw new FatalError("Invalid output file: " + filePath);
        }
        // Only the adjusted path is made absolute, so the user path stays as typed. For example,
        // user "out", adjusted "/work/out" and filePath "a/../b.json" give "out/b.json" and
        // "/work/out/b.json". An absolute filePath replaces both.
        adjustedPath = adjustedPath.toAbsolutePath().resolve(filePath).normalize();
        userPath = userPath.resolve(filePath).normalize();
    }

    /**
     * Create a copy of the passed in {@link UserProvidedPath} with the <code>filePath</code>
     * added as required.
     * @param userProvidedPath The path to the base of the user provided path
     * @param filePath The path to be added onto the <code>userProvidedPath</code>
     * @return a combination of the <code>userProvidedPath</code> and <code>filePath</code>
     */
    public static UserProvidedPath combine(UserProvidedPath userProvidedPath, Path filePath) {
        // Works on a copy so the argument is left unchanged.
        UserProvidedPath newProvidedPath = new UserProvidedPath(userProvidedPath);
        newProvidedPath.combineWithFilePath(filePath);
        return newProvidedPath;
    }
}
