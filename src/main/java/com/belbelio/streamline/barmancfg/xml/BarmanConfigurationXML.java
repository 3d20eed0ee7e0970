/*
 * Converts between the bare-metal agent configuration XML and `BarmanConfiguration` objects, in
 * both directions. `parse` checks the root element and its version, then hands each top-level
 * child element to a dedicated reader. Each reader consumes that element's nested tags, bounded by
 * a parser marker, and returns a value object. After the loop, `parse` checks which sections are
 * required. `writeXmlFile` emits the same elements through `XMLGenerator` in a fixed order;
 * optional sections that are null are skipped. `getEventsAndPmusXmlPaths` reads only the root
 * attributes. Every method of the outer class is static and the only fields are constants, so
 * calls share no state.
 */
package com.belbelio.streamline.barmancfg.xml;

import com.belbelio.streamline.barman.v1.BarmanHeaderDataV1;
import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.BarmanProcessorConfiguration;
import com.belbelio.streamline.barmancfg.configuration.CustomChart;
import com.belbelio.streamline.barmancfg.configuration.CustomChartSeries;
import com.belbelio.streamline.barmancfg.configuration.DWTConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DataStorageBackend;
import com.belbelio.streamline.barmancfg.configuration.DefaultConfigSettings;
import com.belbelio.streamline.barmancfg.configuration.ITMBackendConfiguration;
import com.belbelio.streamline.barmancfg.configuration.STMBackendConfiguration;
import com.belbelio.streamline.barmancfg.configuration.StreamingConfiguration;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.utils.NullChecking;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads and writes BarmanConfiguration instances to an XML file.
 */
public class BarmanConfigurationXML {

    /**
     * Attribute names shared by the readers and writers below. The parser compares them verbatim,
     * so editing one changes the file format on both sides at once.
     */
    private static final @NonNull String ATTR_CYCLE_COUNTERS = "cycle-counter";
    private static final @NonNull String ATTR_AVERAGE_SELECTION = "average_selection";
    private static final @NonNull String ATTR_AVERAGE_CORES = "average_cores";
    private static final @NonNull String ATTR_PERCENTAGE = "percentage";
    private static final @NonNull String ATTR_PER_CPU = "per_cpu";
    private static final @NonNull String ATTR_DISPLAY = "display";
    private static final @NonNull String ATTR_CLASS = "class";
    private static final @NonNull String ATTR_MULTIPLIER = "multiplier";
    private static final @NonNull String ATTR_COLOUR = "colour";
    private static final @NonNull String ATTR_UNITS = "units";
    private static final @NonNull String ATTR_SAMPLE = "sample";
    private static final @NonNull String ATTR_DESCRIPTION = "description";
    private static final @NonNull String ATTR_RENDERING_TYPE = "rendering_type";
    private static final @NonNull String ATTR_SERIES_COMPOSITION = "series_composition";
    private static final @NonNull String ATTR_CPUID = "cpuid";
    private static final @NonNull String ATTR_TYPE = "type";
    private static final @NonNull String ATTR_NAME = "name";
    private static final @NonNull String ATTR_VERSION = "version";
    private static final @NonNull String ATTR_PMUS_XML = "pmus-xml";
    private static final @NonNull String ATTR_EVENTS_XML = "events-xml";

    /**
     * Element names for the root, its top-level children and the runtime-defaults children. The
     * switch statements in the readers match incoming tags against these exact strings.
     */
    private static final @NonNull String TAG_EVENT = "event";
    private static final @NonNull String TAG_SERIES = "series";
    private static final @NonNull String TAG_CHART = "chart";
    private static final @NonNull String TAG_CUSTOM_CHARTS = "custom-charts";
        private static final @NonNull String TAG_MAX_MMAP_LAYOUT_ENTRIES = "max-mmap-layout-entries";
    private static final @NonNull String TAG_MIN_SAMPLE_PERIOD = "min-sample-period";
    private static final @NonNull String TAG_MAX_TASK_ENTRIES = "max-task-entries";
    private static final @NonNull String TAG_MAX_PROCESSORS = "max-processors";
    private static final @NonNull String TAG_ENABLE_DEBUG_LOGGING = "enable-debug-logging";
    private static final @NonNull String TAG_ENABLE_LOGGING = "enable-logging";
    private static final @NonNull String TAG_USE_BUILTIN_MEMFUNCS = "use-builtin-memfuncs";
    private static final @NonNull String TAG_CLOCK_INFO = "clock-info";
    private static final @NonNull String TAG_RUNTIME_CONFIG_DEFAULTS = "runtime-config-defaults";
    private static final @NonNull String TAG_PROCESSOR = "processor";
    private static final @NonNull String TAG_PROCESSORS = "processors";
    private static final @NonNull String TAG_ROOT = "bare-metal-agent";
    private static final @NonNull String TAG_DATA_STORE = "data-store";
    private static final @NonNull String TAG_STM_CONFIG = "stm-storage-backend-config";
    private static final @NonNull String TAG_STREAMING_CONFIG = "streaming-config";
    private static final @NonNull String TAG_ITM_CONFIG = "itm-config";
    private static final @NonNull String TAG_DWT_CONFIG = "dwt-config";
    private static final @NonNull String TAG_TARGET_NAME = "target-name";

    /**
     * Child elements of `<clock-info>`, read by `parseClockInfo` and written by `writeClockInfo`.
     */
    private static final String TAG_CLOCK_BASE = "timestamp-base";
    private static final String TAG_CLOCK_DIVISOR = "timestamp-divisor";
    private static final String TAG_CLOCK_MULTIPLIER = "timestamp-multiplier";
    private static final String TAG_CLOCK_UNIX_BASE = "unix-base";

    /**
     * `TAG_STM_HEADER_EVERY_N_RECORDS` is also the only child tag of `<streaming-config>`, both
     * when reading and when writing that section.
     */
    private static final String TAG_STM_STARTING_CHANNEL_NUMBER = "starting-channel-number";
    private static final String TAG_STM_NUMBER_OF_CHANNELS = "number-of-channels";
    private static final String TAG_STM_HEADER_EVERY_N_RECORDS = "header-every-n-records";
    private static final String TAG_STM_MASTER_IDS = "master-ids";
    /**
     * Each master id is a `<value>` element nested inside `<master-ids>`.
     */
    private static final String TAG_STM_MASTER_ID = "value";

    private static final @NonNull String TAG_ITM_PORT_NUMBER = "port-number";
    /**
     * The spelling "occuppied" is part of the format: the reader compares tag text exactly, so
     * this string must match what the files contain.
     */
    private static final @NonNull String TAG_ITM_NUM_PORTS = "occuppied-port-count";

    private static final @NonNull String TAG_DWT_PC_SAMPLING_PERIOD = "pc-sampling-period";
    
    /**
     * Written as the root `version` attribute and compared on every read. Both `parse` and
     * `getXmlAttributes` read a missing attribute as 0, so a root without a version never equals
     * this value.
     */
    private static final int XML_VERSION = 1;

    /**
     * Result holder for `getEventsAndPmusXmlPaths`. Either path may be null when the root
     * attribute is absent, empty, or could not be read.
     */
    public static class EventsAndPmusXmlPaths {
        public final @Nullable String pmusXmlPath;
        public final @Nullable String eventsXmlPath;

