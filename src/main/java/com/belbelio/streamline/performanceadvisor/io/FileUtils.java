package com.belbelio.streamline.performanceadvisor.io;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.FatalError;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Bundle;

public class FileUtils {
    private FileUtils() {
        throw new IllegalStateException("FileUtils should not be instantiated");
    }

    /**
     * Both paths are made absolute first. Files.isSameFile then returns true for equal paths, and
     * otherwise needs both files to exist or it throws.
     */
    public static boolean isSameFile(Path file, Path otherFile) throws IOException {
        Path fileAbsolutePath = file.toAbsolutePath();
        Path otherFileAbsolutePath = otherFile.toAbsolutePath();
        return Files.isSameFile(fileAbsolutePath, otherFileAbsolutePath);
    }

    /** Given a path to a file which is about to be created, create any missing directories */
    public static boolean createMissingDirectoriesForNewFile(Path destination) {
        // Returns false for a null destination, for a path with no parent such as a bare file
        // name, or when creation fails. A failure is logged, not thrown.
        boolean success = false;

        if (destination != null) {
            Path parent = destination.getParent();

            if (parent != null) {
                try {
                    // An existing parent counts as success and is left untouched.
                    if (Files.notExists(parent)) {
                        Files.createDirectories(parent);
                    }
                    success = true;
                } catch (IOException ioException) {
                    Application.LOG.severe("Failed to create directory " + parent);
                    Application.LOG.severe(ioException.getMessage());
                }
            }
        }

        return success;
    }

    /**
     * Given a {@link UserProvidedPath} pointing to where a file is to be created, ensure
     * the directory structure of parent directories exist. If the directories
     * do not exist, they will be created.
     */
    public static void createMissingDirectories(UserProvidedPath filePath) {
        // Turns a false result into a FatalError that names the path as the user gave it.
        if (!FileUtils.createMissingDirectoriesForNewFile(filePath.getAdjustedPath())) {
            String errorMsg = "Failed to create directory " + filePath.getUserProvidedPath()
                    + ". Please check you have permissions and the path is correct.";
            throw new FatalError(errorMsg);
        }
    }

    /**
     * Check whether a file exists on disk or within the com.belbelio.streamline bundle
     */
    public static boolean fileExists(final String filename) throws URISyntaxException, IOException {
        // A null name gives false instead of an exception.
        if (filename == null) {
            return false;
        } else if (Files.exists(Paths.get(filename)) || new File(filename).isFile()) {
            return true;
        } else {
            // Searching from the com.belbelio.streamline plugin
            String resourceFilename = filename;
            // Paths within the bundle are looked up without a leading '/'
            if (resourceFilename.startsWith("/")) {
                resourceFilename = filename.substring(1);
            }

            final Bundle bundle = Platform.getBundle("com.belbelio.streamline");
            // If the bundle is not available, the result is false.
            if (bundle != null) {
                URL url = FileLocator.find(bundle, new org.eclipse.core.runtime.Path(resourceFilename), null);
                if (url != null) {
                    // Converts the bundle entry URL to a file: URL so its existence can be checked
                    // on disk.
                    url = FileLocator.toFileURL(url);
                    if (url != null) {
                        final File file = URIUtil.toFile(URIUtil.toURI(url));
                        if (file != null && file.exists()) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }
}
