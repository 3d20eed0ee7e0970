/*
 * Reads, holds and writes the XML record of a single capture, which stores the target, the
 * profiled process, counters, SPE keys and chart templates. read walks a parser through a single
 * captured element and builds an instance, and readFromDir applies read to a captured.xml file in
 * a directory. createCountersFromCapturedAndEventsXml matches the parsed counters against a stock
 * counter map and turns SPE keys into SpeCaptureRecord objects. applyEventProperties runs that
 * matching on this instance and replaces the counter list in place. save writes the data back
 * using the same tag and attribute constants that read looks for, so changes to one side of the
 * format must be mirrored in the other.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.SpeCaptureRecord;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.counters.BadXmlException;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.text.BasicNumberUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds one parsed capture description. Most fields are final, but the counter list is a live
 * mutable list that applyEventProperties rewrites, and the error text and streamline version can
 * be replaced through setters.
 */
public class GatorCapturedRawXML {
    private static final String ATTR_ACTIVITY_ARGUMENTS = "activity_arguments";
    private static final String ATTR_ACTIVITY_NAME = "activity_name";
    private static final String ATTR_BACKTRACE_PROCESSING = "backtrace_processing";
    private static final String ATTR_CORES = "cores";
    private static final String ATTR_CPUID = "cpuid";
    private static final String ATTR_CREATED = "created";
    private static final String ATTR_ERROR = "error";
    private static final String ATTR_GATORD_BUILD_ID = "gatord_build_id";
    private static final String ATTR_GATORD_MD5 = "gatord_src_md5sum";
    private static final String ATTR_GPU_CORES = "gpu_cores";
    private static final String ATTR_ID = "id";
    private static final String ATTR_ISPERFIMPORT = "is_perf_import";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_LOCAL_CAPTURE = "local_capture";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_GPU_PUBLIC_NAME = "gpu_public_name";
    private static final String ATTR_OFF_CPU_PROFILING = "off_cpu_profiling";
    private static final String ATTR_OS = "os";
    private static final String ATTR_OS_VERSION = "os_version";
    private static final String ATTR_PACKAGE_NAME = "package_name";
    private static final String ATTR_PROCESS_NAME = "process_name";
    private static final String ATTR_PRODUCT = "product";
    private static final String ATTR_PRODUCT_TAG = "product_tag";
    private static final String ATTR_PROTOCOL = "protocol";
    private static final String ATTR_SAMPLE_RATE = "sample_rate";
    private static final String ATTR_SAMPLE_RATE_GPU = "sample_rate_gpu";
    private static final String ATTR_STREAMLINE_VERSION = "streamline_version";
    private static final String ATTR_SUPPORTS_LIVE = "supports_live";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_VERSION = "version";
    private static final String TAG_CAPTURED = "captured";
    private static final String TAG_COUNTER = "counter";
    private static final String TAG_COUNTERS = "counters";
    private static final String TAG_PROCESS = "process";
    private static final String TAG_SPE = "spe";
    private static final String TAG_TARGET = "target";
    private static final String TAG_TEMPLATES = "templates";

    /**
     * read rejects any captured element whose version attribute differs from this value, or lacks
     * one, since the fallback is 0. save always writes this value.
     */
    private static final int VERSION = 1;

    private final @Nullable String mAndroidActivity;
    private final @Nullable String mAndroidActivityFlags;
    private final @Nullable String mAndroidPackage;
    private final @NonNull BacktraceProcessing mBacktraceProcessing;
    private final int mCoreCount;
    /**
     * Holds the list instance passed to the constructor, not a copy. getCounterList hands out this
     * same object, and applyEventProperties clears and refills it, so the list given to the
     * constructor must be mutable.
     */
    private final @NonNull List<@NonNull CounterRecord> mCounterList;
    private final int mCpuId;
    private final long mCreated;
    /**
     * Not final because setError may replace it after construction. save writes it only when it is
     * non-null.
     */
    private @Nullable String mError;
    private final boolean mIsAtraceEnabled;
    private final boolean mIsPerfImport;
    private final boolean mLocalCapture;
    private final @Nullable String mName;
    private final @Nullable String mGpuPublicName;
    private final @Nullable String mOs;
    private final @Nullable String mOsVersion;
    private final @Nullable String mProcessName;
    private final @NonNull ProtocolInfo mProtocolInfo;
    private final int mSampleRate;
    private final int mSampleRateGpu;
    /**
     * Maps each SPE integer key to the id string of an SPE target description. read fills it from
     * spe elements and rejects duplicate keys.
     */
    private final @NonNull TIntObjectMap<@NonNull String> mSpeKeys;
    /**
     * Not final so setStreamlineVersion can replace it. It takes part in both equals and hashCode,
     * so changing it changes the object's hash.
     */
    private @NonNull GatorProtocolVersion mStreamlineVersion;
    private final boolean mSupportsLive;
    private final @NonNull List<@NonNull TemplateFile> mTemplateList;
    private final @Nullable String buildID;
    private final @Nullable String gdMd5Sum;
    /**
     * Null when the target element had no gpu_cores attribute, because read turns its -1 fallback
     * into null. save then omits the attribute, so the absence survives a save and reload.
     */
    private final @Nullable Integer gpuCoresCount;
    private final boolean offCpuProfiling;