        public EventsAndPmusXmlPaths(@Nullable String pmusXmlPath, @Nullable String eventsXmlPath) {
            this.pmusXmlPath = pmusXmlPath;
            this.eventsXmlPath = eventsXmlPath;
        }
    }

    /**
     * Retrieves the events and pmus xml paths from the barman configuration
     *
     * @param barmanConfigPath the barman configuration file
     * @return pmusXmlPath and events xml path, each {@code null} if not present
     */
    public static @NonNull EventsAndPmusXmlPaths getEventsAndPmusXmlPaths(@NonNull String barmanConfigPath) {
        // `getXmlAttributes` returns values in the same order as the names passed, so index 0 is
        // the pmus path and index 1 the events path. I/O failures, including a missing file, give
        // both entries as null instead of an exception.
        @Nullable String[] attributes = getXmlAttributes(barmanConfigPath, ATTR_PMUS_XML, ATTR_EVENTS_XML);
        return new EventsAndPmusXmlPaths(attributes[0], attributes[1]);
    }

    /**
     * Reads a whole configuration from the stream. `processorPmuConfigurations` maps cpuid to PMU
     * description and is used to resolve and validate `<processor>` entries. `warningConsumer` may
     * be null, in which case non-fatal warnings are dropped. Any structural error is reported as
     * an `IOException` whose message names the offending element. Number-format errors from
     * `Integer.parseInt` and the unsigned parses in the ITM, DWT, STM, streaming and clock
     * sections escape as unchecked `NumberFormatException`.
     */
    public static @NonNull BarmanConfiguration parse(@NonNull InputStream stream,
            @NonNull Map<@NonNull Integer, @NonNull ProcessorPmu> processorPmuConfigurations,
            @Nullable Consumer<@NonNull String> warningConsumer) throws IOException {
        // XMl elements
        DefaultConfigSettings configSettings = null;
        // Each section starts as null, meaning "not seen yet". For runtime defaults, data store,
        // processors, custom charts, target name and clock info, a non-null value on a second
        // occurrence triggers a duplicate error. The ITM, DWT, STM and streaming sections have no
        // such check, so a later occurrence replaces an earlier one.
        DataStorageBackend dataStorageBackend = null;
        List<@NonNull BarmanProcessorConfiguration> processorConfigurations = null;
        List<@NonNull CustomChart> customCharts = null;
        String pmusXmlPath = null;
        String eventsXmlPath = null;
        STMBackendConfiguration stmConfiguration = null;
        StreamingConfiguration streamingConfiguration = null;
        DWTConfiguration dwtConfiguration = null;
        ITMBackendConfiguration itmConfiguration = null;
        String targetName = null;
        BarmanHeaderDataV1.ClockInfo clockInfo = null;
        // Parse it
        try (@NonNull
        XMLParser parser = new XMLParser(stream)) {
            String tag;
            // Root element and check version
            tag = parser.nextTag();
            // An empty document makes `nextTag` return null, which also fails this equality and
            // gives "Invalid XML document".
            if (!TAG_ROOT.equals(tag)) {
                throw new IOException("Invalid XML document");
            }
            // The default of 0 makes a root with no version attribute fail this check, just like a
            // wrong version.
            if (parser.getIntegerAttribute(ATTR_VERSION, 0) != XML_VERSION) {
                throw new IOException("Invalid version");
            }
            // Read here, while the root is still the element most recently returned by `nextTag`;
            // the next call moves on to the first child.
            pmusXmlPath = parser.getAttribute(ATTR_PMUS_XML);
            eventsXmlPath = parser.getAttribute(ATTR_EVENTS_XML);
            // Each case below either reads the element's text or lets a helper consume the
            // element's nested tags up to its marker. The next iteration therefore resumes with
            // the following top-level element. A tag not listed in the switch aborts the parse.
            while ((tag = parser.nextTag()) != null) {
                // Formatted as `<tag>`, for example `<data-store>`, and used only in error
                // messages.
                @NonNull
                String tagPath = NullChecking.neverNull(String.format("<%s>", tag));
                // Taken when the element starts. Helpers pass it to `nextTag(marker)` so that
                // their loop ends at this element's close instead of running on into its siblings.
                @NonNull
                String marker = NullChecking.neverNull(parser.getMarker());
                switch (tag) {
                case TAG_RUNTIME_CONFIG_DEFAULTS:
                    if (configSettings != null) {
                        throw new IOException(String.format("Duplicate <%s>", tag));
                    }
                    // The duplicate check above runs before parsing, so a second
                    // `<runtime-config-defaults>` is rejected even if its content is valid.
                    configSettings = parseRuntimeConfigDefaults(parser, marker);
                    break;
                case TAG_DATA_STORE:
                    // `parseElement` throws on a second `<data-store>`, because the previously
                    // parsed value is passed in as the current one.
                    dataStorageBackend = parseElement(parser, dataStorageBackend,
                            DataStorageBackend::parseXmlElementText, tagPath);
                    break;
                case TAG_ITM_CONFIG:
                    // The ITM reader validates its result and turns a validation failure into an
                    // `IOException`.
                    itmConfiguration = parseItmConfig(parser);
                    break;
                case TAG_DWT_CONFIG:
                    dwtConfiguration = parseDwtConfig(parser);
                    break;
                case TAG_STM_CONFIG:
                    stmConfiguration = parseStmConfig(parser);
                    break;
                case TAG_STREAMING_CONFIG:
                    streamingConfiguration = parseStreamingConfig(parser);
                    break;
                case TAG_PROCESSORS:
                    if (processorConfigurations != null) {
                        throw new IOException(String.format("Duplicate <%s>", tag));
                    }
                    processorConfigurations = parseProcessors(parser, marker, processorPmuConfigurations, warningConsumer);
                    break;
                case TAG_CUSTOM_CHARTS:
                    if (customCharts != null) {
                        throw new IOException(String.format("Duplicate <%s>", tag));
                    }
                    customCharts = parseCustomCharts(parser, marker);
                    break;
                case TAG_TARGET_NAME:
                    if (targetName != null) {
                        throw new IOException(String.format("Duplicate <%s>", tag));
                    }
                    // Stored as the raw element text, with no trimming or conversion.
                    targetName = parser.getText();
                    break;
                case TAG_CLOCK_INFO:
                    if (clockInfo != null) {
                        throw new IOException(String.format("Duplicate <%s>", tag));
                    }
                    clockInfo = parseClockInfo(parser);
                    break;
                default:
                    throw new IOException(String.format("Unexpected element <%s>", tag));
                }
            }
        }
        // Only runtime defaults and data store are required. Processors, custom charts and the
        // other optional sections may stay null and are passed to the constructor as null.
        if (configSettings == null) {
            throw new IOException(String.format("Missing <%s> element", TAG_RUNTIME_CONFIG_DEFAULTS));
        }
        if (dataStorageBackend == null) {
            throw new IOException(String.format("Missing <%s> element", TAG_DATA_STORE));
        }
        // A section that is optional in general becomes required here. With `STM_INTERFACE`
        // selected but no `<stm-storage-backend-config>`, the whole parse fails.
        if (dataStorageBackend.equals(DataStorageBackend.STM_INTERFACE) && stmConfiguration == null) {
            throw new IOException(String.format("Missing <%s> element - required when STM is selected storage backend", TAG_STM_CONFIG));
        }
        return new BarmanConfiguration(pmusXmlPath, eventsXmlPath, dataStorageBackend, configSettings,
                processorConfigurations, customCharts, stmConfiguration, streamingConfiguration, dwtConfiguration, itmConfiguration, targetName, clockInfo);
    }

