/*
 * Builds, from a report, one indexed list of image and source file metadata, plus hash lookups
 * into that list. The constructor loads ELF images first and then sources from three groups (ELF,
 * SPE jitdump and samples jitdump), because each ELF source is attached to the image already
 * registered under its image uid. A single counter, fileCount, hands out every file's index as the
 * file is appended to files, so an index is also a list position for getFile, getImage(int) and
 * getSource. Jitdump images and anonymous kernel or module images are created on first request and
 * join the same list. Each new file may replace the longest name kept for getLargestFileName.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.jni.apcdbgen.ImageFileProperties;
import com.belbelio.streamline.jni.apcdbgen.ImageInstanceUid;
import com.belbelio.streamline.jni.apcdbgen.SourceFileProperties;
import com.belbelio.streamline.report.model.IImagesAndSourcesLocator;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 *  ImagesAndSourcesV3 contains the metadata for image and source files
 *  loaded from a report.
 */
public class ImagesAndSourcesV3 implements IImagesAndSourcesLocator {
    /**
     * Pairs an image uid with a source uid so that sources with the same source uid under
     * different images get distinct map keys; record equality compares both parts.
     */
    private record SourceKey(long imageUid, long sourceUid) {}

    /**
     * Sentinel image with index -1; it is never added to files, so no index lookup in this class
     * returns it.
     */
    public static final @NonNull ImageFileV3 UNKNOWN_IMAGE_FILE = new ImageFileV3(
            -1,
            ImageInstanceUid.UNKNOWN_IMAGE.underlyingId(),
            "<anonymous>", 0,
            false,
            false
    );
    /**
     * Holds every image and source created here, in creation order; position i holds the file
     * whose index is i, since each creation takes fileCount++ and appends in the same step.
     */
    private final @NonNull List<@NonNull ISourceFile> files = new ArrayList<>();
    /**
     * Next index to hand out; every path that increments it also appends to files, so it equals
     * files.size().
     */
    private int fileCount = 0;
    /**
     * Longest name seen so far by character count; on a tie the first name is kept because the
     * test is strictly greater.
     */
    private @NonNull String largestFileName = "";
    /**
     * Jitdump images are created lazily by their getters, so these stay null until a jitdump
     * source or a caller needs one.
     */
    private @Nullable ImageFileV3 mSamplesJitdumpImage;
    private @Nullable ImageFileV3 mSpeJitdumpImage;

    // elfImages contains the ELF images indexed by imageUid
    private final @NonNull Map<@NonNull Long, @NonNull ImageFileV3> elfImages = new HashMap<>();
    /**
     * One anonymous image per kernel or module name, filled by getAnnonymousKernelOrModuleFile;
     * these images share the kernel uid and are not put in elfImages.
     */
    private final @NonNull HashMap<@NonNull String, @Nullable ImageFileV3> kernelOrModuleMap = new HashMap<>();

    // source Uid is only unique in the context of the image instance
    private final @NonNull Map<@NonNull SourceKey, @NonNull SourceFileV3> elfSources = new HashMap<>();
    /**
     * SPE and samples jitdump sources are kept in separate maps, so the same key can exist in
     * both.
     */
    private final @NonNull Map<@NonNull SourceKey, @NonNull SourceFileV3> speSources = new HashMap<>();
    private final @NonNull Map<@NonNull SourceKey, @NonNull SourceFileV3> samplesSources = new HashMap<>();

    /**
     * Distinct parent directories of all source paths, in HashSet iteration order rather than load
     * order.
     */
    private final @NonNull List<@NonNull String> sourceDirectories = new ArrayList<>();

    public ImagesAndSourcesV3(@NonNull IApcReport report, @NonNull PathSubstitutionsFile pathSubstitutionsFile) {
        loadElfImages(report);
        loadSources(report, pathSubstitutionsFile);
    }