    /**
     * Builds the final counter list and SPE records from a parsed capture. Each captured counter
     * is kept as is, or rebuilt from its matching stock counter, or kept with its name filled in.
     * Each SPE key is then resolved against the target descriptions. Results go into the two
     * caller-supplied collections, which receive additions only and are never cleared here.
     */
    public static void createCountersFromCapturedAndEventsXml(final boolean logMissing,
            final @NonNull List<@NonNull CounterRecord> createdCounters, final @NonNull Set<@NonNull SpeCaptureRecord> createdSpes,
            final int coreCount, final @NonNull Map<String, StockCounter> stockCounterMap,
            final @NonNull Collection<@NonNull SpeTargetDescription> speTargetDescriptions,
            final @NonNull GatorCapturedRawXML capturedXML) throws IOException {
        // A core count of zero or less means the target element was missing or broken. The method
        // fails before touching either output collection.
        if (coreCount <= 0) {
            throw new IOException(AnalysisMessages.INVALID_CORES_COUNT);
        }

        for (@NonNull
        final CounterRecord capturedCounter : capturedXML.getCounterList()) {
            @NonNull
            CounterRecord counterToAppend = capturedCounter;
            // Constant-class counters, and every counter when no stock map is available, skip the
            // lookup. They still go through addCounter, so its name and title filter applies to
            // them too.
            if (isCounterClassConstant(capturedCounter.getCounterClass()) || stockCounterMap.isEmpty()) {
                addCounter(createdCounters, counterToAppend);
                continue;
            }
            final String counterName = capturedCounter.getCounter();
            // A counter with no counter name cannot be looked up and is dropped from the output
            // entirely.
            if (counterName == null) {
                continue;
            }
            final @Nullable Long event = capturedCounter.getEvent();
            // Any trailing _cnt suffix with digits is normalised to _cnt0 before the lookup. For
            // example "foo_cnt3" becomes "foo_cnt0". "foo_cnt3x" is unchanged because the pattern
            // is anchored at the end of the string.
            final @NonNull String counterNameLookupValue = counterName.replaceAll("_cnt\\d+$", "_cnt0");
            // The lookup uses the normalised name together with the captured event number, which
            // may be null.
            final @Nullable TargetCounter targetCounter = TargetCounter.find(stockCounterMap, counterNameLookupValue, event);
            if (targetCounter != null) {
                final String qualifiedName = targetCounter.getQualifiedName();
                final StockCounter stockCounter = targetCounter.getDerivedFrom();
                // On a match, a new record is built from the captured one plus the stock counter
                // it derives from and the matched qualified name. The original captured record is
                // left untouched.
                counterToAppend = new CounterRecord(capturedCounter, stockCounter, qualifiedName);
            } else {
                if (logMissing) {
                    CommonPlugin.info("Ignoring " + counterName + " as it is not found in events XML.");
                }
                // On a miss, the captured record itself is changed in place. A null or blank title
                // or name is replaced by the counter name, so the counter still has a label when
                // it is shown.
                if (capturedCounter.getTitle() == null || capturedCounter.getTitle().isBlank()) {
                    capturedCounter.setTitle(counterName);
                }
                if (capturedCounter.getName() == null || capturedCounter.getName().isBlank()) {
                    capturedCounter.setName(counterName);
                }
            }
            addCounter(createdCounters, counterToAppend);
        }

        // Iterates the SPE keys of the same captured object. A key whose id has no description
        // aborts the whole call with an IOException, after the counters have already been
        // appended.
        final @NonNull TIntObjectMap<@NonNull String> speKeys = capturedXML.getSpeKeys();
        for (final int key : speKeys.keys()) {
            final String speid = speKeys.get(key);
            // The first description with an equal id is used. If several descriptions share an id,
            // the ones after the first are ignored.
            final @NonNull Optional<@NonNull SpeTargetDescription> speTargetFound =
                    speTargetDescriptions.stream().filter(spe -> spe.getId().equals(speid)).findFirst();
            if (!speTargetFound.isPresent()) {
                throw new IOException(AnalysisMessages.NO_SPE_TARGET_DESCRIPTION + " \"" + speid + "\"");
            }
            final @NonNull SpeTargetDescription speTargetDescription = speTargetFound.get();
            // Each record pairs the found description with the integer key. Adding it to a Set
            // drops any record the set already considers equal.
            final SpeCaptureRecord speRecord = new SpeCaptureRecord(speTargetDescription, key);
            createdSpes.add(speRecord);
        }
    }

    /**
     * Maps an OS name to a capture subtype, ignoring case. For example "Android" and "ANDROID"
     * both give ANDROID. Null, and any other name such as "windows", give DEFAULT. The
     * lower-casing uses the default locale.
     */
    public static @NonNull CaptureSubType getCaptureSubType(final @Nullable String os) {
        if (os == null) {
            return CaptureSubType.DEFAULT;
        }
        else {
            // toLowerCase without an argument follows the JVM default locale, which affects which
            // spellings reach the two named cases.
            switch (os.toLowerCase()) {
                case "android":
                    return CaptureSubType.ANDROID;
                case "linux":
                    return CaptureSubType.LINUX;
                default:
                    return CaptureSubType.DEFAULT;
            }
        }
    }