    /**
     * Reads `<itm-config>`. Both children are decimal only, because `Integer.parseInt` rejects a
     * "0x" prefix. The parsed int is narrowed to a byte, so 300 becomes 44 and 255 becomes -1. A
     * child that is absent leaves whatever value `ITMBackendConfiguration` was constructed with.
     */
    private static ITMBackendConfiguration parseItmConfig(@NonNull XMLParser parser) throws IOException {
        @NonNull ITMBackendConfiguration result = new ITMBackendConfiguration();
        String marker = parser.getMarker();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            switch (tag) {
                case TAG_ITM_PORT_NUMBER:
                    int portNumber = Integer.parseInt(parser.getText());
                    result.setPortNumber((byte) portNumber);
                    break;
                case TAG_ITM_NUM_PORTS:
                    int numPorts = Integer.parseInt(parser.getText());
                    result.setNumPortsUsed((byte) numPorts);
                    break;
                default:
                    throw new IOException(String.format("Invalid <%s> element in ITM configuration", tag));
            }
        }
        // `validate` runs only after every child has been read, so it sees the final combination
        // of port number and port count. Any `Throwable` it raises becomes an `IOException`
        // carrying only its message.
        try {
            result.validate();
        } catch (Throwable e) {
            throw new IOException(e.getMessage());
        }
        return result;
    }

    /**
     * Reads `<dwt-config>`. The only accepted child is the PC sampling period in plain decimal.
     * Unlike ITM, no validation step follows.
     */
    private static DWTConfiguration parseDwtConfig(@NonNull XMLParser parser) throws IOException {
        @NonNull DWTConfiguration result = new DWTConfiguration();
        String marker = parser.getMarker();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            switch (tag) {
                case TAG_DWT_PC_SAMPLING_PERIOD:
                    int pcSamplingPeriod = Integer.parseInt(parser.getText());
                    result.setPCSamplingPeriod(pcSamplingPeriod);
                    break;
                default:
                    throw new IOException(String.format("Invalid <%s> element in DWT configuration", tag));
            }
        }
        return result;
    }

    /**
     * Parses the STM element
     *
     * @param parser The current parser
     * @return {@link STMBackendConfiguration}
     * @throws IOException if the element is malformed or cannot be read
     */
    public static STMBackendConfiguration parseStmConfig(@NonNull XMLParser parser)
            throws NullPointerException, IOException {
        // Children may appear in any order and any number of times. Channel values overwrite each
        // other, while each `<value>` under `<master-ids>` is appended to the collection returned
        // by `getMasterIds`.
        STMBackendConfiguration result = new STMBackendConfiguration();
        String marker = parser.getMarker();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            switch (tag) {
                case TAG_STM_STARTING_CHANNEL_NUMBER: {
                    // Accepts either "0x"-prefixed hex or plain decimal, for example "0x10" and
                    // "16" both give 16.
                    int startingChannelNumber = parseHexOrDecimal(parser);
                    result.setMinChannelNumber(startingChannelNumber);
                }
                    break;
                case TAG_STM_NUMBER_OF_CHANNELS: {
                    int numberOfChannels = parseHexOrDecimal(parser);
                    result.setNumberOfChannels(numberOfChannels);
                }
                    break;
                case TAG_STM_MASTER_IDS: {
                    @NonNull
                    String marker2 = parser.getMarker();
                    String tag2;
                    while ((tag2 = parser.nextTag(marker2)) != null) {
                        switch (tag2) {
                            case TAG_STM_MASTER_ID: {
                                int masterId = parseHexOrDecimal(parser);
                                result.getMasterIds().add(masterId);
                            }
                                break;
                            default:
                                throw new IOException(String.format("Unexpected element <%s> in <%s>", tag2, TAG_STM_MASTER_ID));
                        }
                    }
                    break;
                }
                default:
                    throw new IOException(String.format("Unexpected element <%s>", tag));
            }
        }

        return result;
    }

    /**
     * Parses the element text in either decimal or hexadecimal
     *
     * @param parser xml parser
     * @return the parsed value
     * @throws NumberFormatException If the string cannot be parsed
     */
    private static int parseHexOrDecimal(@NonNull XMLParser parser) throws IOException {
        // The "0x" check is case-sensitive, so "0X10" takes the decimal branch and throws
        // `NumberFormatException`. The parse is unsigned, so the full 32-bit range is accepted and
        // wraps to negative ints: "0xffffffff" and "4294967295" both give -1. A value above that
        // range, or containing a minus sign, throws `NumberFormatException`.
        int address;
        String addressString = parser.getText();
        if (addressString.startsWith("0x")) {
            // Removes the prefix before parsing in base 16, so "0x1f" is read as "1f", which is
            // 31.
            address = Integer.parseUnsignedInt(addressString.replace("0x", ""), 16);
        } else {
            address = Integer.parseUnsignedInt(addressString, 10);
        }
        return address;
    }

    /**
     * Parses the element text in either decimal or hexadecimal (64-bit version)
     *
     * @param parser xml parser
     * @return the parsed value
     * @throws NumberFormatException If the string cannot be parsed
     */
    private static long parseLongHexOrDecimal(@NonNull XMLParser parser) throws IOException {
        // The same rules as `parseHexOrDecimal`, widened to 64 bits: "0xffffffffffffffff" parses
        // to -1L, and a value with a minus sign throws `NumberFormatException`.
        long address;
        String addressString = parser.getText();
        if (addressString.startsWith("0x")) {
            address = Long.parseUnsignedLong(addressString.replace("0x", ""), 16);
        } else {
            address = Long.parseUnsignedLong(addressString, 10);
        }
        return address;
    }

    /**
     * Creates or truncates the file, then writes the root with its version and optional path
     * attributes, followed by the sections in a fixed order. The reader accepts top-level sections
     * in any order, so this order only affects the layout of the file. The generator sits in the
     * inner try so that it is closed before the file stream.
     */
    public static void writeXmlFile(@NonNull BarmanConfiguration configuration, @NonNull File file)
            throws FileNotFoundException, IOException {
        try (@NonNull
                FileOutputStream stream = new FileOutputStream(file)) {
            try (@NonNull
            XMLGenerator generator = new XMLGenerator(stream)) {
                generator.startDocument();
                generator.startTag(TAG_ROOT);
                generator.addAttribute(ATTR_VERSION, XML_VERSION);
                // Each path attribute is written only when set. Once read back, an absent
                // attribute gives a null path again.
                if (configuration.getPmusXmlPath() != null) {
                    generator.addAttribute(ATTR_PMUS_XML, configuration.getPmusXmlPath());
                }
                if (configuration.getEventsXmlPath() != null) {
                    generator.addAttribute(ATTR_EVENTS_XML, configuration.getEventsXmlPath());
                }
                writeXml(generator, configuration.getConfigSettings());
                // The text written here must be a value that
                // `DataStorageBackend.parseXmlElementText` accepts, or the file will not parse
                // back.
                addTextTag(generator, TAG_DATA_STORE,
                        configuration.getDataStorageBackend().getXmlValue());
                // A `String` argument selects the `Object` overload of `addTextTag`, which writes
                // the text produced by `String.valueOf`.
                addTextTag(generator, TAG_TARGET_NAME, configuration.getTargetName());
                // Each write helper from here on skips its section when the value is null, so
                // absent optional sections stay absent after a round trip.
                writeClockInfo(generator, configuration.getClockInfo());
                writeStmConfig(generator, configuration.getStmConfiguration());
                writeStreamingConfig(generator, configuration.getStreamingConfiguration());
                writeDwtConfig(generator, configuration.getDWTConfiguration());
                writeItmConfig(generator, configuration.getITMConfiguration());
                // The processors and custom-charts elements are always written, even when their
                // lists are empty.
                writeProcessorsXml(generator, configuration.getProcessors());
                writeChartsXml(generator, configuration.getCustomCharts());
                // Closes the root element opened above. `endDocument` must come after it.
                generator.endTag();
                generator.endDocument();
            }
        }
    }

    /**
     * Writes the period as plain decimal, which `parseDwtConfig` reads back with
     * `Integer.parseInt`. Nothing is written when the configuration is null.
     */
    private static void writeDwtConfig(@NonNull XMLGenerator generator, final @Nullable DWTConfiguration dwtConfiguration) throws IOException {
        if (dwtConfiguration != null) {
            int period = dwtConfiguration.getPCSamplingPeriod();
            generator.startTag(TAG_DWT_CONFIG);
            generator.startTag(TAG_DWT_PC_SAMPLING_PERIOD);
            generator.addText(Integer.toString(period));
            generator.endTag();
            generator.endTag();
        }
    }

    /**
     * Each byte is widened to int and written as signed decimal, so a stored -1 is written as
     * "-1". `parseItmConfig` reads "-1" with `parseInt` and narrows it back to the same byte.
     */
    private static void writeItmConfig(@NonNull XMLGenerator generator, final @Nullable ITMBackendConfiguration itmConfiguration) throws IOException {
        if (itmConfiguration != null) {
            byte portNumber = itmConfiguration.getPortNumber();
            byte numPorts = itmConfiguration.getNumPortsUsed();
            generator.startTag(TAG_ITM_CONFIG);
            generator.startTag(TAG_ITM_PORT_NUMBER);
            generator.addText(Integer.toString(portNumber));
            generator.endTag();
            generator.startTag(TAG_ITM_NUM_PORTS);
            generator.addText(Integer.toString(numPorts));
            generator.endTag();
            generator.endTag();
        }
    }

    /**
     * Writes `<streaming-config>` containing only the header interval, using the tag shared with
     * the STM constants. `parseStreamingConfig` reads it back through `parseHexOrDecimal`.
     */
    public static void writeStreamingConfig(@NonNull XMLGenerator generator,
            @Nullable StreamingConfiguration streamingConfiguration) throws IOException {
        if (streamingConfiguration != null) {
            @NonNull
            StreamingConfiguration config = NullChecking.neverNull(streamingConfiguration);
            generator.startTag(TAG_STREAMING_CONFIG);
            generator.startTag(TAG_STM_HEADER_EVERY_N_RECORDS);
            generator.addText(Long.toString(config.getHeaderEveryNRecords()));
            generator.endTag();
            generator.endTag();
        }
    }

    /**
     * Writes the four clock values as decimal text. `parseClockInfo` reads them back through the
     * decimal branch of `parseLongHexOrDecimal`, and defaults any child that is missing.
     */
    public static void writeClockInfo(XMLGenerator generator, BarmanHeaderDataV1.@Nullable ClockInfo clockInfo) throws IOException {
        if (clockInfo != null) {
            generator.startTag(TAG_CLOCK_INFO);
            generator.startTag(TAG_CLOCK_BASE);
            generator.addText(Long.toString(clockInfo.getTimestampBase()));
            generator.endTag();
            generator.startTag(TAG_CLOCK_UNIX_BASE);
            generator.addText(Long.toString(clockInfo.getUnixBaseNs()));
            generator.endTag();
            generator.startTag(TAG_CLOCK_MULTIPLIER);
            generator.addText(Long.toString(clockInfo.getTimestampMultiplier()));
            generator.endTag();
            generator.startTag(TAG_CLOCK_DIVISOR);
            generator.addText(Long.toString(clockInfo.getTimestampDivisor()));
            generator.endTag();
            generator.endTag();
        }
    }

    /**
     * Writes the STM configuration element, if present
     *
     * @param generator xml generator, already opened
     * @param stmConfiguration the STM configuration, may be {@code null}
     * @throws IOException if writing the STM configuration fails
     */
    public static void writeStmConfig(XMLGenerator generator, @Nullable STMBackendConfiguration stmConfiguration)
            throws IOException {
        // Channel numbers are written in decimal and master ids in hex. `parseStmConfig` accepts
        // both forms through `parseHexOrDecimal`.
        if (stmConfiguration != null) {
            @NonNull
            STMBackendConfiguration config = NullChecking.neverNull(stmConfiguration);
            generator.startTag(TAG_STM_CONFIG);
            generator.startTag(TAG_STM_STARTING_CHANNEL_NUMBER);
            generator.addText(Long.toString(config.getMinChannelNumber()));
            generator.endTag();
            generator.startTag(TAG_STM_NUMBER_OF_CHANNELS);
            generator.addText(Long.toString(config.getNumberOfChannels()));
            generator.endTag();
            generator.startTag(TAG_STM_MASTER_IDS);
            for (Integer masterId : config.getMasterIds()) {
                generator.startTag(TAG_STM_MASTER_ID);
                // Hex output round-trips for negative ids too: -1 is written as "0xffffffff",
                // which the unsigned parse reads back as -1. Likewise 18 becomes "0x12", which
                // reads back as 18.
                generator.addText(String.format("0x%x", masterId));
                generator.endTag();
            }
            generator.endTag();
            generator.endTag();
        }
    }

    /**
     * Each primitive overload boxes its value and delegates to the `Object` version. A boolean is
     * therefore written as "true" or "false", the exact spellings `booleanText` accepts.
     */
    private static void addTextTag(@NonNull XMLGenerator generator, @NonNull String tag, boolean value)
            throws IOException {
        addTextTag(generator, tag, Boolean.valueOf(value));
    }

    private static void addTextTag(@NonNull XMLGenerator generator, @NonNull String tag, int value)
            throws IOException {
        addTextTag(generator, tag, Integer.valueOf(value));
    }

    private static void addTextTag(@NonNull XMLGenerator generator, @NonNull String tag, long value)
            throws IOException {
        addTextTag(generator, tag, Long.valueOf(value));
    }

    /**
     * Writes `<tag>text</tag>`, where the text comes from `String.valueOf`.
     */
    private static void addTextTag(@NonNull XMLGenerator generator, @NonNull String tag, Object value)
            throws IOException {
        generator.startTag(tag);
        generator.addText(String.valueOf(value));
        generator.endTag();
    }

    /**
     * Matches only the exact lowercase words, so "True", "1" or an empty string throw an
     * `IOException` that quotes the value.
     */
    private static @NonNull Boolean booleanText(String text) throws IOException {
        if ("true".equals(text)) {
            return NullChecking.neverNull(Boolean.TRUE);
        } else if ("false".equals(text)) {
            return NullChecking.neverNull(Boolean.FALSE);
        } else {
            throw new IOException(String.format("Invalid boolean value: '%s'", text));
        }
    }

    /**
     * Reads the requested attributes from the root element of the file. Read errors are ignored.
     *
     * @param barmanConfigPath the barman configuration file
     * @param attrNames the attribute names to read
     * @return array of corresponding attributes to attrNames, the position in the array is the same as the position in the attrNames
     * array; an entry is {@code null} if the attribute is missing or empty, or if the root element doesn't exist or is not declared
     * with the correct version
     */
    private static @Nullable String @NonNull [] getXmlAttributes(@NonNull String barmanConfigPath, @NonNull String... attrNames) {

        // Every entry starts as null and is filled only for a non-empty attribute on a root that
        // has the expected version. The file is read only up to its first tag.
        @Nullable String[] result = new String[attrNames.length];
        try (FileInputStream stream = new FileInputStream(barmanConfigPath)) {
            try (@NonNull
            XMLParser parser = new XMLParser(stream)) {
                String tag = parser.nextTag();
                if (TAG_ROOT.equals(tag) && parser.getIntegerAttribute(ATTR_VERSION, 0) == XML_VERSION) {
                    for (int i = 0; i < attrNames.length; i++) {
                        String attrValue = parser.getAttribute(attrNames[i]);
                        if (attrValue != null && !attrValue.isEmpty()) {
                            result[i] = attrValue;
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Returns a nullable `Boolean`, so that an absent attribute (null) stays distinct from an
     * explicit "false". The annotation suppresses the static-analysis warning about returning null
     * from a `Boolean` method.
     */
    @SuppressFBWarnings("NP_BOOLEAN_RETURN_NULL")
    private static @Nullable Boolean optionalBooleanText(@Nullable String text) throws IOException {
        // Null or empty text means "not specified". Any other text must be exactly "true" or
        // "false".
        if (text != null && !text.isEmpty()) {
            return booleanText(text);
        }
        return null;
    }

    /**
     * Matches the text against the constant names, ignoring case. This pairs with the writers,
     * which emit `name().toLowerCase()`. Null or empty text gives null, and unknown text throws an
     * `IOException` that includes `tagPath`.
     */
    private static <T extends Enum<T>> @Nullable T optionalEnumText(@NonNull T @NonNull [] values, @Nullable String text,
            String tagPath) throws IOException {
        if (text != null && !text.isEmpty()) {
            for (T value : values) {
                if (value.name().equalsIgnoreCase(text)) {
                    return value;
                }
            }
            throw new IOException(String.format("Invalid value in %s: %s", tagPath, text));
        }
        return null;
    }

    private static <T> @Nullable T optionalValueText(@Nullable String text,
            @NonNull Function<String, T> transformer, String tagPath) throws IOException {
        try {
            if (text != null && !text.isEmpty()) {
                return NullChecking.neverNull(transformer.apply(text));
            }
        } catch (Throwable t) {
            throw new IOException(String.format("Failed to parse %s: '%s'", tagPath, text), t);
        }
        return null;
    }

    /**
     * Reads each `<chart>` element's attributes, then its `<series>` children. Charts are
     * collected in a `TreeMap` keyed by `getKeyName`, which serves two purposes: two charts whose
     * key names are equal are rejected as duplicates, and the returned list is sorted by key name
     * rather than in document order.
     */
    private static @NonNull List<@NonNull CustomChart> parseCustomCharts(@NonNull XMLParser parser,
            @NonNull String marker) throws IOException {
        @NonNull
        Map<String, CustomChart> map = new TreeMap<>();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            @NonNull
            String tagPath = NullChecking.neverNull(String.format("<%s>/<%s>", TAG_CUSTOM_CHARTS, tag));
            switch (tag) {
            case TAG_CHART:
                @NonNull
                String name = NullChecking.neverNull(parser.getAttribute(ATTR_NAME));
                // Every optional attribute becomes null when absent. The enum attributes must name
                // a constant, and the boolean attributes must be exactly "true" or "false".
                SeriesComposition seriesComposition = optionalEnumText(SeriesComposition.values(),
                        parser.getAttribute(ATTR_SERIES_COMPOSITION),
                        String.format("%s/@%s", tagPath, ATTR_SERIES_COMPOSITION));
                GraphRenderingType renderingType = optionalEnumText(GraphRenderingType.values(),
                        parser.getAttribute(ATTR_RENDERING_TYPE),
                        String.format("%s/@%s", tagPath, ATTR_RENDERING_TYPE));
                Boolean averageSelection = optionalBooleanText(parser.getAttribute(ATTR_AVERAGE_SELECTION));
                Boolean averageCores = optionalBooleanText(parser.getAttribute(ATTR_AVERAGE_CORES));
                Boolean percentage = optionalBooleanText(parser.getAttribute(ATTR_PERCENTAGE));
                Boolean perCpu = optionalBooleanText(parser.getAttribute(ATTR_PER_CPU));
                // The chart's own marker is taken here, right after its attributes are read, so
                // the series loop stops at this chart's closing tag.
                List<@NonNull CustomChartSeries> series = parseCustomChartSeries(parser,
                        NullChecking.neverNull(parser.getMarker()), name);
                // This check runs only after the series have been consumed. A chart whose
                // composition cannot be switched to is rejected even if all its series are valid.
                if (seriesComposition != null && !seriesComposition.canBeSwitchedTo()) {
                    throw new IOException(String.format("Invalid seriesComposition %s in element %s",
                            parser.getAttribute(ATTR_SERIES_COMPOSITION), tagPath));
                }
                CustomChart newChart = new CustomChart(name, seriesComposition, renderingType, averageSelection, averageCores,
                        percentage, perCpu, series);
                // `put` returns the chart previously stored under the same key name, so a non-null
                // result identifies the clash and both names go into the message.
                CustomChart oldChart = map.put(newChart.getKeyName(), newChart);
                if (oldChart != null) {
                    throw new IOException(String.format("Duplicate (or too similar) named chart: '%s' vs '%s'",
                            newChart.getName(), oldChart.getName()));
                }
                break;
            default:
                throw new IOException(String.format("Unexpected element %s", tagPath));
            }
        }
        // A copy of the values in key order. An empty `<custom-charts>` gives an empty list, which
        // the caller stores instead of null.
        return new ArrayList<>(map.values());
    }

    /**
     * A child that is missing keeps its default: base 0, multiplier 1, divisor 1, Unix base 0. An
     * empty `<clock-info>` therefore yields a 1:1 scale with zero offsets. A repeated child
     * overwrites the earlier value.
     */
    public static BarmanHeaderDataV1.@NonNull ClockInfo parseClockInfo(@NonNull XMLParser parser) throws IOException {
        long timestampBase= 0;
        long timestampDivisor = 1;
        long timestampMultiplier = 1;
        long unixBaseNs = 0;
        String marker = parser.getMarker();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            @NonNull
            String tagPath = NullChecking.neverNull(String.format("<%s>/<%s>", TAG_CLOCK_INFO, tag));
            switch (tag) {
                case TAG_CLOCK_BASE:
                    timestampBase = parseLongHexOrDecimal(parser);
                    break;
                case TAG_CLOCK_DIVISOR:
                    timestampDivisor = parseLongHexOrDecimal(parser);
                    break;
                case TAG_CLOCK_MULTIPLIER:
                    timestampMultiplier = parseLongHexOrDecimal(parser);
                    break;
                case TAG_CLOCK_UNIX_BASE:
                    unixBaseNs = parseLongHexOrDecimal(parser);
                    break;
                default:
                    throw new IOException(String.format("Unexpected element %s", tagPath));
            }
        }

        // The constructor takes the multiplier before the divisor, which is not the order of the
        // local declarations; swapping these arguments would invert the scale.
        return new BarmanHeaderDataV1.ClockInfo(timestampBase, timestampMultiplier, timestampDivisor, unixBaseNs);
    }

    /**
     * Reads the `<series>` children of one chart, rejecting duplicates by `getKeyName` through a
     * `TreeMap`. `chartName` is used only in error messages. The result is sorted by key name.
     */
    private static @NonNull List<@NonNull CustomChartSeries> parseCustomChartSeries(@NonNull XMLParser parser,
            @NonNull String marker, @NonNull String chartName) throws IOException {
        @NonNull
        Map<String, CustomChartSeries> map = new TreeMap<>();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            @NonNull
            String tagPath = NullChecking.neverNull(String.format("<%s>/<%s>/<%s>", TAG_CUSTOM_CHARTS,
                    TAG_CHART, tag));
            switch (tag) {
            case TAG_SERIES:
                @NonNull
                String name = NullChecking.neverNull(parser.getAttribute(ATTR_NAME));
                // Units and description are kept exactly as they appear, or null when absent.
                // Sample, class, display, multiplier and colour go through the optional
                // converters.
                String units = parser.getAttribute(ATTR_UNITS);
                Boolean sample = optionalBooleanText(parser.getAttribute(ATTR_SAMPLE));
                CounterClass clazz = optionalEnumText(CounterClass.values(), parser.getAttribute(ATTR_CLASS),
                        String.format("%s/@%s", tagPath, ATTR_CLASS));
                CounterDisplay display = optionalEnumText(CounterDisplay.values(), parser.getAttribute(ATTR_DISPLAY),
                        String.format("%s/@%s", tagPath, ATTR_DISPLAY));
                Double multiplier = optionalValueText(parser.getAttribute(ATTR_MULTIPLIER), Double::parseDouble,
                        String.format("%s/@%s", tagPath, ATTR_MULTIPLIER));
                // `Integer.decode` accepts the "0x" form the writer emits, as well as decimal and
                // "#" hex, so "0xff0000" and "16711680" give the same colour.
                Integer colour = optionalValueText(parser.getAttribute(ATTR_COLOUR), Integer::decode,
                        String.format("%s/@%s", tagPath, ATTR_COLOUR));
                String description = parser.getAttribute(ATTR_DESCRIPTION);
                CustomChartSeries newSeries = new CustomChartSeries(name, units, sample, multiplier, clazz, display,
                        colour, description);
                // The duplicate check runs before the class and display checks, so a duplicate
                // name is reported even if the series is otherwise invalid.
                CustomChartSeries oldSeries = map.put(newSeries.getKeyName(), newSeries);
                if (oldSeries != null) {
                    throw new IOException(String.format("Duplicate (or too similar) series '%s' vs '%s' in '%s'",
                            newSeries.getName(), oldSeries.getName(), chartName));
                }
                // These checks use the values the constructed series reports, not the raw
                // attributes.
                if (!newSeries.getDisplay().isCompatibleWith(newSeries.getClazz())) {
                    throw new IOException(String.format("Incompatible class and display values for series '%s' in '%s'",
                            name, chartName));
                }
                if (newSeries.getClazz().isActivity()) {
                    throw new IOException(
                            String.format("Activity charts are not supported for series '%s' in '%s'", name, chartName));
                }
                break;
            default:
                throw new IOException(String.format("Unexpected element %s", tagPath));
            }
        }

        return new ArrayList<>(map.values());
    }

    /**
     * Reads the current element's text through `transformer`, rejecting a second occurrence of the
     * element. The caller passes the value parsed so far as `value`, so a non-null value means the
     * element was already seen. Exceptions thrown by the transformer, such as
     * `NumberFormatException` from `Integer.decode`, propagate unwrapped.
     */
    @SuppressWarnings("nullness")
    private static <T extends @Nullable Object> @NonNull T parseElement(@NonNull XMLParser parser,
            @Nullable T value, @NonNull ThrowingFunction<String, T, IOException> transformer, @NonNull String tagPath)
            throws IOException {
        if (value != null) {
            throw new IOException(String.format("Duplicate %s", tagPath));
        }
        return NullChecking.neverNull(transformer.apply(parser.getText()));
    }

    /**
     * Collects the event types of one `<processor>`. Each must exist in
     * `processorPmu.getEvents()`. The `HashSet` collapses repeated types, so two `<event
     * type="0x11"/>` entries give a single 17.
     */
    private static @NonNull Set<@NonNull Integer> parseProcessorEvents(@NonNull XMLParser parser,
            @NonNull String marker, @NonNull String parentPath, @NonNull ProcessorPmu processorPmu)
            throws IOException {
        Set<@NonNull Integer> result = new HashSet<>();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            String tagPath = NullChecking.neverNull(String.format("%s/<%s>", parentPath, tag));
            switch (tag) {
            case TAG_EVENT:
                Integer type;
                // A missing `type` attribute is an error. `Integer.decode` then accepts "0x11",
                // "17" or "#11" for the same value.
                if (parser.hasAttribute(ATTR_TYPE)) {
                    // NOTE: parsing decimal and hexadecimal format is correct, see Integer.decode
                    type = NullChecking.neverNull(Integer.decode(parser.getAttribute(ATTR_TYPE)));
                } else {
                    throw new IOException(String.format("Missing %s attribute in element %s", ATTR_TYPE, tagPath));
                }
                // Added before the validity check, but a failure throws and the set is discarded,
                // so the order does not change the outcome.
                result.add(NullChecking.neverNull(type));
                if (!processorPmu.getEvents().containsKey(type)) {
                    throw new IOException(String.format("Invalid event type %s in %s", type, tagPath));
                }
                break;
            default:
                throw new IOException(String.format("Unexpected element %s", tagPath));
            }
        }
        return result;
    }

    /**
     * Resolves each `<processor>` to a `ProcessorPmu`, either by `cpuid` or by name, and rejects a
     * PMU that was already used by an earlier entry. The `TreeSet` records the PMUs used so far.
     * The section must contain at least one processor. A missing `<processors>` element, by
     * contrast, is accepted by `parse` and leaves the list null.
     */
    private static @NonNull List<@NonNull BarmanProcessorConfiguration> parseProcessors(@NonNull XMLParser parser,
            @NonNull String marker, @NonNull Map<@NonNull Integer, @NonNull ProcessorPmu> processorPmus,
            @Nullable Consumer<@NonNull String> warningConsumer) throws IOException {
        @NonNull
        Set<@NonNull ProcessorPmu> pmus = new TreeSet<>();
        List<@NonNull BarmanProcessorConfiguration> result = new ArrayList<>();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            @NonNull
            String tagPath = NullChecking.neverNull(String.format("<%s>/<%s>", TAG_PROCESSORS, tag));
            switch (tag) {
            case TAG_PROCESSOR:
                ProcessorPmu pmuFound = null;
                boolean hasName = parser.hasAttribute(ATTR_NAME);
                boolean hasCpuid = parser.hasAttribute(ATTR_CPUID);
                // When both attributes are present, `cpuid` wins. The warning is emitted only if a
                // consumer was supplied; either way, parsing continues with the cpuid branch.
                if (hasName && hasCpuid && warningConsumer != null) {
                    warningConsumer.accept(String.format("Name is ignored in %s if %s attribute is specified", tagPath, ATTR_CPUID));
                } else if (!hasName && !hasCpuid) {
                    throw new IOException(String.format("Missing %s or %s attribute in %s", ATTR_NAME, ATTR_CPUID, tagPath));
                }
                if (!hasCpuid) {
                    // Use the processor name
                    assert hasName;
                    @Nullable String name = parser.getAttribute(ATTR_NAME);
                    // Priority 1: exact match with processor names in pmus.xml
                    for (ProcessorPmu pmu: processorPmus.values()) {
                        if (pmu.getId().equals(name)) {
                            pmuFound = pmu;
                            if (pmus.contains(pmu)) {
                                throw new IOException(String.format(
                                        "Processor variant %s='%s' used in multiple %s entries in '%s'",
                                        ATTR_NAME, name, TAG_PROCESSOR, tagPath));
                            }
                        }
                    }
                    // Priority 2: exact match with counter set
                    if (pmuFound == null) {
                        // Reached only when no PMU id matched. The name is then compared against
                        // each PMU's counter set, with the same reuse check.
                        for (ProcessorPmu pmu: processorPmus.values()) {
                            if (pmu.getCounterSet().equals(name)) {
                                pmuFound = pmu;
                                if (pmus.contains(pmu)) {
                                    throw new IOException(String.format(
                                            "Processor variant %s='%s' used in multiple %s entries in '%s'",
                                            ATTR_NAME, name, TAG_PROCESSOR, tagPath));
                                }
                            }
                        }
                    }
                    if (pmuFound == null) {
                        throw new IOException(String.format("Invalid %s value: '%s'", tagPath, name));
                    }
                } else {
                    // Use the cpuid attribute
                    String cpuidText = parser.getAttribute(ATTR_CPUID);
                    // NOTE: parsing decimal and hexadecimal format is correct, see Integer.decode
                    Integer cpuid = Integer.decode(cpuidText);
                    // Direct lookup by map key. The writer emits a processor's first cpuid, so a
                    // written file resolves through this branch when read back.
                    pmuFound = processorPmus.get(cpuid);
                    if (pmuFound == null) {
                        throw new IOException(String.format("Invalid %s value: '%s'", tagPath, cpuidText));
                    }
                    if (pmus.contains(pmuFound)) {
                        throw new IOException(String.format(
                                "Processor variant %s=0x%s used in multiple %s entries in '%s'",
                                ATTR_CPUID, Integer.toHexString(cpuid), TAG_PROCESSOR, tagPath));
                    }
                }
                // Absent gives null through `optionalBooleanText`, which is then passed to the
                // `BarmanProcessorConfiguration` constructor as is.
                String cycleCounters = parser.getAttribute(ATTR_CYCLE_COUNTERS);
                Set<@NonNull Integer> events = parseProcessorEvents(parser, NullChecking.neverNull(parser.getMarker()),
                        tagPath, NullChecking.neverNull(pmuFound));
                result.add(new BarmanProcessorConfiguration(NullChecking.neverNull(pmuFound),
                        optionalBooleanText(cycleCounters), events));
                // Recorded only after the events parsed successfully, so that later entries naming
                // the same PMU are rejected.
                pmus.add(pmuFound);
                break;
            default:
                throw new IOException(String.format("Unexpected element %s", tagPath));
            }
        }
        // An empty `<processors>` element is rejected here, unlike an absent one.
        if (result.isEmpty()) {
            throw new IOException("No processors provided");
        }
        return result;
    }

    /**
     * Reads the seven runtime settings, each at most once. `parseElement` rejects repeats, and an
     * unknown child is an error.
     */
    private static @NonNull DefaultConfigSettings parseRuntimeConfigDefaults(@NonNull XMLParser parser, @NonNull String marker)
            throws IOException {
        @Nullable Boolean useBuiltinMemfuncs = null;
        @Nullable Boolean enableDebugLogging = null;
        @Nullable Boolean enableLogging = null;
        @Nullable Integer maxProcessors = null;
        @Nullable Integer maxTaskEntries = null;
        @Nullable Integer maxMmapLayoutEntries = null;
        @Nullable Long minSamplePeriod = null;
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            @NonNull
            String tagPath = NullChecking.neverNull(String.format("<%s>/<%s>", TAG_RUNTIME_CONFIG_DEFAULTS, tag));
            switch (tag) {
            case TAG_USE_BUILTIN_MEMFUNCS:
                useBuiltinMemfuncs = parseElement(parser, useBuiltinMemfuncs, BarmanConfigurationXML::booleanText, tagPath);
                break;
            case TAG_ENABLE_DEBUG_LOGGING:
                enableDebugLogging = parseElement(parser, enableDebugLogging, BarmanConfigurationXML::booleanText, tagPath);
                break;
            case TAG_ENABLE_LOGGING:
                enableLogging = parseElement(parser, enableLogging, BarmanConfigurationXML::booleanText, tagPath);
                break;
            case TAG_MAX_PROCESSORS:
                // `Integer.decode` allows hex, so `<max-processors>0x10</max-processors>` gives
                // 16.
                maxProcessors = parseElement(parser, maxProcessors, Integer::decode, tagPath);
                break;
            case TAG_MAX_TASK_ENTRIES:
                maxTaskEntries = parseElement(parser, maxTaskEntries, Integer::decode, tagPath);
                break;
            case TAG_MAX_MMAP_LAYOUT_ENTRIES:
                maxMmapLayoutEntries = parseElement(parser, maxMmapLayoutEntries, Integer::decode, tagPath);
                break;
            case TAG_MIN_SAMPLE_PERIOD:
                minSamplePeriod = parseElement(parser, minSamplePeriod, Long::decode, tagPath);
                break;
            default:
                throw new IOException(String.format("Unexpected element %s", tagPath));
            }
        }
        // Defaults for children that are absent: logging off, debug logging off, built-in memory
        // functions on, one processor, and zero for task entries, mmap layout entries and the
        // minimum sample period. An empty element therefore yields exactly these values.
        return new DefaultConfigSettings(enableLogging != null ? enableLogging.booleanValue() : false,
                enableDebugLogging != null ? enableDebugLogging.booleanValue() : false,
                useBuiltinMemfuncs != null ? useBuiltinMemfuncs.booleanValue() : true,
                maxProcessors != null ? maxProcessors.intValue() : 1,
                maxTaskEntries != null ? maxTaskEntries.intValue() : 0,
                maxMmapLayoutEntries != null ? maxMmapLayoutEntries.intValue() : 0,
                minSamplePeriod != null ? minSamplePeriod.longValue() : 0);
    }

    /**
     * Always writes `<custom-charts>`. An empty list produces an empty element, which reads back
     * as an empty list rather than null.
     */
    private static void writeChartsXml(@NonNull XMLGenerator generator, @NonNull List<@NonNull CustomChart> customCharts)
            throws IOException {
        generator.startTag(TAG_CUSTOM_CHARTS);
        for (CustomChart chart: customCharts) {
            writeXml(generator, chart);
        }
        generator.endTag();
    }

    /**
     * Writes the processors element with one entry per processor
     *
     * @param generator xml generator in open state
     * @param processors to write
     * @throws IOException if writing fails
     */
    private static void writeProcessorsXml(@NonNull XMLGenerator generator,
            @NonNull List<@NonNull BarmanProcessorConfiguration> processors) throws IOException {
        // `parseProcessors` rejects a `<processors>` element with no `<processor>` children, so
        // this list needs at least one entry for the file to parse back.
        generator.startTag(TAG_PROCESSORS);

        for (BarmanProcessorConfiguration processor: processors) {
            writeXml(generator, processor);
        }

        generator.endTag();
    }

    /**
     * Writes both `name` and `cpuid`. When this output is read back with a warning consumer, the
     * name is reported as ignored, because `cpuid` takes priority. Only the first entry of
     * `getCpuids()` is written.
     */
    private static void writeXml(@NonNull XMLGenerator generator, @NonNull BarmanProcessorConfiguration processor)
            throws IOException {
        ProcessorPmu pmu = processor.getProcessorPmu();
        generator.startTag(TAG_PROCESSOR);
        generator.addAttribute(ATTR_NAME, pmu.getId());
        generator.addAttribute(ATTR_CPUID, String.format("0x%x", pmu.getCpuids()[0]));
        generator.addAttributeBool(ATTR_CYCLE_COUNTERS, processor.isSampleCycleCounter());
        for (Integer event: processor.getEvents()) {
            // Each event is a self-contained empty tag, so no `endTag` is needed per event. The
            // single `endTag` after the loop closes `<processor>`.
            generator.startEmptyTag(TAG_EVENT);
            // Hex form, for example 17 becomes "0x11", which `Integer.decode` in
            // `parseProcessorEvents` reads back as 17.
            generator.addAttribute(ATTR_TYPE, String.format("0x%x", event));
        }
        generator.endTag();
    }

    private static void writeXml(@NonNull XMLGenerator generator, @NonNull CustomChart chart) throws IOException {
        generator.startTag(TAG_CHART);
        generator.addAttribute(ATTR_NAME, chart.getName());
        // Enum names are lowercased here and matched ignoring case by `optionalEnumText` on read.
        generator.addAttribute(ATTR_SERIES_COMPOSITION, chart.getSeriesComposition().name().toLowerCase());
        generator.addAttribute(ATTR_RENDERING_TYPE, chart.getRenderingType().name().toLowerCase());
        generator.addAttributeBool(ATTR_AVERAGE_SELECTION, chart.isAverageSelection());
        generator.addAttributeBool(ATTR_AVERAGE_CORES, chart.isAverageCores());
        generator.addAttributeBool(ATTR_PERCENTAGE, chart.isPercentage());
        generator.addAttributeBool(ATTR_PER_CPU, chart.isPerCpu());

        for (CustomChartSeries series: chart.getSeries()) {
            writeXml(generator, series);
        }
        generator.endTag();
    }

    /**
     * Colour is written only when non-null, in "0x%x" form for `Integer.decode`. Class and display
     * use lowercase enum names.
     */
    private static void writeXml(@NonNull XMLGenerator generator, @NonNull CustomChartSeries series) throws IOException {
        @Nullable
        Integer colour = series.getColour();
        generator.startTag(TAG_SERIES);
        generator.addAttribute(ATTR_NAME, series.getName());
        generator.addAttribute(ATTR_DESCRIPTION, series.getDescription());
        generator.addAttribute(ATTR_MULTIPLIER, series.getMultiplier());
        generator.addAttribute(ATTR_UNITS, series.getUnits());
        if (colour != null) {
            generator.addAttribute(ATTR_COLOUR, String.format("0x%x", colour));
        }
        generator.addAttribute(ATTR_CLASS, series.getClazz().name().toLowerCase());
        generator.addAttribute(ATTR_DISPLAY, series.getDisplay().name().toLowerCase());
        generator.addAttributeBool(ATTR_SAMPLE, series.isSample());
        generator.endTag();
    }

    /**
     * Always writes all seven settings, so a file written here never relies on the defaults in
     * `parseRuntimeConfigDefaults`. The child order differs from the parser's case order, which
     * the reader does not check.
     */
    private static void writeXml(@NonNull XMLGenerator generator, @NonNull DefaultConfigSettings configSettings)
            throws IOException {
        generator.startTag(TAG_RUNTIME_CONFIG_DEFAULTS);
        addTextTag(generator, TAG_USE_BUILTIN_MEMFUNCS, configSettings.isEnableBuiltinMemFuncs());
        addTextTag(generator, TAG_ENABLE_DEBUG_LOGGING, configSettings.isEnableDebugLogging());
        addTextTag(generator, TAG_ENABLE_LOGGING, configSettings.isEnableLogging());
        addTextTag(generator, TAG_MAX_PROCESSORS, configSettings.getMaxCores());
        addTextTag(generator, TAG_MAX_MMAP_LAYOUT_ENTRIES, configSettings.getMaxMmapLayoutEntries());
        addTextTag(generator, TAG_MAX_TASK_ENTRIES, configSettings.getMaxTaskEntries());
        addTextTag(generator, TAG_MIN_SAMPLE_PERIOD, configSettings.getMinimumSamplePeriod());
        generator.endTag();
    }

    /**
     * Reads `<streaming-config>`, whose only allowed child is the header interval in hex or
     * decimal. The unsigned parse means "0xffffffff" is stored as -1. A child that is absent
     * leaves the value `StreamingConfiguration` was constructed with.
     */
    public static StreamingConfiguration parseStreamingConfig(@NonNull XMLParser parser) throws IOException {
        StreamingConfiguration result = new StreamingConfiguration();
        String marker = parser.getMarker();
        String tag;
        while ((tag = parser.nextTag(marker)) != null) {
            switch (tag) {
                case TAG_STM_HEADER_EVERY_N_RECORDS: {
                    int everyN = parseHexOrDecimal(parser);
                    result.setHeaderEveryNRecords(everyN);
                }
                    break;
                default:
                    throw new IOException(String.format("Unexpected element <%s>", tag));
            }
        }
        return result;
    }
}
