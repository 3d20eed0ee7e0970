/*
 * Loads and saves the report's state.xml through the XML parser and generator, and keeps one flat
 * set of capture facts and report settings. load creates an empty state and lets read fill it from
 * the state tag. It then checks the version and records any problem as an invalid reason instead
 * of throwing; a missing file is handled the same way. The getters expose the values, the settings
 * setters report whether the value changed, and save writes the persisted fields back in the same
 * attribute form that read accepts.
 */
package com.belbelio.streamline.model;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The state of an analysed capture: report/state.xml. It holds what the analysis found
 * out about the capture and the user's report settings:
 * <pre>
 * &lt;state version="3" created="seconds" start_time=".." stop_time=".." time_unit="nanoseconds|cycles"
 *        resolution="normal" protocol="gator" capture_subtype="linux" name="target" target_address=".."
 *        ebs_counter=".." ebs_threshold=".." application_tracing="no" parse_debug_info="yes"
 *        is_64bit="no" has_mali="no"
 *        filter_call_stacks="no" filter_kernel_addresses="no" use_inlines="yes" grouping_mode="THREAD"/&gt;
 * </pre>
 * Times are in the capture's time unit.
 */
public class StateFile
{
    public static final String FILE_NAME = "state.xml"; //$NON-NLS-1$
    /** Reports older than this must be analysed again. */
    public static final int MINIMUM_VERSION = 3;
    /**
     * While both limits are 3, only version 3 passes the load check: version 2 gets the too-old
     * reason and version 4 the too-new one.
     */
    public static final int CURRENT_VERSION = 3;

    private static final String TAG_STATE = "state"; //$NON-NLS-1$
    private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
    private static final String ATTR_CREATED = "created"; //$NON-NLS-1$
    private static final String ATTR_START_TIME = "start_time"; //$NON-NLS-1$
    private static final String ATTR_STOP_TIME = "stop_time"; //$NON-NLS-1$
    private static final String ATTR_TIME_UNIT = "time_unit"; //$NON-NLS-1$
    private static final String ATTR_RESOLUTION = "resolution"; //$NON-NLS-1$
    private static final String ATTR_PROTOCOL = "protocol"; //$NON-NLS-1$
    private static final String ATTR_CAPTURE_SUBTYPE = "capture_subtype"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_TARGET_ADDRESS = "target_address"; //$NON-NLS-1$
    private static final String ATTR_EBS_COUNTER = "ebs_counter"; //$NON-NLS-1$
    private static final String ATTR_EBS_THRESHOLD = "ebs_threshold"; //$NON-NLS-1$
    private static final String ATTR_APPLICATION_TRACING = "application_tracing"; //$NON-NLS-1$
    private static final String ATTR_PARSE_DEBUG_INFO = "parse_debug_info"; //$NON-NLS-1$
    private static final String ATTR_64BIT = "is_64bit"; //$NON-NLS-1$
    private static final String ATTR_HAS_MALI = "has_mali"; //$NON-NLS-1$
    private static final String ATTR_FILTER_CALL_STACKS = "filter_call_stacks"; //$NON-NLS-1$
    private static final String ATTR_FILTER_KERNEL_ADDRESSES = "filter_kernel_addresses"; //$NON-NLS-1$
    private static final String ATTR_USE_INLINES = "use_inlines"; //$NON-NLS-1$
    private static final String ATTR_GROUPING_MODE = "grouping_mode"; //$NON-NLS-1$
    private static final String TIME_UNIT_NANOSECONDS = "nanoseconds"; //$NON-NLS-1$
    private static final String TIME_UNIT_CYCLES = "cycles"; //$NON-NLS-1$