    /**
     * Parses one captured document. Top-level tags other than captured are skipped. Attributes of
     * captured set the timestamp, backtrace mode, versions, protocol, perf-import flag and error.
     * Its target, process, counters and templates children fill the remaining fields, and unknown
     * children are skipped. The parser is closed in every case. The method throws an IOException
     * for a wrong version, a duplicate or invalid key, or a missing SPE id or key.
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    public static @NonNull GatorCapturedRawXML read(final XMLParser in) throws IOException {
        long created = 0;
        // Starts from the value BacktraceProcessing.get gives for a missing attribute, so a
        // captured element without backtrace_processing ends up the same as no captured element at
        // all.
        BacktraceProcessing backtraceProcessing = BacktraceProcessing.get(null);
        GatorProtocolVersion streamlineVersion = null;
        ProtocolInfo protocolInfo = null;
        boolean isPerfImport = false;

        String error = null;
        String gdMd5Sum = null;
        String buildId = null;

        String name = null;
        String gpuPublicName = null;
        String processName = null;
        String packageName = null;
        String activityName = null;
        String activityArguments = null;
        int sampleRate = 0;
        int sampleRateGpu = 0;
        int coreCount = 0;
        int gpuCoreCount = 0;
        int cpuId = 0;
        boolean supportsLive = false;
        boolean localCapture = false;
        boolean offCpuProfiling = false;
        boolean atraceEnabled = false;
        String os = null;
        String osVersion = null;

        @NonNull List<@NonNull CounterRecord> counterList = new ArrayList<>();
        @NonNull List<@NonNull TemplateFile> templates = new ArrayList<>();
        @NonNull TIntObjectMap<@NonNull String> speKeys = new TIntObjectHashMap<>();

        try {
            // Each loop fetches a marker for the current element and then repeatedly calls nextTag
            // with it until nextTag returns null. The nested loops below reuse the same tag
            // variable in the same way for deeper levels.
            for (String marker = in.getMarker(), tag; (tag = in.nextTag(marker)) != null;) {
                if (TAG_CAPTURED.equals(tag)) {
                    // A missing version attribute reads as 0 and is rejected along with every
                    // other version except 1.
                    if (in.getIntegerAttribute(ATTR_VERSION, 0) != VERSION) {
                        throw new IOException("Captured XML version is not v1");
                    }

                    // When created is absent, the current time in whole seconds since the epoch is
                    // used. For example, 1700000000123 milliseconds becomes 1700000000.
                    created = in.getLongAttribute(ATTR_CREATED, System.currentTimeMillis() / 1000);
                    backtraceProcessing = BacktraceProcessing.get(in.getAttribute(ATTR_BACKTRACE_PROCESSING));
                    streamlineVersion = new GatorProtocolVersion(in.getIntegerAttribute(ATTR_STREAMLINE_VERSION, 0));
                    @NonNull final ProtocolType protocolType = NullChecking.neverNull(ProtocolType.get(in.getAttribute(ATTR_TYPE)));
                    final int protocolVersionNumber = in.getIntegerAttribute(ATTR_PROTOCOL, 0);
                    // The product version defaults to the protocol version. For example,
                    // protocol="5" with no product attribute gives 5 for both.
                    final int productVersionNumber = in.getIntegerAttribute(ATTR_PRODUCT, protocolVersionNumber);
                    @NonNull final String productVersionTag = in.getAttribute(ATTR_PRODUCT_TAG, "");
                    protocolInfo = new ProtocolInfo(protocolType, protocolVersionNumber, productVersionNumber, productVersionTag);
                    isPerfImport = in.isAttributeSet(ATTR_ISPERFIMPORT);

                    // error is reset to null whenever the attribute is absent, so if several
                    // captured elements are present, only the last one's error survives.
                    if (in.hasAttribute(ATTR_ERROR)) {
                        error = in.getAttribute(ATTR_ERROR);
                    } else {
                        error = null;
                    }

                    // Child loop of captured. Only target, process, counters and templates are
                    // understood, and every other child is skipped.
                    for (final String capturedMarker = in.getMarker(); (tag = in.nextTag(capturedMarker)) != null;) {
                        switch (tag) {
                            case TAG_TARGET:
                                name = in.getAttribute(ATTR_NAME);
                                gpuPublicName = in.getAttribute(ATTR_GPU_PUBLIC_NAME);
                                sampleRate = in.getIntegerAttribute(ATTR_SAMPLE_RATE, 0);
                                sampleRateGpu = in.getIntegerAttribute(ATTR_SAMPLE_RATE_GPU, 0);
                                coreCount = in.getIntegerAttribute(ATTR_CORES, 0);
                                // -1 marks an absent gpu_cores attribute. It is turned into a null
                                // Integer when the object is built below.
                                gpuCoreCount = in.getIntegerAttribute(ATTR_GPU_CORES, -1);
                                cpuId = in.getIntegerAttribute(ATTR_CPUID, 0);
                                gdMd5Sum = in.getAttribute(ATTR_GATORD_MD5);
                                buildId = in.getAttribute(ATTR_GATORD_BUILD_ID);
                                supportsLive = in.isAttributeSet(ATTR_SUPPORTS_LIVE, false);
                                localCapture = in.isAttributeSet(ATTR_LOCAL_CAPTURE, false);
                                os = in.getAttribute(ATTR_OS);
                                osVersion = in.getAttribute(ATTR_OS_VERSION);
                                offCpuProfiling = in.isAttributeSet(ATTR_OFF_CPU_PROFILING, false);

                                // Attributes have already been read, so any children of target are
                                // skipped unread. The same applies to process below.
                                in.skip();
                                break;
                            case TAG_PROCESS:
                                processName = in.getAttribute(ATTR_PROCESS_NAME);
                                packageName = in.getAttribute(ATTR_PACKAGE_NAME);
                                activityName = in.getAttribute(ATTR_ACTIVITY_NAME);
                                activityArguments = in.getAttribute(ATTR_ACTIVITY_ARGUMENTS);

                                in.skip();
                                break;
                            case TAG_COUNTERS:
                                // Reads counter and spe children. Other child tags are skipped.
                                for (final String countersMarker = in.getMarker(); (tag = in.nextTag(countersMarker)) != null;) {
                                    if (TAG_COUNTER.equals(tag)) {
                                        try {
                                            // The CounterRecord constructor reads the counter
                                            // element from the parser. If it throws
                                            // BadXmlException, that counter is logged and dropped
                                            // while parsing goes on. Other IOExceptions still
                                            // propagate.
                                            final CounterRecord counterRecord = new CounterRecord(in);
                                            // The flag is set even though the record itself is
                                            // kept. createCountersFromCapturedAndEventsXml later
                                            // drops counters whose names start with atrace_, so
                                            // after applyEventProperties the flag can be true with
                                            // no such counter left in the list.
                                            if ("atrace_enable".equals(counterRecord.getCounter())) {
                                                atraceEnabled = true;
                                            }
                                            // Compares the new key with every counter already
                                            // stored, which costs quadratic time in the number of
                                            // counters. A repeated key aborts the whole read
                                            // rather than only skipping the counter.
                                            @NonNull
                                            final List<@NonNull CounterRecord> sameKey = counterList.stream()
                                                    .filter(c -> c.getKey() == counterRecord.getKey()).collect(Collectors.toList());
                                            if (!sameKey.isEmpty()) {
                                                throw new IOException(Messages.DUPLICATE_KEY_ERROR);
                                            }
                                            counterList.add(counterRecord);
                                        } catch (BadXmlException e) {
                                            StdLog.warning(StreamlinePlugin.getInstance(), "Invalid XML in counter record", e);
                                        }
                                    } else if (TAG_SPE.equals(tag)) {
                                        // An spe element needs both an id and a key, and the
                                        // absence of either aborts the read with its own message.
                                        if (in.hasAttribute(ATTR_ID)) {
                                            final String id = NullChecking.neverNull(in.getAttribute(ATTR_ID));
                                            if (in.hasAttribute(ATTR_KEY)) {
                                                final String keyAttribute = NullChecking.neverNull(in.getAttribute(ATTR_KEY));
                                                int key;
                                                try {
                                                    // The key is decoded as unsigned. A malformed key is
                                                    // wrapped in an IOException so callers only see one
                                                    // exception type.
                                                    key = BasicNumberUtils.decodeUnsignedInt(keyAttribute);
                                                } catch (NumberFormatException exception) {
                                                    throw new IOException(Messages.INVALID_KEY_ERROR, exception);
                                                }
                                                // A repeated SPE key is rejected just as a repeated
                                                // counter key is.
                                                if (speKeys.containsKey(key)) {
                                                    throw new IOException(Messages.DUPLICATE_KEY_ERROR);
                                                }
                                                speKeys.put(key, id);
                                            } else {
                                                throw new IOException(Messages.MISSING_SPE_KEY_ERROR);
                                            }
                                        } else {
                                            throw new IOException(Messages.MISSING_SPE_ID_ERROR);
                                        }
                                    } else {
                                        in.skip();
                                    }
                                }
                                // After the counters element ends, counter keys and SPE keys must
                                // not overlap, since both share one key space. For example,
                                // counter key 5 together with spe key="5" is rejected.
                                @NonNull
                                final List<Integer> counterKeys = counterList.stream().map(CounterRecord::getKey).collect(Collectors.toList());
                                @NonNull
                                final List<@NonNull Integer> speKeyValues =
                                        Arrays.stream(speKeys.keys()).boxed().collect(Collectors.toList());
                                if (!counterKeys.stream().filter(speKeyValues::contains).collect(Collectors.toList()).isEmpty()) {
                                    throw new IOException(Messages.DUPLICATE_KEY_ERROR);
                                }
                                break;
                            case TAG_TEMPLATES:
                                for (final String templatesMarker = in.getMarker(); (tag = in.nextTag(templatesMarker)) != null;) {
                                    // TemplateFile is built with an empty map. Templates with no
                                    // charts are dropped here, matching save, which also writes
                                    // only templates that have charts.
                                    if ("template".equals(tag)) {
                                        final TemplateFile template = new TemplateFile(in, Collections.emptyMap());
                                        if (!template.getCharts().isEmpty()) {
                                            templates.add(template);
                                        }

                                    } else {
                                        in.skip();
                                    }
                                }

                                break;
                            default:
                                in.skip();
                                break;
                        }
                    }
                } else {
                    in.skip();
                }
            }
        } finally {
            // Closes the parser on success and on failure alike. Exceptions raised while closing
            // are not passed on, so they cannot mask a parse error.
            CommonFileUtils.ignoredClose(in);
        }

        // Both values are set only when a captured element was read. A document without one ends
        // in AssertionError instead of an IOException.
        if (streamlineVersion != null && protocolInfo != null) {
            return new GatorCapturedRawXML(created, backtraceProcessing, streamlineVersion, protocolInfo,
                error, isPerfImport, name, gpuPublicName, sampleRate, sampleRateGpu, coreCount,
                cpuId, supportsLive, localCapture, counterList, templates, speKeys, os, osVersion,
                gpuCoreCount == -1 ? null : Integer.valueOf(gpuCoreCount), gdMd5Sum,
                        buildId, processName,offCpuProfiling, packageName, activityName,
                        activityArguments, atraceEnabled);
        }
        throw new AssertionError();
    }

    /**
     * Reads captured.xml inside the given directory. The try-with-resources block closes the
     * parser again after read has already closed it in its finally block.
     */
    public static @NonNull GatorCapturedRawXML readFromDir(final @NonNull File directory) throws IOException {
        try (final XMLParser in = XMLParser.create(new File(directory, "captured.xml"))) {
            return read(in);
        }
    }

