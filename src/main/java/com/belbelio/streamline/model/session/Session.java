/*
 * Holds the settings for a capture or a session import and converts them to and from a `session`
 * XML element. The file and string constructors parse through `loadDocument`, which finds the
 * first `session` element and passes it to `load`. `load` overwrites scalar fields and appends
 * child elements to the lists. The `save` overloads go the other way: file to stream to
 * `XMLGenerator`. `toString` renders the same XML into memory. `mFile` is the file a session was
 * loaded from; `save()` writes back to it. `copyFrom` gives a copy its own image objects, but it
 * shares the other referenced objects.
 */
package com.belbelio.streamline.model.session;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.ui.part.lpv.SshTargetLauncher;
import com.belbelio.streamline.utility.target.ICredentials;
import com.belbelio.eclipse.toolkit.utility.text.VariableResolver;
import com.belbelio.utils.NullChecking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Set of parameters to start a capture or launch a session import job.
 */
public class Session implements IAnalysisInputSettings, ICaptureInputSettings {
    /**
     * The ATTR_ constants are XML attribute names; `save(XMLGenerator)` writes them and `load`
     * reads them. Renaming one means existing session files lose that setting on load.
     */
    private static final @NonNull String ATTR_ADB_PATH = "adb_path";

    public static final @NonNull String ATTR_BUFFER_MODE = "buffer_mode";

    public static final @NonNull String ATTR_CALL_STACK_UNWINDING = "call_stack_unwinding";

    private static final @NonNull String ATTR_CAPTURE_COMMAND = "capture_command";

    private static final @NonNull String ATTR_CAPTURE_LOG_FILE = "capture_log";

    private static final @NonNull String ATTR_CAPTURE_USER = "capture_user";

    private static final @NonNull String ATTR_CAPTURE_WORKING_DIR = "capture_working_dir";

    private static final @NonNull String ATTR_DURATION = "duration";

    public static final @NonNull String ATTR_EXCLUDE_KERNEL_EVENTS = "exclude_kernel_events";

    public static final @NonNull String ATTR_FILTER_CALL_STACKS_DATA = "filter_call_stacks";

    private static final @NonNull String ATTR_GENERATE_SPE_SAMPLE_LOG = "generate_spe_log";

    private static final @NonNull String ATTR_GPU_TL_LAYER_DRIVER = "gpu_timeline";

    private static final @NonNull String ATTR_HIGH_RESOLUTION = "high_resolution";

    private static final @NonNull String ATTR_IMAGE_SEARCH_ENABLED = "image_search_enabled";

    private static final @NonNull String ATTR_KEEP_OPTION = "keep";

    public static final @NonNull String ATTR_LIVE_RATE = "live_rate";

    public static final @NonNull String ATTR_PARSE_DEBUG_INFO = "parse_debug_info";

    public static final @NonNull String ATTR_RESOLUTION_MODE = "resolution_mode";

    public static final @NonNull String ATTR_SAMPLE_RATE = "sample_rate";

    private static final @NonNull String ATTR_STOP_GATOR = "stop_gator";

    private static final @NonNull String ATTR_USE_EFFICIENT_FTRACE = "use_efficient_ftrace";

    public static final @NonNull String ATTR_TARGET_ADDRESS = "target_address";

    public static final @NonNull String ATTR_VERSION = "version";

    /**
     * Every saved session gets this version. `load` accepts only versions from MINIMUM_VERSION to
     * this value, 1 to 2. Version 2 stores `resolution_mode` instead of the boolean
     * `high_resolution`.
     */
    public static final int CURRENT_VERSION = 2;

    public static final boolean DEFAULT_CALL_STACK_UNWINDING = true;

    /**
     * Used as the default for the string settings. `sanitize` also returns it for null or blank
     * input.
     */
    public static final @NonNull String EMPTY = "";

    public static final @NonNull String DEFAULT_CAPTURE_COMMAND = EMPTY;

    public static final @NonNull String DEFAULT_CAPTURE_USER = EMPTY;

    public static final @NonNull String DEFAULT_CAPTURE_WORKING_DIR = EMPTY;

    public static final boolean DEFAULT_STOP_GATOR = false;

    public static final @NonNull String DEFAULT_TARGET_ADDRESS = "";

    /**
     * Computed once, at class initialization. `load` compares a legacy port against it to decide
     * whether the port is appended to the host.
     */
    public static final int DEFAULT_GATOR_PORT = SshTargetLauncher.getDefaultGatorPort();

    public static final @NonNull String TAG_SESSION = "session";

