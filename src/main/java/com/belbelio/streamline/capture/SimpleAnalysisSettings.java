/*
 * Holds the analysis settings of one capture: resolution mode, three flags, session images, image
 * search paths and JIT dump paths. The constructor loads them from an XML file when one exists,
 * and save writes every field back to the same file. Values the file lacks keep their defaults:
 * the given resolution, image search off, and debug-info parsing and call-stack filtering on. The
 * getters hand out the live image list, search-path set and JIT-dump list, so edits made through
 * them are saved; the two list setters copy what they are given.
 */
package com.belbelio.streamline.capture;

import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.databrowser.ICapture;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.model.session.PathWithEnabledFlag;
import com.belbelio.streamline.model.session.SessionImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The analysis settings of a capture that has no session file of its own, kept in one XML file
 * of the capture. The file is read when it exists and written by {@link #save()}.
 */
public class SimpleAnalysisSettings implements IAnalysisInputSettings {
    /**
     * Element and attribute names shared by load and save; renaming one changes how existing files
     * are read back.
     */
    private static final String TAG_ROOT = "analysis-settings"; //$NON-NLS-1$
    private static final String TAG_IMAGE = "image"; //$NON-NLS-1$
    private static final String TAG_IMAGE_SEARCH_PATH = "image_search_path"; //$NON-NLS-1$
    private static final String TAG_JIT_DUMP = "jitdump"; //$NON-NLS-1$
    private static final String ATTR_RESOLUTION_MODE = "resolution_mode"; //$NON-NLS-1$
    private static final String ATTR_PARSE_DEBUG_INFO = "parse_debug_info"; //$NON-NLS-1$
    private static final String ATTR_FILTER_CALL_STACKS = "filter_call_stacks"; //$NON-NLS-1$
    private static final String ATTR_IMAGE_SEARCH_ENABLED = "image_search_enabled"; //$NON-NLS-1$

    private final @NonNull File mFile;
    private final @NonNull ICapture mCapture;
    private final boolean mJitDumpProfilingSupported;
    /**
     * Images in file order. getImages returns this list itself, so edits callers make to it are
     * written by save.
     */
    private final @NonNull List<@NonNull SessionImage> mImages = new ArrayList<>();
    /**
     * A LinkedHashSet drops duplicate paths but keeps insertion order, and save writes them in
     * that order. The setter replaces the set rather than changing it.
     */
    private @NonNull Set<@NonNull PathWithEnabledFlag> mImageSearchPaths = new LinkedHashSet<>();
    private @NonNull List<@NonNull PathWithEnabledFlag> mJitDumpFilePaths = new ArrayList<>();
    /**
     * Starts as defaultResolution and is replaced only by a file value that parses to a mode.
     */
    private @NonNull ResolutionMode mResolutionMode;
    private boolean mImageSearchEnabled = false;
    private boolean mParseDebugInfo = true;
    private boolean mFilterCallStacks = true;

    /**
     * @param file the settings file, read now if it exists
     * @param defaultResolution the resolution when the file gives none
     * @param capture the capture the settings belong to
     * @param jitDumpProfilingSupported whether the capture can use JIT dump files
     */
    public SimpleAnalysisSettings(final @NonNull File file, final @NonNull ResolutionMode defaultResolution,
            final @NonNull ICapture capture, final boolean jitDumpProfilingSupported) {
        mFile = file;
        mCapture = capture;
        mJitDumpProfilingSupported = jitDumpProfilingSupported;
        mResolutionMode = defaultResolution;
        // isFile is false both for a missing file and for a directory, and in both cases the
        // defaults stay.
        if (file.isFile()) {
            // The parser is closed either way. An IOException part way through keeps whatever was
            // read before it and the defaults for the rest.
            try (XMLParser in = XMLParser.create(file)) {
                load(in);
            } catch (final IOException e) {
                // An unreadable file leaves the defaults
            }
        }
    }

    private void load(final @NonNull XMLParser in) throws IOException {
        String tag;
        while ((tag = in.nextTag()) != null) {
            // Tags other than the root name are skipped.
            if (!TAG_ROOT.equals(tag)) {
                continue;
            }
            // When fromStringValue gives null, for an absent or unrecognised value, the current
            // mode is kept.
            final ResolutionMode mode = ResolutionMode.fromStringValue(in.getAttribute(ATTR_RESOLUTION_MODE));
            if (mode != null) {
                mResolutionMode = mode;
            }
            // Each flag passes its current value, the default from its declaration, as the second
            // argument.
            mParseDebugInfo = in.isAttributeSet(ATTR_PARSE_DEBUG_INFO, mParseDebugInfo);
            mFilterCallStacks = in.isAttributeSet(ATTR_FILTER_CALL_STACKS, mFilterCallStacks);
            mImageSearchEnabled = in.isAttributeSet(ATTR_IMAGE_SEARCH_ENABLED, mImageSearchEnabled);
            // The marker limits the inner loop to this root's children; child tags with other
            // names are ignored.
            final String marker = in.getMarker();
            while ((tag = in.nextTag(marker)) != null) {
                if (TAG_IMAGE.equals(tag)) {
                    // Each entry is built from the parser at its own tag and appended, so the file
                    // order is kept.
                    mImages.add(new SessionImage(in));
                } else if (TAG_IMAGE_SEARCH_PATH.equals(tag)) {
                    mImageSearchPaths.add(new PathWithEnabledFlag(in));
                } else if (TAG_JIT_DUMP.equals(tag)) {
                    mJitDumpFilePaths.add(new PathWithEnabledFlag(in));
                }
            }
        }
    }

    public @NonNull ICapture getCapture() {
        return mCapture;
    }

    @Override
    public @NonNull List<@NonNull SessionImage> getImages() {
        return mImages;
    }

    @Override
    public @NonNull File @Nullable [] getImageSearchPaths() {
        // Returns null, not an empty array, when searching is off. When it is on, only paths whose
        // isUsed is true are returned, in set order; for example, three paths with one unused give
        // a two-element array.
        if (!mImageSearchEnabled) {
            return null;
        }
        final List<@NonNull File> result = new ArrayList<>();
        for (final PathWithEnabledFlag path : mImageSearchPaths) {
            if (path.isUsed()) {
                result.add(path.getFile());
            }
        }
        return result.toArray(new @NonNull File[result.size()]);
    }

    @Override
    public boolean isImageSearchingSupported() {
        // Always true here, unlike JIT dump support, which the constructor decides.
        return true;
    }

    @Override
    public @NonNull Set<@NonNull PathWithEnabledFlag> getImageSearchPathsWithEnabledFlags() {
        return mImageSearchPaths;
    }

    @Override
    public void setImageSearchPathsWithEnabledFlags(final @NonNull Set<@NonNull PathWithEnabledFlag> paths) {
        // Copied, so later changes to the caller's set do not reach these settings and its order
        // is kept.
        mImageSearchPaths = new LinkedHashSet<>(paths);
    }

    @Override
    public @NonNull List<@NonNull PathWithEnabledFlag> getJitDumpFilePaths() {
        return mJitDumpFilePaths;
    }

    @Override
    public void setJitDumpFilePaths(final @NonNull List<@NonNull PathWithEnabledFlag> paths) {
        // Copied for the same reason as the search paths.
        mJitDumpFilePaths = new ArrayList<>(paths);
    }

    @Override
    public boolean isJitDumpProfilingSupported() {
        return mJitDumpProfilingSupported;
    }

    @Override
    public void setImageSearchEnabled(final boolean enabled) {
        mImageSearchEnabled = enabled;
    }

    @Override
    public boolean isParseDebugInfoEnabled() {
        return mParseDebugInfo;
    }

    @Override
    public void setParseDebugInfoEnabled(final boolean parseDebugInfo) {
        mParseDebugInfo = parseDebugInfo;
    }

    @Override
    public boolean isFilterCallStacksDataEnabled() {
        return mFilterCallStacks;
    }

    @Override
    public void setFilterCallStacksData(final boolean filterCallStacksData) {
        mFilterCallStacks = filterCallStacksData;
    }

    @Override
    public @NonNull ResolutionMode getResolutionMode() {
        return mResolutionMode;
    }

    @Override
    public void setResolutionMode(final @NonNull ResolutionMode mode) {
        mResolutionMode = mode;
    }

    /**
     * Writes the settings file, making its folder if needed.
     */
    @Override
    public void save() throws IOException {
        // A bare file name has no parent, so no folder is made.
        final File parent = mFile.getParentFile();
        // Fails only if the folder does not exist and mkdirs cannot make it.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent); //$NON-NLS-1$
        }
        // FileOutputStream replaces any existing content. The resources close in reverse order,
        // the generator before the stream.
        try (FileOutputStream stream = new FileOutputStream(mFile); XMLGenerator xml = new XMLGenerator(stream)) {
            xml.startDocument();
            xml.startTag(TAG_ROOT);
            // All attributes are written right after startTag and before any child element, since
            // they belong to the start tag.
            xml.addAttribute(ATTR_RESOLUTION_MODE, mResolutionMode.getStringValue());
            xml.addAttribute(ATTR_PARSE_DEBUG_INFO, mParseDebugInfo);
            xml.addAttribute(ATTR_FILTER_CALL_STACKS, mFilterCallStacks);
            xml.addAttribute(ATTR_IMAGE_SEARCH_ENABLED, mImageSearchEnabled);
            // Child elements are written as images, then search paths, then JIT dumps; load
            // matches them by tag name in any order.
            for (final SessionImage image : mImages) {
                image.save(xml);
            }
            for (final PathWithEnabledFlag path : mImageSearchPaths) {
                // The tag name given here decides which list load puts the path back into.
                path.save(xml, TAG_IMAGE_SEARCH_PATH);
            }
            for (final PathWithEnabledFlag path : mJitDumpFilePaths) {
                path.save(xml, TAG_JIT_DUMP);
            }
            xml.endTag();
            xml.endDocument();
        }
    }
}