    /**
     * Appends a counter unless it is filtered out. Filmstrip counters, matched by title or name,
     * and names starting with atrace_ or ttrace_ never reach the output list.
     */
    private static void addCounter(final @NonNull List<@NonNull CounterRecord> createdCounters, final @NonNull CounterRecord counter) {
        final String title = counter.getTitle();
        final String name = counter.getCounter();

        // String.matches needs the whole string to match. So a title is dropped only if it is
        // exactly of the form "ARM_Mali-..._Filmstrip", while a name is dropped if it merely
        // starts with such a prefix or with atrace_ or ttrace_. For example, the name
        // "atrace_enable" is dropped.
        if (((title != null && title.matches("ARM_Mali-.*_Filmstrip")) || (name != null && name.matches("^(ARM_Mali-.*_Filmstrip|[at]trace_).*")))) {
            return;
        }

        createdCounters.add(counter);
    }

    /**
     * Treats a null counter class as not constant, so such counters go through the stock-map
     * lookup.
     */
    private static boolean isCounterClassConstant(final @Nullable CounterClass counterClass) {
        if (counterClass != null) {
            if (counterClass.isConstant()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores every argument directly, without copying. The lists and the SPE map become shared
     * with the caller, and later changes on either side are visible to both.
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    public GatorCapturedRawXML(final long created, final @NonNull BacktraceProcessing backtraceProcessing,
            final @NonNull GatorProtocolVersion streamlineVersion, final @NonNull ProtocolInfo protocolInfo,
            final @Nullable String error, final boolean isPerfImport, final @Nullable String name,
            final @Nullable String publicName, final int sampleRate, final int sampleRateGpu, final int coreCount, final int cpuId, final boolean supportsLive,
            final boolean localCapture, final @NonNull List<@NonNull CounterRecord> counterList, final @NonNull List<@NonNull TemplateFile> templateList,
            final @NonNull TIntObjectMap<@NonNull String> speKeys, final String os, final String osVersion,
            final @Nullable Integer gpuCoresCount, final @Nullable String gdMd5Sum, final @Nullable String buildID,
            final @Nullable String processName, final boolean offCpuProfiling, final @Nullable String androidPackage,
            final @Nullable String androidActivity, final @Nullable String androidActivityFlags, final boolean atraceEnabled) {
        mCreated = created;
        mBacktraceProcessing = backtraceProcessing;
        mStreamlineVersion = streamlineVersion;
        mProtocolInfo = protocolInfo;
        mError = error;
        mIsPerfImport = isPerfImport;
        mName = name;
        mGpuPublicName = publicName;
        mProcessName = processName;
        mAndroidPackage = androidPackage;
        mAndroidActivity = androidActivity;
        mAndroidActivityFlags = androidActivityFlags;
        mSampleRate = sampleRate;
        mSampleRateGpu = sampleRateGpu;
        mCoreCount = coreCount;
        mCpuId = cpuId;
        mSupportsLive = supportsLive;
        mLocalCapture = localCapture;
        mCounterList = counterList;
        mTemplateList = templateList;
        mSpeKeys = speKeys;
        mIsAtraceEnabled = atraceEnabled;
        mOs = os;
        mOsVersion = osVersion;
        this.gpuCoresCount = gpuCoresCount;
        this.gdMd5Sum = gdMd5Sum;
        this.buildID = buildID;
        this.offCpuProfiling = offCpuProfiling;
    }

    /**
     * Same as the full constructor, except that the perf-import flag is always false.
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    public GatorCapturedRawXML(final long created, final @NonNull BacktraceProcessing backtraceProcessing,
            final @NonNull GatorProtocolVersion streamlineVersion, final @NonNull ProtocolInfo protocolInfo,
            final @Nullable String error,  final @Nullable String name, final @Nullable String publicName, final int sampleRate,
            final int sampleRateGpu, final int coreCount, final int cpuId, final boolean supportsLive,
            final boolean localCapture, final @NonNull List<@NonNull CounterRecord> counterList,
            final @NonNull List<@NonNull TemplateFile> templateList, final @NonNull TIntObjectMap<@NonNull String> speKeys,
            final String os, final String osVersion,
            final @Nullable Integer gpuCoresCount, final @Nullable String gdMd5Sum, final @Nullable String buildID,
            final @Nullable String processName, final boolean offCpuProfiling,final @Nullable String packageName,
            final @Nullable String activityName, final @Nullable String activityArguments, final boolean atraceEnabled) {

        this(created, backtraceProcessing, streamlineVersion, protocolInfo, error, false, name, publicName, sampleRate, sampleRateGpu, coreCount,
                cpuId, supportsLive, localCapture, counterList, templateList, speKeys, os, osVersion, gpuCoresCount, gdMd5Sum, buildID, processName,
                offCpuProfiling,  packageName, activityName, activityArguments, atraceEnabled);
    }

    /**
     * Re-matches this capture's counters against a stock counter map and SPE descriptions. The
     * counter list is replaced in place, while the SPE records built along the way are thrown
     * away. An unresolved SPE id still makes the call throw, and it does so before the list is
     * changed.
     */
    public void applyEventProperties(final @NonNull Map<String, StockCounter> stockCounterMap,
            final @NonNull Collection<@NonNull SpeTargetDescription> speTargetDescriptions) throws IOException {
        final HashSet<SpeCaptureRecord> createdSpes = new HashSet<>();
        final ArrayList<CounterRecord> createdCounters = new ArrayList<>();
        // The core count passed in is this instance's own, so an instance parsed without a target
        // element fails here with INVALID_CORES_COUNT.
        createCountersFromCapturedAndEventsXml(false, createdCounters, createdSpes, mCoreCount, stockCounterMap, speTargetDescriptions, this);
        // Clearing must happen after the call above, because that call iterates this same list
        // through getCounterList. Clearing first would leave nothing to iterate and produce an
        // empty result.
        mCounterList.clear();
        mCounterList.addAll(createdCounters);
    }

    /**
     * Compares every stored field except the perf-import and atrace flags. Two instances that
     * differ only in those flags are therefore equal.
     */
    @SuppressFBWarnings("UNSAFE_HASH_EQUALS")
    @Override
    public boolean equals(final Object obj) {

        // Reads the nullable fields into locals of the same name, so the comparisons below use
        // those locals for this side and direct field access for the other.
        String mError = this.mError;
        String mName = this.mName;
        String mProcessName = this.mProcessName;
        String mAndroidPackage = this.mAndroidPackage;
        String mAndroidActivity = this.mAndroidActivity;
        String mAndroidActivityFlags = this.mAndroidActivityFlags;
        String mOs = this.mOs;
        String mOsVersion = this.mOsVersion;
        Integer gpuCoresCount = this.gpuCoresCount;
        String gdMd5Sum = this.gdMd5Sum;
        String buildID = this.buildID;

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses exact class equality rather than instanceof, so an instance of a subclass never
        // equals an instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GatorCapturedRawXML other = (GatorCapturedRawXML) obj;
        if (!Objects.equals(buildID, other.buildID)) {
            return false;
        }
        if (!Objects.equals(gdMd5Sum, other.gdMd5Sum)) {
            return false;
        }
        if (!Objects.equals(gpuCoresCount, other.gpuCoresCount)) {
            return false;
        }
        // Plain reference comparison. This treats BacktraceProcessing values as
        // identity-comparable constants.
        if (mBacktraceProcessing != other.mBacktraceProcessing) {
            return false;
        }
        if (mCoreCount != other.mCoreCount) {
            return false;
        }
        if (!mCounterList.equals(other.mCounterList)) {
            return false;
        }
        if (mCpuId != other.mCpuId) {
            return false;
        }
        if (mCreated != other.mCreated) {
            return false;
        }
        if (!Objects.equals(mError, other.mError)) {
            return false;
        }
        if (mLocalCapture != other.mLocalCapture) {
            return false;
        }
        if (!Objects.equals(mName, other.mName)) {
            return false;
        }
        if (!Objects.equals(mGpuPublicName, other.mGpuPublicName)) {
            return false;
        }
        if (!Objects.equals(mProcessName, other.mProcessName)) {
            return false;
        }
        if (!Objects.equals(mAndroidPackage, other.mAndroidPackage)) {
            return false;
        }
        if (!Objects.equals(mAndroidActivity, other.mAndroidActivity)) {
            return false;
        }
        if (!Objects.equals(mAndroidActivityFlags, other.mAndroidActivityFlags)) {
            return false;
        }
        if (!Objects.equals(mOs, other.mOs)) {
            return false;
        }
        if (!Objects.equals(mOsVersion, other.mOsVersion)) {
            return false;
        }
        if (!mProtocolInfo.equals(other.mProtocolInfo)) {
            return false;
        }
        if (mSampleRate != other.mSampleRate) {
            return false;
        }
        if (mSampleRateGpu != other.mSampleRateGpu) {
            return false;
        }
        // Trove map equality compares the key and id pairs themselves, regardless of the order
        // they were inserted in.
        if (!mSpeKeys.equals(other.mSpeKeys)) {
            return false;
        }
        if (!mStreamlineVersion.equals(other.mStreamlineVersion)) {
            return false;
        }
        if (mSupportsLive != other.mSupportsLive) {
            return false;
        }
        if (!mTemplateList.equals(other.mTemplateList)) {
            return false;
        }
        if (offCpuProfiling != other.offCpuProfiling) {
            return false;
        }
        return true;
    }

    public @Nullable String getAndroidActivity() {
        return mAndroidActivity;
    }

    public @Nullable String getAndroidActivityFlags() {
        return mAndroidActivityFlags;
    }

    public @Nullable String getAndroidPackage() {
        return mAndroidPackage;
    }

    public @NonNull BacktraceProcessing getBacktraceProcessing() {
        return mBacktraceProcessing;
    }

    /**
     * Derives the subtype from the stored OS string on each call, using the same case-insensitive
     * mapping as the static overload.
     */
    public @NonNull CaptureSubType getCaptureSubType() {
        return getCaptureSubType(mOs);
    }

    public int getCoreCount() {
        return mCoreCount;
    }

    /**
     * Returns the live list rather than a read-only view, unlike getTemplates. Changes made
     * through it change this object, including its equals and hashCode.
     */
    public @NonNull List<@NonNull CounterRecord> getCounterList() {
        return mCounterList;
    }

    public int getCpuId() {
        return mCpuId;
    }

    public long getCreated() {
        return mCreated;
    }

    public @Nullable String getError() {
        return mError;
    }

    public @Nullable String getGatordBuildId() {
        return buildID;
    }

    public @Nullable String getGatordMd5Sum() {
        return gdMd5Sum;
    }

    public @Nullable Integer getGpuCoresCount() {
        return gpuCoresCount;
    }

    public @Nullable String getName() {
        return mName;
    }

    public @Nullable String getGPUPublicName() {
        return mGpuPublicName;
    }

    public @Nullable String getOs() {
        return mOs;
    }

    public @Nullable String getOsVersion() {
        return mOsVersion;
    }

    public @Nullable String getProcessName() {
        return mProcessName;
    }

    public @NonNull ProtocolInfo getProtocolInfo() {
        return mProtocolInfo;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSampleRateGpu() {
        return mSampleRateGpu;
    }

    /**
     * Returns the live map, which createCountersFromCapturedAndEventsXml iterates to build SPE
     * records.
     */
    public @NonNull TIntObjectMap<@NonNull String> getSpeKeys() {
        return mSpeKeys;
    }

    public @NonNull GatorProtocolVersion getStreamlineVersion() {
        return mStreamlineVersion;
    }

    /**
     * Read-only view of the stored list. It still reflects any change made through the list
     * reference passed to the constructor.
     */
    public @NonNull List<@NonNull TemplateFile> getTemplates() {
        return Collections.unmodifiableList(mTemplateList);
    }

    /**
     * Hashes a subset of the fields that equals compares, since the Android package, activity and
     * flags are left out, so equal objects still hash the same. The mutable counter list and
     * streamline version are included, so the hash changes when those change.
     */
    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public int hashCode() {
        String mError = this.mError;
        String mName = this.mName;
        String mProcessName = this.mProcessName;
        String mGpuPublicName = this.mGpuPublicName;
        String mOs = this.mOs;
        String mOsVersion = this.mOsVersion;
        Integer gpuCoresCount = this.gpuCoresCount;
        String gdMd5Sum = this.gdMd5Sum;
        String buildID = this.buildID;

        final int prime = 31;
        int result = 1;
        result = prime * result + (buildID == null ? 0 : buildID.hashCode());
        result = prime * result + (gdMd5Sum == null ? 0 : gdMd5Sum.hashCode());
        result = prime * result + (gpuCoresCount == null ? 0 : gpuCoresCount.hashCode());
        result = prime * result + mBacktraceProcessing.hashCode();
        result = prime * result + mCoreCount;
        result = prime * result + mCounterList.hashCode();
        result = prime * result + mCpuId;
        // Folds the 64-bit timestamp into an int by XORing its high and low halves. For example,
        // 0x1_00000002 gives 0x00000003.
        result = prime * result + (int) (mCreated ^ (mCreated >>> 32));
        result = prime * result + (mError == null ? 0 : mError.hashCode());
        // Booleans add 1231 for true and 1237 for false.
        result = prime * result + (mLocalCapture ? 1231 : 1237);
        result = prime * result + (mName == null ? 0 : mName.hashCode());
        result = prime * result + (mGpuPublicName == null ? 0 : mGpuPublicName.hashCode());
        result = prime * result + (mProcessName == null ? 0 : mProcessName.hashCode());
        result = prime * result + (mOs == null ? 0 : mOs.hashCode());
        result = prime * result + (mOsVersion == null ? 0 : mOsVersion.hashCode());
        result = prime * result + mProtocolInfo.hashCode();
        result = prime * result + mSampleRate;
        result = prime * result + mSampleRateGpu;
        result = prime * result + mSpeKeys.hashCode();
        result = prime * result + mTemplateList.hashCode();
        result = prime * result + mStreamlineVersion.hashCode();
        result = prime * result + (mSupportsLive ? 1231 : 1237);
        result = prime * result + (offCpuProfiling ? 1231 : 1237);
        return result;
    }

    /**
     * The mask keeps bits 4 to 11 of the CPU id and clears the low nibble. For example, 0xd03
     * masked gives 0xd00, which returns true, while 0xc07 gives 0xc00, which returns false.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public boolean is64bit() {
        // Compares the part-number bits of the CPU id against 0xd00
        if ((mCpuId & 0xff0) == 0xd00) {
            return true;
        }
        return false;
    }

    public boolean isATraceEnabled() {
        return mIsAtraceEnabled;
    }

    public boolean isLocalCapture() {
        return mLocalCapture;
    }

    public boolean isOffCpuProfilingEnabled() {
        return offCpuProfiling;
    }

    public boolean isPerfImport() { return mIsPerfImport; }

    /**
     * Writes the captured element back out with its attributes, the process and target elements, a
     * counters element only when there is something to put in it, and a templates element that is
     * always written. The writeEventProperties flag is passed on to each counter's write. The
     * generator is closed at the end, which also closes the stream it wraps.
     */
    public void save(final boolean writeEventProperties, final @NonNull OutputStream stream) throws IOException {
        try (XMLGenerator xml = new XMLGenerator(stream)) {
            xml.startDocument();
            xml.startTag(TAG_CAPTURED);
            xml.addAttribute(ATTR_VERSION, VERSION);
            // addAttributeNot takes the value to write plus a default value as its third argument.
            // Here 0 is the default for both the timestamp and the streamline version.
            xml.addAttributeNot(ATTR_CREATED, mCreated, 0L);
            xml.addAttributeNot(ATTR_STREAMLINE_VERSION, mStreamlineVersion.getVersionNumber(), 0);
            @NonNull final ProtocolType type = mProtocolInfo.getType();
            xml.addAttribute(ATTR_TYPE, type.xmlValue());
            xml.addAttribute(ATTR_PROTOCOL, mProtocolInfo.getRawProtocolVersion());
            xml.addAttribute(ATTR_PRODUCT, mProtocolInfo.getRawProductVersion());
            xml.addAttribute(ATTR_PRODUCT_TAG, mProtocolInfo.getProductTag());

            // GATOR is the default for the backtrace mode, so that mode is written differently
            // from the others.
            xml.addAttributeNot(ATTR_BACKTRACE_PROCESSING, mBacktraceProcessing.toXmlString(), BacktraceProcessing.GATOR.toXmlString());

            if (mError != null) {
                xml.addAttribute(ATTR_ERROR, mError);
            }

            // Process attributes are written even when the process name is null. The activity
            // arguments are written only together with an activity name, so flags without an
            // activity are lost on save.
            xml.startEmptyTag(TAG_PROCESS);
            xml.addAttribute(ATTR_PROCESS_NAME, mProcessName);
            if (mAndroidPackage != null) {
                xml.addAttribute(ATTR_PACKAGE_NAME, mAndroidPackage);
            }

            if (mAndroidActivity != null) {
                xml.addAttribute(ATTR_ACTIVITY_NAME, mAndroidActivity);
                if (mAndroidActivityFlags != null) {
                    xml.addAttribute(ATTR_ACTIVITY_ARGUMENTS, mAndroidActivityFlags);
                }
            }

            xml.startEmptyTag(TAG_TARGET);
            xml.addAttribute(ATTR_NAME, mName);
            xml.addAttribute(ATTR_GPU_PUBLIC_NAME, mGpuPublicName);

            xml.addAttribute(ATTR_SAMPLE_RATE, mSampleRate);
            xml.addAttribute(ATTR_SAMPLE_RATE_GPU, mSampleRateGpu);
            xml.addAttribute(ATTR_CORES, mCoreCount);

            // Written only when not null, which mirrors the -1 fallback that read uses for an
            // absent attribute.
            if (gpuCoresCount != null) {
                xml.addAttribute(ATTR_GPU_CORES, gpuCoresCount.intValue());
            }
            // The CPU id is written as lowercase hex with a 0x prefix. For example, 3331 becomes
            // "0xd03".
            xml.addAttribute(ATTR_CPUID, "0x" + Integer.toHexString(mCpuId));
            if (mSupportsLive) {
                xml.addAttribute(ATTR_SUPPORTS_LIVE, true);
            }
            if (mLocalCapture) {
                xml.addAttribute(ATTR_LOCAL_CAPTURE, true);
            }
            if (offCpuProfiling) {
                xml.addAttribute(ATTR_OFF_CPU_PROFILING, true);
            }
            if (gdMd5Sum != null) {
                xml.addAttribute(ATTR_GATORD_MD5, gdMd5Sum);
            }
            if (buildID != null) {
                xml.addAttribute(ATTR_GATORD_BUILD_ID, buildID);
            }
            // For the OS fields the default is null, in contrast to the zero defaults used above.
            xml.addAttributeNot(ATTR_OS, mOs, null);
            xml.addAttributeNot(ATTR_OS_VERSION, mOsVersion, null);

            // The counters element is omitted only when there are neither counters nor SPE keys. A
            // capture with SPE keys but no counters still gets the element.
            if (! (mCounterList.isEmpty() && mSpeKeys.isEmpty())) {
                xml.startTag(TAG_COUNTERS);
                for (final CounterRecord counter : mCounterList) {
                    xml.startTag(TAG_COUNTER);
                    counter.write(xml, writeEventProperties);
                    xml.endTag();
                }

                // SPE entries are written after all counters, in the Trove map's key iteration
                // order, which may differ from the order they were read in.
                for (final int speKey : mSpeKeys.keys()) {
                    xml.startEmptyTag(TAG_SPE);
                    xml.addAttribute(ATTR_KEY, speKey);
                    xml.addAttribute(ATTR_ID, mSpeKeys.get(speKey));
                }
                xml.endTag();
            }

            // The templates element is always written, even when empty. Templates without charts
            // are skipped, as read also drops them.
            xml.startTag(TAG_TEMPLATES);
            for (final TemplateFile template : mTemplateList) {
                if (!template.getCharts().isEmpty()) {
                    template.save(xml);
                }
            }
            xml.endTag();

            xml.endTag();
            xml.endDocument();
        }
    }

    /**
     * Wraps the file stream in a buffer, and the try-with-resources block closes it even if
     * writing fails part-way.
     */
    public void save(final @NonNull File file, final boolean writeEventProperties) throws IOException {
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
            save(writeEventProperties, stream);
        }
    }

    /**
     * Accepts null to clear the error. The value takes part in equals, hashCode and save.
     */
    public void setError(final @Nullable String error) {
        mError = error;
    }

    /**
     * Changes the streamline version that save writes and that equals and hashCode use.
     */
    public void setStreamlineVersion(final @NonNull GatorProtocolVersion streamlineVersion) {
        mStreamlineVersion = streamlineVersion;
    }

    public boolean supportsLive() {
        return mSupportsLive;
    }
}