    /**
     * The two legacy attributes are read only when `target_address` is absent; `save` never writes
     * them.
     */
    private static final @NonNull String LEGACY_ATTR_TARGET_HOST = "target_host";

    private static final @NonNull String LEGACY_ATTR_TARGET_PORT = "target_port";

    /**
     * A missing `version` attribute reads as 0, which is below this minimum, so such a file is
     * rejected.
     */
    private static final int MINIMUM_VERSION = 1;

    private static final @NonNull String TAG_JIT_DUMP = "jitdump";

    private static final @NonNull String TAG_IMAGE_SEARCH_PATH = "image_search_path";

    /**
     * `save` writes the same "yes" for both ENABLE and FORCE, so the saved XML does not tell those
     * two apart.
     */
    private static final String GPU_TIMELINE_XML_AUTO = "auto";

    private static final String GPU_TIMELINE_XML_NO = "no";

    private static final String GPU_TIMELINE_XML_YES = "yes";

    // UI defaults
    private static final boolean DEFAULT_KEEP_OPTION = true;

    /**
     * `load` also uses this value when `capture_log` is absent, so old files read as capture-log
     * enabled.
     */
    private static final boolean DEFAULT_CAPTURE_LOG_FILE = true;

    private static final @NonNull String DEFAULT_ADB_PATH = EMPTY;

    private static final boolean DEFAULT_HIGH_RESOLUTION = false;

    /**
     * Used by `load` when the `duration` attribute is absent.
     */
    private static final int DEFAULT_DURATION = 0;

    private static final boolean DEFAULT_USE_EFFICIENT_FTRACE = false;

    private static final boolean DEFAULT_GENERATE_SPE_SAMPLE_LOG = false;

    /**
     * Retrieves the default ADB path. If ADB is on the path, then the full path to ADB is used, otherwise the default
     * value is {@link #EMPTY}.
     *
     * @return the default ADB path.
     */
    public static String getDefaultAdbPath() {
        // Searches the executable path for `adb`; the null check treats null as not found.
        final File adb = CommonFileUtils.findExecutableOnPath("adb");
        // If ADB is not on the path, leave adb path unpopulated
        return (adb == null) ? EMPTY : adb.getAbsolutePath();
    }

    /**
     * Sanitizes a path: replaces variables by their values, remove leading and trailing spaces, make the path absolute,
     * etc. Does not check for existence.
     *
     * @param path The path.
     * @param resolveVariables {@code true} to replace variables by their values.
     * @return sanitized path.
     */
    public static String sanitizePath(final String path, final boolean resolveVariables) {
        // The string is trimmed and, optionally, variable-resolved first. Only then is it made a
        // full path, with no base directory, and converted to platform separators.
        final String resolved = sanitize(path, resolveVariables);
        return FilePath.getPathForPlatform(FilePath.getFullPath(null, resolved));
    }

    /**
     * Sanitizes a string: replaces variables by their values, remove leading and trailing spaces, etc. Does not check
     * for existence.
     *
     * @param str The string.
     * @param resolveVariables {@code true} to replace variables by their values.
     * @return sanitized path.
     */
    private static String sanitize(final String str, final boolean resolveVariables) {
        // A null input gives EMPTY rather than an exception.
        if (str == null) {
            return EMPTY;
        }
        String trimmed = str.trim();
        // Whitespace-only input returns EMPTY before variable resolution, so a blank string is
        // never passed to the resolver.
        if (trimmed.length() == 0) {
            return EMPTY;
        }
        // Resolution runs after trimming, so whitespace in a variable's value is kept. For
        // example, "  ${x}  " becomes "${x}" and then x's value.
        if (resolveVariables) {
            trimmed = VariableResolver.resolve(trimmed);
        }
        return trimmed;
    }

    /**
     * Starts as EMPTY, not `getDefaultAdbPath()`, so creating a session never searches the path
     * for adb.
     */
    private String mAdbPath = DEFAULT_ADB_PATH;

    /**
     * `neverNull` asserts the enum default to the non-null annotation checker.
     */
    private @NonNull BufferMode mBufferMode = NullChecking.neverNull(BufferMode.DEFAULT);

    private boolean mCallStackUnwinding = DEFAULT_CALL_STACK_UNWINDING;

    private String mCaptureCommand = DEFAULT_CAPTURE_COMMAND;

    private boolean mCaptureLogFile = DEFAULT_CAPTURE_LOG_FILE;

    private String mCaptureUser = DEFAULT_CAPTURE_USER;

    private String mCaptureWorkingDir = DEFAULT_CAPTURE_WORKING_DIR;

