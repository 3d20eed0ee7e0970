/*
 * Represents an image file on disk as a binary source file, identified by index, UID, path,
 * timestamp and two JIT dump flags. Equality, ordering and hashing all use computeFullPath, which
 * depends on whether the file exists when called. Most collection and extraction methods do
 * nothing; extractBasicSourceReferences is the one that adds the image itself.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.report.model.IBasicSourceReference;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.ISourceLineReference;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Base class for image data. Carries the path name of the image.
 */
public class ImageFileV3 implements ISourceFile {
    /**
     * One index serves both getImageIndex and getIndex.
     */
    private final int index;
    private final long uid;
    private final @NonNull File image;
    private final long timestamp;
    private final boolean isJitdumpSpe;
    private final boolean isJitdumpSamples;

    public ImageFileV3(int index, long uid, @NonNull String imagePath, long timestamp, boolean isJitdumpSpe,
            boolean isJitdumpSamples) {
        this.index = index;
        this.uid = uid;
        // The file need not exist; existence is checked only when paths are computed.
        this.image = new File(imagePath);
        this.timestamp = timestamp;
        this.isJitdumpSamples = isJitdumpSamples;
        this.isJitdumpSpe = isJitdumpSpe;
    }

    public boolean isJitdumpSpe() {
        return isJitdumpSpe;
    }

    public boolean isJitdumpSamples() {
        return isJitdumpSamples;
    }

    public long getUid() {
        return uid;
    }

    /**
     * Functions added here are discarded.
     */
    @Override
    public void add(IFunction element) {
    }

    @Override
    public int compareTo(ISourceFile o) {
        // Compares computed full paths, so two missing images with the same file name in different
        // directories compare as 0.
        return computeFullPath().compareTo(o.computeFullPath());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof ImageFileV3) {
            // Equality follows compareTo, matching hashCode, which hashes the same computed path.
            if (compareTo((ImageFileV3) obj) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean exists() {
        return image.exists();
    }

    public void extractCallChainLinks(Collection<ICallPath> callPaths) {
        // not used
    }

    public void extractDisassemblyLines(BitSet symbolRanges) {
        // not used
    }

    public void extractFunctions(Collection<IFunction> functions) {
        // not used
    }

    public void extractSourceFiles(Collection<ISourceFile> sources) {
        // not used
    }

    /**
     * The raw cast lets this image be added to a collection typed as basic source references.
     */
    public void extractBasicSourceReferences(Collection<IBasicSourceReference> sources) {
        ((Collection) sources).add(this);
    }

    public void extractSourceLineReferences(Collection<ISourceLineReference> sources) {
        // not used
    }

    @Override
    public @NonNull String computeFullPath() {
        // An existing file gives its canonical path, or its path as given if canonicalization
        // fails; a missing file gives only its name, e.g. a missing /tmp/x/libfoo.so gives
        // libfoo.so.
        if (image.exists()) {
            try {
                return image.getCanonicalPath();
            } catch (IOException ex) {
                return image.getPath();
            }
        }

        return getName();
    }

    /**
     * Absolute but not canonical, and it does not depend on whether the file exists.
     */
    public @NonNull String getUnadjustedFullPath() {
        return image.getAbsolutePath();
    }

    public int getDirIndex() {
        return -1; // not used
    }

    /**
     * Returns a fresh empty list on each call.
     */
    @Override
    public ArrayList<IFunction> getFunctions() {
        // not used
        return new ArrayList<>();
    }

    @Override
    public int getImageIndex() {
        return index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public @NonNull String getName() {
        return image.getName();
    }

    @Override
    public ImageFileV3 getSourceFile() {
        return this;
    }

    @Override
    public long getTimeStamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        // Recomputed on each call, so the hash changes if the file appears or disappears.
        return computeFullPath().hashCode();
    }

    @Override
    public boolean isBinary() {
        // Images are always reported as binary.
        return true;
    }

    public void setTimeStamp(long timeStamp) {
        // not used
    }

    @Override
    public String toString() {
        return getName();
    }

    public void extractUniqueThreadIds(Collection<IUniqueThreadID> threadIds) {
        // not used
    }
}