    /**
     * The two flags passed to ImageFileV3 are opposite, so a jitdump image is marked either as SPE
     * or as samples, never both.
     */
    private @NonNull ImageFileV3 loadJitdumpImage(boolean isSpe) {
        ImageFileV3 image = new ImageFileV3(
                fileCount++,
                ImageInstanceUid.JITDUMP.underlyingId(),
                "<jitdump>",
                0,
                isSpe,
                isSpe == false
        );
        files.add(image);
        if (image.getName().length() > largestFileName.length()) {
            largestFileName = image.getName();
        }
        return image;
    }

    private void loadElfImages(@NonNull IApcReport report) {
        // Indices follow the report map's iteration order, starting at 0 because this runs first
        // in the constructor.
        for (Map.Entry<Long, ImageFileProperties> entry : report.getElfImageFiles().entrySet()) {
            Long imageUid = entry.getKey();
            ImageFileProperties imageFileProperties = entry.getValue();
            ImageFileV3 image = new ImageFileV3(
                    fileCount++,
                    imageUid,
                    imageFileProperties.path,
                    imageFileProperties.timePoint,
                    false,
                    false
            );
            files.add(image);
            elfImages.put(imageUid, image);
            if (image.getName().length() > largestFileName.length()) {
                largestFileName = image.getName();
            }
        }
    }

    private void loadSources(@NonNull IApcReport report, @NonNull PathSubstitutionsFile pathSubstitutionsFile) {
        var sourceDirectorySet = new HashSet<@NonNull String>();
        // This order fixes index ranges: ELF sources come first, then SPE and samples jitdump
        // sources, and each jitdump image takes the index just before the first source of its
        // group if nothing created it earlier.
        loadSources(report.getElfSourceFiles(), elfSources, sourceDirectorySet, pathSubstitutionsFile, false, false);
        loadSources(report.getSpeJitdumpSourceFiles(), speSources, sourceDirectorySet, pathSubstitutionsFile, true, false);
        loadSources(report.getSamplesJitdumpSourceFiles(), samplesSources, sourceDirectorySet, pathSubstitutionsFile, false, true);
        sourceDirectories.addAll(sourceDirectorySet);
    }

    private void loadSources(@NonNull SourceFileProperties @NonNull [] reportSources,
                             @NonNull Map<@NonNull SourceKey, @NonNull SourceFileV3> sources,
                             @NonNull HashSet<@NonNull String> sourceDirectorySet,
                             @NonNull PathSubstitutionsFile pathSubstitutionsFile,
                             boolean isSpeJitdump,
                             boolean isSamplesJitdump) {

        for (SourceFileProperties entry : reportSources) {
            @NonNull ImageFileV3 image;
            if (isSpeJitdump) {
                image = getSpeJitdumpImage();
            }
            else if (isSamplesJitdump) {
                image = getSamplesJitdumpImage();
            }
            else {
                // Relies on loadElfImages having run first, since an ELF source's image is looked
                // up by the uid the source names.
                image = NullChecking.neverNull(elfImages.get(entry.imageUid));
            }
            // The key uses the image uid carried by the report entry, also for the jitdump groups,
            // while the jitdump getters look up with the JITDUMP uid.
            var sourceUid = new SourceKey(entry.imageUid, entry.sourceFileUid);
            int sourceNo = fileCount++;
            // The source records its owning image's list index, not the image uid.
            var source = new SourceFileV3(
                    sourceNo,
                    entry.sourceFileUid,
                    image.getIndex(),
                    entry.path,
                    entry.timePoint,
                    false,
                    pathSubstitutionsFile
            );
            files.add(source);
            // A repeated key replaces the earlier map entry, but both sources stay in files and
            // keep their indices.
            sources.put(sourceUid, source);
            if (source.getName().length() > largestFileName.length()) {
                largestFileName = source.getName();
            }

            // The directory comes from the full path computed by the source, which was given the
            // substitutions file; a source with no parent directory adds nothing.
            String parentDir = FilePath.getParent(source.computeFullPath());
            if (parentDir != null && !parentDir.isEmpty()) {
                sourceDirectorySet.add(parentDir);
            }
        }
    }