    /**
     * Neither `save` nor `load` handles the credentials; they exist only in memory and pass
     * between sessions through `copyFrom`.
     */
    private ICredentials mCredentials;

    /**
     * Stored inverted in the XML, as the `keep` attribute.
     */
    private boolean mDiscard = false;

    private int mDurationLimit = DEFAULT_DURATION;
    
    private boolean mEfficientFtrace = DEFAULT_USE_EFFICIENT_FTRACE;
    
    /**
     * AUTO is written as no attribute at all; `load` maps a missing attribute back to AUTO.
     */
    private @NonNull ExcludeKernel mExcludeKernelEvents = ExcludeKernel.AUTO;

    /**
     * These `true` defaults match the fallback values `load` uses when the attributes are absent.
     */
    private boolean mFilterCallStacksData = true;

    private @NonNull GpuTimelineLayerDriver mGpuTimelineLayerDriver = NullChecking.neverNull(GpuTimelineLayerDriver.DEFAULT);

    private boolean mParseDebugInfo = true;

    private @NonNull ResolutionMode mResolutionMode = ResolutionMode.NORMAL;

    private @NonNull SampleRate mSampleRate = NullChecking.neverNull(SampleRate.DEFAULT);

    private boolean mStopGator = DEFAULT_STOP_GATOR;

    /**
     * `copyFrom` assigns this reference directly, so a copy shares the same TargetAddressString
     * object.
     */
    private @NonNull TargetAddressString mTargetAddress = new TargetAddressString();

    /**
     * `load` appends to this list without clearing it; `copyFrom` clears it and copies each image.
     */
    private @NonNull List<@NonNull SessionImage> mImages = new ArrayList<>();

    private boolean generateSpeSampleLog = DEFAULT_GENERATE_SPE_SAMPLE_LOG;

    /**
     * The regex and the libraries flag are not persisted by `save` or `load`. The regex is null
     * until set.
     */
    private String mRetrieveImageRegex;

    private boolean mRetrieveLibraries;

    /**
     * `getImageSearchPaths` returns null while this is false, even when paths are stored.
     */
    private boolean imageSearchEnabled = false;

    /**
     * The list object is never replaced; `setJitDumpFilePaths` and `copyFrom` replace only its
     * contents. The getter's read-only view therefore keeps reflecting later changes.
     */
    private final @NonNull List<@NonNull PathWithEnabledFlag> mJitDumpFilePaths = new ArrayList<>();

    /**
     * A TreeSet orders elements by their natural ordering and drops entries that compare equal, so
     * duplicate paths collapse. The setter installs a new TreeSet copy and does not keep the
     * caller's set.
     */
    private @NonNull Set<@NonNull PathWithEnabledFlag> imageSearchPaths = new TreeSet<>();

    // the File object where this Session was loaded. Or null if no file was specified. This is used only for saving
    // config so it always saves to its last loaded file until change
    private @Nullable File mFile;

    /**
     * Creates an empty session.
     */
    public Session() {
    }

    /**
     * Creates a new session from XML.
     *
     * @param file The path of the session file to load.
     * @param allowFileNotFound {@code true} to allow {@code file} to be an non-existing file; {@code false} to treat a
     * non-existing file as an error.
     * @throws IOException if an error occurs in reading or parsing.
     */
    public Session(final @NonNull File file, final boolean allowFileNotFound) throws IOException {
        // `mFile` is assigned before parsing. When a missing file is allowed, the session keeps
        // its defaults but `save()` still writes to that file.
        try {
            mFile = file;
            // try-with-resources closes the parser whether loading succeeds or throws.
            try (final @NonNull XMLParser in = XMLParser.create(file)) {
                loadDocument(in);
            }
        } catch (FileNotFoundException ex) {
            // Only FileNotFoundException can be tolerated; any other IOException from parsing
            // always propagates.
            if (!allowFileNotFound) {
                throw ex;
            }
        }
    }

    /**
     * Creates a new session that is a copy of {@code other}.
     *
     * @param other The source object.
     */
    public Session(final Session other) {
        // Fields first take their declared defaults, then `copyFrom` overwrites every setting it
        // copies.
        copyFrom(other);
    }

    /**
     * Creates a session from XML.
     * 
     * @param xml The session XML.
     * @throws IOException if an error occurs in reading or parsing.
     */
    public Session(final String xml) throws IOException {
        // A null string leaves a default session. With no `mFile`, `save()` then does nothing.
        if (xml != null) {
            // The XML text is encoded as UTF-8 bytes so the parser can read it as a stream.
            try (final XMLParser in = new XMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
                loadDocument(in);
            }
        }
    }