    /**
     * Stays 0 when the file has no state tag, and load then reports it as too old.
     */
    private int m_version;
    /**
     * Null means the state is usable; only load sets it, for a missing file or for a version
     * outside the two limits.
     */
    private @Nullable String m_invalidReason;
    private long m_created;
    private long m_startTime;
    private long m_stopTime;
    /**
     * These initial values remain for anything read does not replace, such as a missing
     * resolution, and for every field when the file is missing.
     */
    private @NonNull TimeUnit m_timeUnit = TimeUnit.NANO_SECONDS;
    private @NonNull ResolutionMode m_resolution = ResolutionMode.NORMAL;
    private @NonNull ProtocolType m_protocolType = ProtocolType.DEFAULT;
    private @NonNull CaptureSubType m_captureSubType = CaptureSubType.DEFAULT;
    private @NonNull String m_targetName = ""; //$NON-NLS-1$
    private @NonNull String m_targetAddress = ""; //$NON-NLS-1$
    /**
     * Null marks a capture sampled by time; read turns an empty or missing counter into null, and
     * hasEBS and getEBSInfo test for it.
     */
    private @Nullable String m_ebsCounter;
    private long m_ebsThreshold;
    private boolean m_applicationTracing;
    private boolean m_parseDebugInfo = true;
    private boolean m_64Bit;
    private boolean m_hasMali;
    private boolean m_filterCallStacks;
    private boolean m_filterKernelAddresses;
    private boolean m_useInlines = true;
    private ProfilingLoadOptions.@NonNull GroupingMode m_groupingMode = ProfilingLoadOptions.GroupingMode.THREAD;
    /** total samples of the current selection of the older profile model; not saved */
    private long m_cycles;

    /**
     * Reads the state of the report in _reportDirectory. A missing file gives a state
     * whose isVersionValid is false and whose invalidReason says why.
     */
    public static @NonNull StateFile load(final @NonNull File _reportDirectory, final @NonNull IProgressTracker _tracker)
            throws IOException
    {
        final StateFile result = new StateFile();
        final File file = new File(_reportDirectory, FILE_NAME);
        _tracker.setSubTaskTitle(FILE_NAME);
        // A missing file returns early with version 0 and the missing-file reason, which skips the
        // version check so the too-old reason cannot replace it.
        if (!file.isFile())
        {
            result.m_invalidReason = MessageFormat.format(ModelMessages.STATE_FILE_MISSING, file.getPath());
            return result;
        }
        try (XMLParser parser = XMLParser.create(file))
        {
            String tag;
            // Each tag that nextTag returns is checked, so a second state tag would overwrite what
            // the first one set.
            while ((tag = parser.nextTag()) != null)
            {
                if (TAG_STATE.equals(tag))
                {
                    result.read(parser);
                }
                // skip also runs after read, consuming the rest of the state element so that
                // nextTag resumes after it.
                parser.skip();
            }
        }
        // The check runs after parsing, so a file that parsed but held no state tag fails here
        // with version 0.
        if (result.m_version < MINIMUM_VERSION)
        {
            result.m_invalidReason = MessageFormat.format(ModelMessages.STATE_VERSION_TOO_OLD,
                    Integer.valueOf(result.m_version));
        }
        else if (result.m_version > CURRENT_VERSION)
        {
            result.m_invalidReason = MessageFormat.format(ModelMessages.STATE_VERSION_TOO_NEW,
                    Integer.valueOf(result.m_version));
        }
        return result;
    }

    private void read(final @NonNull XMLParser _parser)
    {
        m_version = _parser.getIntegerAttribute(ATTR_VERSION, 0);
        m_created = _parser.getLongAttribute(ATTR_CREATED, 0);
        m_startTime = _parser.getLongAttribute(ATTR_START_TIME, 0);
        m_stopTime = _parser.getLongAttribute(ATTR_STOP_TIME, 0);
        // Only the exact text "cycles" selects MILLI_CYCLES; a missing attribute or any other text
        // gives nanoseconds.
        m_timeUnit = TIME_UNIT_CYCLES.equals(_parser.getAttribute(ATTR_TIME_UNIT, TIME_UNIT_NANOSECONDS))
                ? TimeUnit.MILLI_CYCLES : TimeUnit.NANO_SECONDS;
        // Without this attribute the resolution keeps its current value, which is NORMAL on a
        // fresh state.
        final String resolution = _parser.getAttribute(ATTR_RESOLUTION, null);
        if (resolution != null)
        {
            m_resolution = ResolutionMode.fromStringValue(resolution);
        }
        m_protocolType = ProtocolType.get(_parser.getAttribute(ATTR_PROTOCOL, null));
        m_captureSubType = parseEnum(CaptureSubType.class, _parser.getAttribute(ATTR_CAPTURE_SUBTYPE, null),
                CaptureSubType.DEFAULT);
        m_targetName = _parser.getAttribute(ATTR_NAME, ""); //$NON-NLS-1$
        m_targetAddress = _parser.getAttribute(ATTR_TARGET_ADDRESS, ""); //$NON-NLS-1$
        // An empty or absent counter becomes null, so hasEBS is false and the threshold is
        // ignored.
        final String ebsCounter = _parser.getAttribute(ATTR_EBS_COUNTER, ""); //$NON-NLS-1$
        m_ebsCounter = ebsCounter.isEmpty() ? null : ebsCounter;
        m_ebsThreshold = _parser.getLongAttribute(ATTR_EBS_THRESHOLD, 0);
        // Each flag's second argument is its value when the attribute is absent: parse debug info
        // and use inlines default to true, and the others to false.
        m_applicationTracing = _parser.isAttributeSet(ATTR_APPLICATION_TRACING, false);
        m_parseDebugInfo = _parser.isAttributeSet(ATTR_PARSE_DEBUG_INFO, true);
        m_64Bit = _parser.isAttributeSet(ATTR_64BIT, false);
        m_hasMali = _parser.isAttributeSet(ATTR_HAS_MALI, false);
        m_filterCallStacks = _parser.isAttributeSet(ATTR_FILTER_CALL_STACKS, false);
        m_filterKernelAddresses = _parser.isAttributeSet(ATTR_FILTER_KERNEL_ADDRESSES, false);
        m_useInlines = _parser.isAttributeSet(ATTR_USE_INLINES, true);
        m_groupingMode = parseEnum(ProfilingLoadOptions.GroupingMode.class, _parser.getAttribute(ATTR_GROUPING_MODE, null),
                ProfilingLoadOptions.GroupingMode.THREAD);
    }