    public @Nullable ImageFileV3 getImage(long imageUid) {
        // The jitdump uid gives null here instead of a map lookup; jitdump images are reached
        // through getSpeJitdumpImage and getSamplesJitdumpImage.
        if (imageUid == ImageInstanceUid.JITDUMP.underlyingId()) {
            return null;
        }
        else {
            return elfImages.get(imageUid);
        }
    }

    public @NonNull ImageFileV3 getSpeJitdumpImage() {
        if (mSpeJitdumpImage == null) {
            mSpeJitdumpImage = loadJitdumpImage(true);
        }
        return NullChecking.neverNull(mSpeJitdumpImage);
    }

    public @NonNull ImageFileV3 getSamplesJitdumpImage() {
        if (mSamplesJitdumpImage == null) {
            mSamplesJitdumpImage = loadJitdumpImage(false);
        }
        return NullChecking.neverNull(mSamplesJitdumpImage);
    }

    public @Nullable ISourceFile getElfSource(long imageUid, long sourceUid) {
        return elfSources.get(new SourceKey(imageUid, sourceUid));
    }

    public @Nullable ISourceFile getSpeJitdumpSource(long sourceUid) {
        return speSources.get(new SourceKey(ImageInstanceUid.JITDUMP.underlyingId(), sourceUid));
    }

    public @Nullable ISourceFile getSamplesJitdumpSource(long sourceUid) {
        return samplesSources.get(new SourceKey(ImageInstanceUid.JITDUMP.underlyingId(), sourceUid));
    }

    /**
     * Returns the live map, not a copy, so a caller's changes affect later getImage(long) lookups.
     */
    public @NonNull Map<@NonNull Long, @NonNull ImageFileV3> getElfImages() {
        return elfImages;
    }

    public @NonNull String getSourceDirectory(int dirIndex) {
        throw new RuntimeException();
    }

    @Override
    public @NonNull List<@NonNull ISourceFile> getFiles() {
        return Collections.unmodifiableList(files);
    }

    /**
     * Returns null for an index outside 0 to size-1, including the -1 of UNKNOWN_IMAGE_FILE.
     */
    public ISourceFile getFile(int index) {
        if (index >= 0 && index < files.size()) {
            return files.get(index);
        }
        return null;
    }

    /**
     * Overloads getImage(long): an int argument is taken as a list index and a long as an image
     * uid; returns null when the file at that index is a source.
     */
    @Nullable
    public ImageFileV3 getImage(int index) {
        var file = getFile(index);
        if (file instanceof ImageFileV3 image) {
            return image;
        }
        return null;
    }

    @Nullable
    public SourceFileV3 getSource(int index) {
        var file = getFile(index);
        if (file instanceof SourceFileV3 source) {
            return source;
        }
        return null;
    }

    @Override
    public String getLargestFileName() {
        return largestFileName;
    }

    @Override
    public @NonNull List<@NonNull String> getUnadjustedSourceDirectories() {
        return Collections.unmodifiableList(sourceDirectories);
    }

    /**
     * An out-of-range index gives an empty string instead of throwing.
     */
    public @NonNull String getUnadjustedSourceDirectory(int dirIndex) {
        var list = getUnadjustedSourceDirectories();
        if (dirIndex >= 0 && dirIndex < list.size()) {
            return list.get(dirIndex);
        }
        return "";
    }

    /**
     * Creates at most one image per name and caches it, so repeated calls return the same object
     * with the same index; for example, a first call with name x makes an image named <x> at the
     * next free index.
     */
    public @NonNull ImageFileV3 getAnnonymousKernelOrModuleFile(@NonNull String kernelOrModule) {
        var kernelImage = kernelOrModuleMap.computeIfAbsent(kernelOrModule, name -> {
            ImageFileV3 image =
                    new ImageFileV3(
                            fileCount++,
                            ImageInstanceUid.KERNEL.underlyingId(),
                            "<" + name + ">",
                            0,
                            false,
                            false
                    );

            files.add(image);
            if (image.getName().length() > largestFileName.length()) {
                largestFileName = image.getName();
            }
            return image;
        });
        assert kernelImage != null;
        return kernelImage;
    }
}