    /**
     * Copies all settings from {@code other} to this session.
     *
     * @param other The source object.
     */
    public void copyFrom(final Session other) {
        // Scalar, enum and object fields are assigned directly, so the TargetAddressString and
        // credentials objects are shared with `other`.
        mCallStackUnwinding = other.mCallStackUnwinding;
        mParseDebugInfo = other.mParseDebugInfo;
        mFilterCallStacksData = other.mFilterCallStacksData;
        mResolutionMode = other.mResolutionMode;
        mBufferMode = other.mBufferMode;
        mSampleRate = other.mSampleRate;
        mTargetAddress = other.mTargetAddress;
        mDurationLimit = other.mDurationLimit;
        mDiscard = other.mDiscard;
        mAdbPath = other.mAdbPath;
        mCaptureWorkingDir = other.mCaptureWorkingDir;
        mCaptureCommand = other.mCaptureCommand;
        mStopGator = other.mStopGator;
        mCaptureUser = other.mCaptureUser;
        mRetrieveImageRegex = other.mRetrieveImageRegex;
        mRetrieveLibraries = other.mRetrieveLibraries;
        mCredentials = other.mCredentials;
        mEfficientFtrace = other.mEfficientFtrace;
        mExcludeKernelEvents = other.mExcludeKernelEvents;
        // Each image is rebuilt through the SessionImage copy constructor, so editing this
        // session's image objects leaves `other`'s untouched.
        mImages.clear();
        for (final @NonNull SessionImage image : other.mImages) {
            mImages.add(new SessionImage(image));
        }
        imageSearchEnabled = other.imageSearchEnabled;
        // `clear` plus `addAll` keeps this session's own collection objects but shares the
        // PathWithEnabledFlag elements with `other`.
        imageSearchPaths.clear();
        imageSearchPaths.addAll(other.imageSearchPaths);
        mJitDumpFilePaths.clear();
        mJitDumpFilePaths.addAll(other.mJitDumpFilePaths);
        // Copying `mFile` makes `save()` on the copy write to the same file as the source.
        mFile = other.mFile;
        generateSpeSampleLog = other.generateSpeSampleLog;
        mCaptureLogFile = other.mCaptureLogFile;
        mGpuTimelineLayerDriver = other.mGpuTimelineLayerDriver;
    }

    @Override
    public @NonNull BufferMode getBufferMode() {
        return mBufferMode;
    }

    @Override
    public String getCaptureCommand() {
        return mCaptureCommand;
    }

    @Override
    public String getCaptureUser() {
        return mCaptureUser;
    }

    @Override
    public String getCaptureWorkingDir() {
        return mCaptureWorkingDir;
    }

    @Override
    public ICredentials getCommandlineCredentials() {
        return mCredentials;
    }

    @Override
    public int getDurationLimitInSecs() {
        return mDurationLimit;
    }

    @Override
    public @NonNull ExcludeKernel getExcludeKernelEvents() {
        return mExcludeKernelEvents;
    }

    @Override
    public @NonNull GpuTimelineLayerDriver getGpuTimelineLayerDriver() {
        return mGpuTimelineLayerDriver;
    }

    @Override
    public @NonNull List<@NonNull SessionImage> getImages() {
        // Returns the live list; changes made through it are what `save` writes.
        return mImages;
    }

    @Override
    public @NonNull File @Nullable [] getImageSearchPaths() {
        // Null means searching is disabled, which differs from an empty array. When enabled,
        // entries whose `isUsed()` is false are dropped. With {a used, b unused} the result is
        // [a's file]; with none used it is an empty array.
        return imageSearchEnabled
            ? imageSearchPaths.stream().map(e -> e.isUsed() ? e.getFile() : null).filter(f -> f != null).toArray(File[]::new)
            : null;
    }

    @Override
    public @NonNull Set<@NonNull PathWithEnabledFlag> getImageSearchPathsWithEnabledFlags() {
        // The live set is returned, so additions through it are saved and are seen by
        // `getImageSearchPaths`.
        return imageSearchPaths;
    }

    @Override
    public @NonNull List<@NonNull PathWithEnabledFlag> getJitDumpFilePaths() {
        // Callers cannot modify the list through this view; replacements go through
        // `setJitDumpFilePaths`.
        return Collections.unmodifiableList(mJitDumpFilePaths);
    }

    @Override
    public @NonNull ResolutionMode getResolutionMode() {
        return mResolutionMode;
    }