    /**
     * Matches constant names ignoring case, so the lower-case capture subtype that save writes
     * reads back as its constant; null or an unknown name gives _default, so unrecognised grouping
     * text gives THREAD.
     */
    private static <E extends Enum<E>> @NonNull E parseEnum(final Class<E> _type, final @Nullable String _name,
            final @NonNull E _default)
    {
        if (_name != null)
        {
            for (final E value : _type.getEnumConstants())
            {
                if (value.name().equalsIgnoreCase(_name))
                {
                    return value;
                }
            }
        }
        return _default;
    }

    /**
     * Writes the state back to _reportDirectory, keeping the report settings. Failures are
     * logged: the settings then apply to this session only.
     */
    public void save(final @NonNull File _reportDirectory)
    {
        // The try block closes the generator, and an IOException from creating it or writing to it
        // is logged below rather than passed on.
        try (XMLGenerator xml = XMLGenerator.create(new File(_reportDirectory, FILE_NAME)))
        {
            xml.startDocument();
            xml.startEmptyTag(TAG_STATE);
            xml.addAttribute(ATTR_VERSION, m_version);
            xml.addAttribute(ATTR_CREATED, m_created);
            xml.addAttribute(ATTR_START_TIME, m_startTime);
            xml.addAttribute(ATTR_STOP_TIME, m_stopTime);
            // Mirrors read: MILLI_CYCLES is written as "cycles" and any other unit as
            // "nanoseconds".
            xml.addAttribute(ATTR_TIME_UNIT, m_timeUnit == TimeUnit.MILLI_CYCLES ? TIME_UNIT_CYCLES : TIME_UNIT_NANOSECONDS);
            xml.addAttribute(ATTR_RESOLUTION, m_resolution.getStringValue());
            xml.addAttribute(ATTR_PROTOCOL, m_protocolType.xmlValue());
            // Written in lower case; parseEnum ignores case, so this reads back as the same
            // constant.
            xml.addAttribute(ATTR_CAPTURE_SUBTYPE, m_captureSubType.name().toLowerCase());
            xml.addAttributeNotEmpty(ATTR_NAME, m_targetName);
            xml.addAttributeNotEmpty(ATTR_TARGET_ADDRESS, m_targetAddress);
            // Counter and threshold are written only together; a time-sampled state omits both and
            // reads back with a null counter and a threshold of 0.
            if (m_ebsCounter != null)
            {
                xml.addAttribute(ATTR_EBS_COUNTER, m_ebsCounter);
                xml.addAttribute(ATTR_EBS_THRESHOLD, m_ebsThreshold);
            }
            // The third argument of each call equals the default read uses for that attribute, so
            // a flag left out because it equals that default still reads back unchanged.
            xml.addAttributeNot(ATTR_APPLICATION_TRACING, m_applicationTracing, false);
            xml.addAttributeNot(ATTR_PARSE_DEBUG_INFO, m_parseDebugInfo, true);
            xml.addAttributeNot(ATTR_64BIT, m_64Bit, false);
            xml.addAttributeNot(ATTR_HAS_MALI, m_hasMali, false);
            xml.addAttributeNot(ATTR_FILTER_CALL_STACKS, m_filterCallStacks, false);
            xml.addAttributeNot(ATTR_FILTER_KERNEL_ADDRESSES, m_filterKernelAddresses, false);
            xml.addAttributeNot(ATTR_USE_INLINES, m_useInlines, true);
            // Written as the constant's exact name; read would accept it in any case.
            xml.addAttribute(ATTR_GROUPING_MODE, m_groupingMode.name());
            xml.endDocument();
        }
        catch (final IOException e)
        {
            CommonPlugin.warning("Unable to save " + FILE_NAME + " in " + _reportDirectory, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public boolean isVersionValid()
    {
        return m_invalidReason == null;
    }

    /**
     * Currently the same test as isVersionValid: a non-null invalid reason makes the state
     * invalid.
     */
    public boolean isValid()
    {
        return isVersionValid();
    }

    public @Nullable String invalidReason()
    {
        return m_invalidReason;
    }

    public long getCreated()
    {
        return m_created;
    }

    /**
     * The length of the capture in its time unit.
     */
    public long getDuration()
    {
        // With a start of 1,000 and a stop of 5,000 the duration is 4,000, in the capture's time
        // unit; both are 0 when the file was missing.
        return m_stopTime - m_startTime;
    }

    public @NonNull TimeUnit getTimeUnit()
    {
        return m_timeUnit;
    }

    public @NonNull ResolutionMode getResolution()
    {
        return m_resolution;
    }

    public @NonNull ProtocolType getProtocolType()
    {
        return m_protocolType;
    }

    public @NonNull CaptureSubType getCaptureSubType()
    {
        return m_captureSubType;
    }

    public @NonNull String getTargetName()
    {
        return m_targetName;
    }

    public @NonNull String getTargetAddress()
    {
        return m_targetAddress;
    }

    public boolean hasEBS()
    {
        return m_ebsCounter != null;
    }

    /**
     * The event based sampling of the capture, or null when it was sampled by time.
     */
    public @Nullable EventBasedSampleInfo getEBSInfo()
    {
        final String counter = m_ebsCounter;
        // Builds a new EventBasedSampleInfo on each call from the saved counter and threshold.
        return counter == null ? null : new EventBasedSampleInfo(counter, m_ebsThreshold);
    }

    public boolean isApplicationTracingMode()
    {
        return m_applicationTracing;
    }

    public boolean isParseDebugInfoEnabled()
    {
        return m_parseDebugInfo;
    }

    public boolean is64Bit()
    {
        return m_64Bit;
    }

    public boolean hasMali()
    {
        return m_hasMali;
    }

    public boolean shouldFilterCallStacks()
    {
        return m_filterCallStacks;
    }

    public boolean shouldFilterKernelAddresses()
    {
        return m_filterKernelAddresses;
    }

    public boolean shouldUseInlines()
    {
        return m_useInlines;
    }

    public ProfilingLoadOptions.@NonNull GroupingMode profileGroupingMode()
    {
        return m_groupingMode;
    }

    /**
     * @return whether the setting changed
     */
    public boolean setFilterCallStacks(final boolean _value)
    {
        // The flag is assigned either way; setting true when it is already true returns false, and
        // setting it when it is false returns true.
        final boolean changed = m_filterCallStacks != _value;
        m_filterCallStacks = _value;
        return changed;
    }

    /**
     * @return whether the setting changed
     */
    public boolean setFilterKernelAddresses(final boolean _value)
    {
        final boolean changed = m_filterKernelAddresses != _value;
        m_filterKernelAddresses = _value;
        return changed;
    }

    /**
     * @return whether the setting changed
     */
    public boolean setUseInlines(final boolean _value)
    {
        final boolean changed = m_useInlines != _value;
        m_useInlines = _value;
        return changed;
    }

    /**
     * Not read or saved, so it is 0 after load until setCycles is called.
     */
    public long getCycles()
    {
        return m_cycles;
    }

    public void setCycles(final long _cycles)
    {
        m_cycles = _cycles;
    }

    /**
     * @return whether the setting changed
     */
    public boolean setProfileGroupingMode(final ProfilingLoadOptions.@NonNull GroupingMode _value)
    {
        // Enum constants are singletons, so != compares the values directly; setting THREAD while
        // THREAD is current returns false.
        final boolean changed = m_groupingMode != _value;
        m_groupingMode = _value;
        return changed;
    }
}
