package com.belbelio.streamline.performanceadvisor.capturesource;

import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Accepts a zip archive holding exactly one top-level .apc folder, and extracts it to a private
 * temporary directory.
 */
public class HandlerZipFile extends CaptureHandler {
    /** Handle to a temporary directory */
    private TempDirectory tempDir;

    @Override
    public boolean canProcessCapture(final Path path) {
        // Directories are never archives, so they are not opened as zip files.
        if (Files.isDirectory(path)) {
            return false;
        }

        return isZipArchive(path);
    }

    @Override
    public File workingDirectory(final UserProvidedPath path) {
        File capture = path.getAdjustedPath().toFile();
        Path  rootFolder = getRootFolder(capture);
        // Everything is validated from entry names alone, so an invalid archive fails before any
        // temporary directory is created.
        if ((rootFolder == null)
                || !hasExpectedContent(getRootFileList(capture))) {
            throw new FatalError("Zip file does not contain a valid capture");
        }
        System.out.println("Extracting zip file to a temporary directory.");

        tempDir = new TempDirectory("pa_zip-");

        extractZipArchive(capture, tempDir.getPath());

        return tempDir.getPath().resolve(rootFolder).toFile();
    }

    @Override
    public void close() {
        if (tempDir != null) {
            tempDir.close();
        }
    }

    /**
     * Was the user supplied path a zip file?
     * <p>
     * Tries to open the path as a zip file.
     *
     * @param userPath Specified user path.
     * @return True if userPath can be opened as a zip file.
     */
    private boolean isZipArchive(final Path userPath) {
        // Any file ZipFile can open counts, whatever its extension. Corrupt or non-zip files just
        // return false.
        try (ZipFile ignored = new ZipFile(userPath.toFile())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does the zip file packaged directory appear to contain a valid capture?
     *
     * @param file Path to zip file.
     * @return The located root folder, or null if surely not a capture.
     */
    Path getRootFolder(final File file) {
        Path rootFolder = null;
        int  folderCount = 0;

        try (ZipFile zipFile = new ZipFile(file)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                Path path = Paths.get(entry.getName());
                // Top-level entry named like an .apc capture folder
                if ((path.getNameCount() == 1)
                        && path.toString().toLowerCase().endsWith(".apc")) {
                    rootFolder = path.getFileName();
                    folderCount++;
                }
            }
        } catch (IOException e) {
            throw new FatalError("Problem reading zip file: " + e.getMessage(), e);
        }

        // Both zero and several .apc folders give null, which the caller rejects.
        if (folderCount != 1) {
            // Root folder not unique
            rootFolder = null;
        }

        return rootFolder;
    }

    /**
     * Make a list of entries in the root directory.
     *
     * @param file Zip file.
     * @return List of files.
     */
    @Override
    protected List<String> getRootFileList(final File file) {
        final List<String> content = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(file)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry == null) {
                    continue;
                }

                Path path = Paths.get(entry.getName());
                // Two name elements means a direct child of a top-level folder, e.g. "x.apc/a.xml"
                // gives "a.xml". Children of any top-level folder are listed, not only of the .apc
                // one.
                boolean inRoot = (path.getNameCount() == 2);
                if (inRoot) {
                    content.add(path.getFileName().toString());
                }
            }
        } catch (IOException e) {
            throw new FatalError("Problem reading zip file: " + e.getMessage(), e);
        }

        return content;
    }

    /**
     * Unzip an archive to a destination directory.
     * <p>
     * Each extracted file is verified against its stored CRC.
     * @param file Input file.
     * @param destDir Destination directory.
     */
    static void extractZipArchive(final File file, final Path destDir) {
        try (ZipFile zipFile = new ZipFile(file)) {
            // Extract the capture
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry == null) {
                    continue;
                }

                final Path filePath = destDir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    String entryName = entry.getName();
                    // Skip . and .. directory entries
                    if (!entryName.equals("./") && !entryName.equals("../")) {
                        checkInsideDestination(filePath, destDir, entryName);
                        // createDirectory and Files.copy do not create parents and fail if a
                        // directory already exists. A directory's entry must therefore come before
                        // its contents in archive order, or extraction aborts.
                        Files.createDirectory(filePath);
                    }
                } else {
                    checkInsideDestination(filePath, destDir, entry.getName());
                    // The checksum is accumulated as the bytes are copied, so the file is read
                    // only once.
                    CheckedInputStream in = new CheckedInputStream(zipFile.getInputStream(entry), new CRC32());
                    Files.copy(in, filePath, StandardCopyOption.REPLACE_EXISTING);
                    // Checked after the full write. A corrupt file is left on disk until the
                    // temporary directory is closed.
                    if (entry.getCrc() != in.getChecksum().getValue()) {
                        throw new FatalError(entry.getName() + ": CRC error");
                    }
                }
            }
        } catch (IOException e) {
            throw new FatalError("Failed to extract " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reject zip entries that would be written outside the destination directory.
     */
    private static void checkInsideDestination(final Path filePath, final Path destDir, final String entryName) {
        // normalize collapses "..", so an entry like "../x" resolves outside destDir and fails.
        // startsWith compares whole name elements, not string prefixes.
        if (!filePath.normalize().startsWith(destDir.normalize())) {
            throw new FatalError(entryName + ": entry is outside the target directory");
        }
    }
}