    @Override
    public String getRetrieveImageRegex() {
        return mRetrieveImageRegex;
    }

    @Override
    public @NonNull SampleRate getSampleRate() {
        return mSampleRate;
    }

    @Override
    public @NonNull TargetAddressString getTargetAddress() {
        return mTargetAddress;
    }

    @Override
    public boolean isCallStackUnwindingEnabled() {
        return mCallStackUnwinding;
    }

    public boolean isCaptureLogFileEnabled() {
        return mCaptureLogFile;
    }

    @Override
    public boolean isDiscardEnabled() {
        return mDiscard;
    }

    @Override
    public boolean isEfficientFtraceEnabled() {
        return mEfficientFtrace;
    }

    @Override
    public boolean isFilterCallStacksDataEnabled() {
        return mFilterCallStacksData;
    }

    @Override
    public boolean isGenerateSpeSampleLogEnabled() { return generateSpeSampleLog; }

    @Override
    public boolean isImageSearchingSupported() {
        return true;
    }

    @Override
    public boolean isJitDumpProfilingSupported() {
        return true;
    }

    @Override
    public boolean isParseDebugInfoEnabled() {
        return mParseDebugInfo;
    }

    @Override
    public boolean isRetrieveLibraries() {
        return mRetrieveLibraries;
    }

    @Override
    public boolean isStopGator() {
        return mStopGator;
    }

    /**
     * Saves this session to its last loaded file, if any.
     * 
     * @throws IOException if an error occurs in writing.
     */
    @Override
    public void save() throws IOException {
        // Does nothing for sessions created without a file, such as those from the no-argument or
        // XML-string constructors.
        if (mFile != null) {
            save(mFile);
        }
    }

    /**
     * Saves this session to a specified location.
     *
     * @param file The output file.
     * @throws IOException if an error occurs in writing.
     */
    public void save(final @NonNull File file) throws IOException {
        // The stream is closed after writing, even when `save(OutputStream)` throws.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            save(stream);
        }
    }

    /**
     * Writes an XML representation of this object to the specified XML generator.
     *
     * @param xml The XML generator.
     * @throws IOException if an error occurs in writing to the XML generator.
     */
    public void save(final XMLGenerator xml) throws IOException {
        // All attributes are written first, then the child elements for images, image search paths
        // and JIT dump paths, in that order.
        xml.startTag(TAG_SESSION);
        xml.addAttribute(ATTR_CALL_STACK_UNWINDING, mCallStackUnwinding);
        xml.addAttribute(ATTR_FILTER_CALL_STACKS_DATA, mFilterCallStacksData);
        xml.addAttribute(ATTR_PARSE_DEBUG_INFO, mParseDebugInfo);
        xml.addAttribute(ATTR_IMAGE_SEARCH_ENABLED, imageSearchEnabled);
        
        // A three-way value maps onto an optional boolean: YES→true, NO→false, AUTO→omitted.
        // `load` reverses this using `hasAttribute`.
        switch (mExcludeKernelEvents) {
            case YES:
                xml.addAttribute(ATTR_EXCLUDE_KERNEL_EVENTS, true);
                break;
            case NO:
                xml.addAttribute(ATTR_EXCLUDE_KERNEL_EVENTS, false);
                break;
            case AUTO:
            default:
                break;
        }

        // The current version is always written, so a version 1 file loaded and saved again
        // becomes version 2, with `resolution_mode` in place of `high_resolution`.
        xml.addAttribute(ATTR_VERSION, CURRENT_VERSION);
        xml.addAttribute(ATTR_RESOLUTION_MODE, mResolutionMode.getStringValue());
        // Enum names are lowercased here; `load` passes these strings back to `BufferMode.get` and
        // `SampleRate.get`.
        xml.addAttribute(ATTR_BUFFER_MODE, mBufferMode.name().toLowerCase());
        xml.addAttribute(ATTR_SAMPLE_RATE, mSampleRate.name().toLowerCase());
        xml.addAttribute(ATTR_DURATION, mDurationLimit);
        // `keep` is written as the inverse of `mDiscard`, with `true` passed as its default.
        xml.addAttributeNot(ATTR_KEEP_OPTION, !mDiscard, true);
        xml.addAttributeNotEmpty(ATTR_ADB_PATH, mAdbPath);

        // Only the combined address is written. A legacy host/port file that is loaded and saved
        // again ends up with `target_address` instead.
        xml.addAttribute(ATTR_TARGET_ADDRESS, mTargetAddress.toString());
        // streaming mode always writes a fixed live rate
        if (mBufferMode == BufferMode.STREAMING) {
            // `load` never reads `live_rate`; it is only written, and only in streaming mode.
            xml.addAttribute(ATTR_LIVE_RATE, 100);
        }
        xml.addAttributeNotEmpty(ATTR_CAPTURE_WORKING_DIR, mCaptureWorkingDir);
        xml.addAttributeNotEmpty(ATTR_CAPTURE_COMMAND, mCaptureCommand);
        xml.addAttribute(ATTR_STOP_GATOR, mStopGator);
        xml.addAttributeNotEmpty(ATTR_CAPTURE_USER, mCaptureUser);
        xml.addAttributeNot(ATTR_USE_EFFICIENT_FTRACE, mEfficientFtrace, DEFAULT_USE_EFFICIENT_FTRACE);
        xml.addAttributeNot(ATTR_GENERATE_SPE_SAMPLE_LOG, generateSpeSampleLog, DEFAULT_GENERATE_SPE_SAMPLE_LOG);
        xml.addAttribute(ATTR_CAPTURE_LOG_FILE, mCaptureLogFile);
        final String value;
        switch (mGpuTimelineLayerDriver) {
            case AUTO:
                value = GPU_TIMELINE_XML_AUTO;
                break;
            case ENABLE:
            case FORCE:
                value = GPU_TIMELINE_XML_YES;
                break;
            case DISABLE:
            default:
                value = GPU_TIMELINE_XML_NO;
                break;
        }
        xml.addAttribute(ATTR_GPU_TL_LAYER_DRIVER, value);

        for (final SessionImage image : mImages) {
            image.save(xml);
        }

        for (final @NonNull PathWithEnabledFlag path : imageSearchPaths) {
            path.save(xml, TAG_IMAGE_SEARCH_PATH);
        }

        // `load` dispatches child elements by tag name, so their order here only affects the file
        // layout, not how they are read back.
        for (final @NonNull PathWithEnabledFlag jitDumpFilePath : mJitDumpFilePaths) {
            jitDumpFilePath.save(xml, TAG_JIT_DUMP);
        }

        // Closes the `session` element opened by `startTag` above.
        xml.endTag();
    }

    @Override
    public void setBufferMode(final BufferMode bufferMode) {
        mBufferMode = bufferMode;
    }

    @Override
    public void setCallStackUnwindingEnabled(final boolean callStackUnwinding) {
        mCallStackUnwinding = callStackUnwinding;
    }

    @Override
    public void setCaptureCommand(final String captureCommand) {
        mCaptureCommand = captureCommand;
    }

    public void setCaptureLogFile(final boolean captureLogFile) {
        mCaptureLogFile = captureLogFile;
    }

    @Override
    public void setCaptureUser(final String captureUser) {
        mCaptureUser = captureUser;
    }

    @Override
    public void setCaptureWorkingDir(final String captureWorkingDir) {
        mCaptureWorkingDir = captureWorkingDir;
    }

    @Override
    public void setCommandlineCredentials(final ICredentials credentials) {
        mCredentials = credentials;
    }

    @Override
    public void setDiscard(final boolean discard) {
        mDiscard = discard;
    }

    @Override
    public void setDurationLimit(final int durationInSecs) {
        mDurationLimit = durationInSecs;
    }

    @Override
    public void setEfficientFtrace(final boolean efficientFtrace) {
        mEfficientFtrace = efficientFtrace;
    }

    @Override
    public void setExcludeKernelEvents(final @NonNull ExcludeKernel exclude) {
        mExcludeKernelEvents = exclude;
    }

    @Override
    public void setFilterCallStacksData(final boolean filterCallStacksData) {
        mFilterCallStacksData = filterCallStacksData;
    }

    @Override
    public void setGpuTimelineLayerDriver(final GpuTimelineLayerDriver layerDriver) {
        mGpuTimelineLayerDriver = layerDriver;
    }

    @Override
    public void setImageSearchEnabled(final boolean enabled) {
        imageSearchEnabled = enabled;
    }

    @Override
    public void setImageSearchPathsWithEnabledFlags(final @NonNull Set<@NonNull PathWithEnabledFlag> pathsWithEnabledFlag) {
        imageSearchPaths = new TreeSet<>(pathsWithEnabledFlag);
    }

    @Override
    public void setJitDumpFilePaths(final @NonNull List<@NonNull PathWithEnabledFlag> pathsWithEnabledFlag) {
        mJitDumpFilePaths.clear();
        mJitDumpFilePaths.addAll(pathsWithEnabledFlag);
    }

    @Override
    public void setParseDebugInfoEnabled(final boolean parseDebugInfo) {
        mParseDebugInfo = parseDebugInfo;
    }

    @Override
    public void setResolutionMode(final @NonNull ResolutionMode mode) {
        mResolutionMode = mode;
    }

    @Override
    public void setRetrieveImageRegex(final String retrieveImageRegex) {
        mRetrieveImageRegex = retrieveImageRegex;
    }

    @Override
    public void setRetrieveLibraries(final boolean retrieveLibraries) {
        mRetrieveLibraries = retrieveLibraries;
    }

    @Override
    public void setSampleRate(final @NonNull SampleRate sampleRate) {
        mSampleRate = sampleRate;
    }

    @Override
    public void setStopGator(final boolean stopGator) {
        mStopGator = stopGator;
    }

    @Override
    public void setTargetAddress(final @NonNull TargetAddressString targetAddress) {
        mTargetAddress = targetAddress;
    }

    /**
     * Writes an XML representation of this object.
     * 
     * @param out The output stream.
     * @throws IOException if an error occurs in writing to the output stream.
     */
    private void save(final OutputStream out) throws IOException {
        // Wraps the single `session` element in document start and end, and closes the generator
        // when done.
        try (final XMLGenerator xml = new XMLGenerator(out)) {
            xml.startDocument();
            save(xml);
            xml.endDocument();
        }
    }

    @Override
    public String toString() {
        try {
            // Produces the same XML as `save`, held in memory and decoded as UTF-8.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            save(out);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // Any failure is logged and replaced by a placeholder string, so `toString` never
            // throws.
            CommonPlugin.error(e);
            return "<Invalid session data>";
        }
    }

    /**
     * Parses an XML representation of this object from the specified input.
     *
     * @param in The input.
     * @throws IOException if an error occurs in reading the XML.
     */
    private void load(final XMLParser in) throws IOException {
        String tag;
        // The marker of the `session` element bounds the child-tag loop below.
        final String tagString = in.getMarker();
        // The version is checked before any field is assigned, so a rejected file leaves this
        // session unchanged. For example, version 3 or a missing version (read as 0) throws.
        final int version = in.getIntegerAttribute(ATTR_VERSION, 0);
        if (version < MINIMUM_VERSION || version > CURRENT_VERSION) {
            throw new IOException("Invalid version: expecting a minimum version of " + NumberUtils.format(MINIMUM_VERSION)
                + " and a maximum version of " + NumberUtils.format(CURRENT_VERSION) + ", got "
                + NumberUtils.format(version));
        }

        mCallStackUnwinding = in.isAttributeSet(ATTR_CALL_STACK_UNWINDING, DEFAULT_CALL_STACK_UNWINDING);
        // Absent gives AUTO; present gives YES or NO depending on the boolean value.
        if (in.hasAttribute(ATTR_EXCLUDE_KERNEL_EVENTS)) {
            if (in.isAttributeSet(ATTR_EXCLUDE_KERNEL_EVENTS, false)) {
                mExcludeKernelEvents = ExcludeKernel.YES;
            } else {
                mExcludeKernelEvents = ExcludeKernel.NO;
            }
        } else {
            mExcludeKernelEvents = ExcludeKernel.AUTO;
        }

        mFilterCallStacksData = in.isAttributeSet(ATTR_FILTER_CALL_STACKS_DATA, true);
        mParseDebugInfo = in.isAttributeSet(ATTR_PARSE_DEBUG_INFO, true);
        imageSearchEnabled = in.isAttributeSet(ATTR_IMAGE_SEARCH_ENABLED, false);
        // Version 1 uses the boolean `high_resolution` (true→HIGH, otherwise NORMAL). Version 2
        // rejects that attribute outright and parses `resolution_mode` instead, defaulting to the
        // NORMAL string.
        if (version == 1) {
            boolean highRes = in.isAttributeSet(ATTR_HIGH_RESOLUTION, DEFAULT_HIGH_RESOLUTION);
            mResolutionMode = highRes ? ResolutionMode.HIGH : ResolutionMode.NORMAL;
        } else if (version > 1) {
            if (in.hasAttribute(ATTR_HIGH_RESOLUTION)) {
                throw new IOException("Unsupported attribute in session XML (schema version 2) detected.");
            } else {
                final String resolutionString = in.getAttribute(ATTR_RESOLUTION_MODE, ResolutionMode.NORMAL.getStringValue());
                try {
                    mResolutionMode = ResolutionMode.fromStringValue(resolutionString);
                } catch (final IllegalArgumentException e) {
                    throw new IOException(String.format("Invalid value of %s attribute in session XML file.", ATTR_RESOLUTION_MODE));
                }
            }
        }
        // The raw attribute, possibly null, goes to the enum's `get`; `neverNull` then asserts the
        // result is non-null.
        mBufferMode = NullChecking.neverNull(BufferMode.get(in.getAttribute(ATTR_BUFFER_MODE)));
        mSampleRate = NullChecking.neverNull(SampleRate.get(in.getAttribute(ATTR_SAMPLE_RATE)));
        mDurationLimit = in.getIntegerAttribute(ATTR_DURATION, DEFAULT_DURATION);
        // `keep` defaults to true, so a file without it loads with discard off.
        mDiscard = !in.isAttributeSet(ATTR_KEEP_OPTION, DEFAULT_KEEP_OPTION);
        mAdbPath = in.getAttribute(ATTR_ADB_PATH, DEFAULT_ADB_PATH);

        mCaptureWorkingDir = in.getAttribute(ATTR_CAPTURE_WORKING_DIR, DEFAULT_CAPTURE_WORKING_DIR);
        mCaptureCommand = in.getAttribute(ATTR_CAPTURE_COMMAND, DEFAULT_CAPTURE_COMMAND);
        mStopGator = in.isAttributeSet(ATTR_STOP_GATOR, DEFAULT_STOP_GATOR);
        mCaptureUser = in.getAttribute(ATTR_CAPTURE_USER, DEFAULT_CAPTURE_USER);
        mEfficientFtrace = in.isAttributeSet(ATTR_USE_EFFICIENT_FTRACE, DEFAULT_USE_EFFICIENT_FTRACE);
        generateSpeSampleLog = in.isAttributeSet(ATTR_GENERATE_SPE_SAMPLE_LOG, DEFAULT_GENERATE_SPE_SAMPLE_LOG);
        mCaptureLogFile = in.isAttributeSet(ATTR_CAPTURE_LOG_FILE, DEFAULT_CAPTURE_LOG_FILE);
        mGpuTimelineLayerDriver = NullChecking.neverNull(GpuTimelineLayerDriver.get(in.getAttribute(ATTR_GPU_TL_LAYER_DRIVER)));

        // handle old attributes: combine a possibly existing target host and port number
        if (in.hasAttribute(ATTR_TARGET_ADDRESS)) {
            // `target_address` takes precedence; the legacy host and port are ignored when it is
            // present.
            mTargetAddress = new TargetAddressString(in.getAttribute(ATTR_TARGET_ADDRESS, DEFAULT_TARGET_ADDRESS));
        } else {
            // The port is appended only when it differs from DEFAULT_GATOR_PORT. Host "board" with
            // the default port gives "board"; with a different port such as 1234 it gives
            // "board:1234".
            final String host = in.getAttribute(LEGACY_ATTR_TARGET_HOST, DEFAULT_TARGET_ADDRESS);
            final int port = in.getIntegerAttribute(LEGACY_ATTR_TARGET_PORT, DEFAULT_GATOR_PORT);
            if (port != DEFAULT_GATOR_PORT) {
                mTargetAddress = new TargetAddressString(host + ":" + port); //$NON-NLS-1$
            } else {
                mTargetAddress = new TargetAddressString(host);
            }
        }

        // Child elements are appended to the existing collections. Unknown tags are skipped with
        // their content, and duplicate search paths collapse in the TreeSet.
        while ((tag = in.nextTag(tagString)) != null) {
            if ("image".equals(tag)) {
                mImages.add(new SessionImage(in));
            } else if (TAG_JIT_DUMP.equals(tag)) {
                mJitDumpFilePaths.add(new PathWithEnabledFlag(in));
            } else if (TAG_IMAGE_SEARCH_PATH.equals(tag)) {
                imageSearchPaths.add(new PathWithEnabledFlag(in));
            } else {
                in.skip();
            }
        }
    }

    /**
     * Parses an XML representation of this object from the specified input.
     *
     * @param in The input.
     * @throws IOException if an error occurs in reading the XML.
     */
    private void loadDocument(final XMLParser in) throws IOException {
        // Scans top-level tags, skips everything before the first `session` element, loads that
        // element and stops. If no `session` tag exists, the session keeps its defaults and no
        // error is raised.
        String tag;
        while ((tag = in.nextTag()) != null) {
            if (TAG_SESSION.equals(tag)) {
                load(in);
                break;
            }
            in.skip();
        }
    }
}
