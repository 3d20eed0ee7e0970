/*
 * Reads the bare-metal agent's raw buffer, finds its first header and writes a new .apc capture
 * folder from it. importRaw loads the optional barman XML and the processor descriptions, copies
 * the agent image and creates one importer for the conversion. convert writes the summary and name
 * frames, then one frame per record. Along the way, readHeader, addPmuCounters and
 * addCustomCounter register counter descriptions in m_counters. After the frame writer is closed,
 * writeCapturedXml describes those counters, and an events.xml with no events is written.
 */
package com.belbelio.streamline.dataimport;

import com.belbelio.streamline.analysis.gator.BacktraceProcessing;
import com.belbelio.streamline.barman.BarmanDataError;
import com.belbelio.streamline.barman.v1.BarmanHeaderDataV1;
import com.belbelio.streamline.barman.v1.BarmanProtocolStateV3;
import com.belbelio.streamline.barman.v1.BarmanTaskSwitchRecordV1.Reason;
import com.belbelio.streamline.barmancfg.BarmanGenerator;
import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.CustomChart;
import com.belbelio.streamline.barmancfg.configuration.CustomChartSeries;
import com.belbelio.streamline.barmancfg.xml.BarmanConfigurationXML;
import com.belbelio.streamline.capture.builder.apc.APCFrameBuilder;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmuEventDescription;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Converts the raw data of the bare-metal agent (the header and records that the agent template
 * barman.c describes, with PC sample records, type 4: u64 timestamp, u32 core, u32 PC) into an .apc
 * capture of frames as the analysis decodes them: block counters for the PMU counters (as deltas)
 * and the custom counters, scheduler switches for the task switches and backtraces for the PC
 * samples. The PMU counters count from 0 at the agent's start. Each task is a thread (tid = task
 * id + 1, so that task 0 is not the idle thread) of one process; the code that runs before any
 * task switch is task 0.
 */
public final class BarmanDataImporter
{
    /**
     * The eight bytes that open every header. isHeader matches them, and convert treats a record
     * type equal to their first byte as a repeated header.
     */
    static final byte @NonNull [] MAGIC = { 'B', 'A', 'R', 'M', 'A', 'N', 0, 0 };
    private static final int VERSION = 1;
    /**
     * Record types: the first byte of each record after a header.
     */
    private static final int RECORD_COUNTERS = 1;
    private static final int RECORD_CUSTOM_COUNTER = 2;
    private static final int RECORD_TASK_SWITCH = 3;
    private static final int RECORD_PC_SAMPLE = 4;
    /** The frame protocol written, as the target daemon's captures have it. */
    private static final int PROTOCOL = 900;
    /**
     * Frame types, passed to APCFrameBuilder for each frame written.
     */
    private static final int FRAME_SUMMARY = 1;
    private static final int FRAME_BACKTRACE = 2;
    private static final int FRAME_NAME = 3;
    private static final int FRAME_BLOCK_COUNTER = 5;
    private static final int FRAME_SCHED = 7;
    /**
     * Every task becomes a thread of this one process id.
     */
    private static final int PID = 1;
    /** The cookie of the agent image; 0 (no image) reads as an unknown image outside the kernel. */
    private static final int IMAGE_COOKIE = 2;

    private final @NonNull APCCaptureFrameWriter m_writer;
    private final @Nullable BarmanConfiguration m_config;
    private final @NonNull Map<@NonNull Integer, ProcessorPmu> m_pmus;
    /**
     * Counter descriptions in key order. Each counter's key is its position plus 1, and
     * writeCapturedXml writes each map's entries as the attributes of its counter element.
     */
    private final @NonNull List<@NonNull Map<String, Object>> m_counters = new ArrayList<>();
    /**
     * Counter keys per MIDR, indexed like that PMU's counters, so cores with the same MIDR share
     * their counters.
     */
    private final @NonNull Map<Integer, int[]> m_pmuKeys = new HashMap<>();
    /**
     * Maps a custom counter number from the records to its key; an entry is added the first time
     * that number appears.
     */
    private final @NonNull Map<Integer, Integer> m_customKeys = new HashMap<>();
    /**
     * Tasks that already have a name frame.
     */
    private final @NonNull Set<Integer> m_tasks = new HashSet<>();
    private final int m_cookie;
    /**
     * Settings of the latest header; null until readHeader first runs.
     */
    private BarmanHeaderDataV1.@NonNull PmuSettings @Nullable [] m_pmuSettings;
    /**
     * Clock of the latest header, used for the timestamps of the records that follow it.
     */
    private BarmanHeaderDataV1.@Nullable ClockInfo m_clock;

    private BarmanDataImporter(@NonNull APCCaptureFrameWriter _writer, @Nullable BarmanConfiguration _config,
            @NonNull Map<@NonNull Integer, ProcessorPmu> _pmus, int _cookie)
    {
        m_writer = _writer;
        m_config = _config;
        m_pmus = _pmus;
        m_cookie = _cookie;
    }

    /**
     * Imports the agent's raw data into a new capture, _name.apc in _outputDir, and returns that
     * folder. _barmanXml, the agent's configuration, names the custom counters and the PMUs of
     * other events files. Unless _assumeSync, the data may start anywhere before its first header.
     * The agent image is copied into the capture's images folder.
     */
    public static @NonNull File importRaw(@NonNull InputStream _data, @NonNull String _name, @Nullable File _barmanXml,
            @Nullable File _agentImage, boolean _assumeSync, @NonNull File _outputDir) throws IOException
    {
        // The whole stream is read into memory because the header search tests each array offset
        // in turn.
        byte[] data = _data.readAllBytes();
        int start = 0;
        // Without assumeSync, bytes are skipped until the magic matches; for example, 3 bytes of
        // noise before the magic give start 3. With assumeSync, the data must begin with the
        // header.
        while (!_assumeSync && start < data.length && !isHeader(data, start))
        {
            start++;
        }
        // Also catches data that holds no header at all, where the scan stops at the end of the
        // array.
        if (!isHeader(data, start))
        {
            throw new BarmanDataError("The data does not start with the header of the bare-metal agent"); //$NON-NLS-1$
        }
        BarmanConfiguration config = null;
        Map<@NonNull Integer, ProcessorPmu> pmus;
        if (_barmanXml != null)
        {
            // The events and PMU files named in the XML are resolved against the XML's location
            // and loaded first, because parsing the configuration takes those PMUs.
            BarmanConfigurationXML.EventsAndPmusXmlPaths paths = BarmanConfigurationXML.getEventsAndPmusXmlPaths(_barmanXml.getPath());
            pmus = BarmanGenerator.getProcessorPmuConfigurations(BarmanGenerator.resolve(_barmanXml, paths.pmusXmlPath),
                    BarmanGenerator.resolve(_barmanXml, paths.eventsXmlPath), null);
            try (InputStream stream = new FileInputStream(_barmanXml))
            {
                config = BarmanConfigurationXML.parse(stream, pmus, null);
            }
        }
        else
        {
            // Without an XML, the descriptions are loaded with no extra files and there is no
            // configuration, so custom counters get generic names.
            pmus = BarmanGenerator.getProcessorPmuConfigurations(null, null, null);
        }
        // Example: the name run1 gives run1.apc, and a name already ending in .apc is kept as it
        // is.
        File apcDirectory = new File(_outputDir, _name.endsWith(".apc") ? _name : _name + ".apc"); //$NON-NLS-1$ //$NON-NLS-2$
        // An existing .apc folder is reused rather than rejected.
        if (!apcDirectory.isDirectory() && !apcDirectory.mkdirs())
        {
            throw new IOException("Could not make output directory " + apcDirectory); //$NON-NLS-1$
        }
        // Without an image, every frame carries cookie 0.
        int cookie = 0;
        if (_agentImage != null)
        {
            File images = new File(apcDirectory, "images"); //$NON-NLS-1$
            images.mkdirs();
            Files.copy(_agentImage.toPath(), new File(images, _agentImage.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            cookie = IMAGE_COOKIE;
        }
        // wrap keeps array offsets, so offsets in error messages count from the start of the whole
        // data, skipped bytes included. Every multi-byte field is read little-endian.
        ByteBuffer in = ByteBuffer.wrap(data, start, data.length - start).order(ByteOrder.LITTLE_ENDIAN);
        BarmanDataImporter importer;
        // The writer is closed before captured.xml is written, and also when conversion fails.
        try (APCCaptureFrameWriter writer = new APCCaptureFrameWriter(apcDirectory))
        {
            importer = new BarmanDataImporter(writer, config, pmus, cookie);
            importer.convert(in, _agentImage != null ? _agentImage.getName() : null);
        }
        catch (BufferUnderflowException ex)
        {
            // A record cut short at the end of the data shows up as a buffer underflow and is
            // reported as an EOF.
            throw new EOFException("The bare-metal agent data ends inside a record"); //$NON-NLS-1$
        }
        // The target takes the configuration's name when it has one; otherwise it takes the
        // capture name.
        String targetName = config != null && config.getTargetName() != null ? config.getTargetName() : _name;
        importer.writeCapturedXml(new File(apcDirectory, "captured.xml"), targetName); //$NON-NLS-1$
        // The counters are described in captured.xml; the capture has no other events
        try (XMLGenerator xml = new XMLGenerator(new FileOutputStream(new File(apcDirectory, "events.xml")))) //$NON-NLS-1$
        {
            xml.startDocument();
            xml.startTag("events"); //$NON-NLS-1$
            xml.endTag();
            xml.endDocument();
        }
        return apcDirectory;
    }

    static boolean isHeader(byte @NonNull [] _data, int _offset)
    {
        // The length check turns an offset too near the end to hold the magic into false rather
        // than an index error.
        return _offset + MAGIC.length <= _data.length
                && Arrays.equals(_data, _offset, _offset + MAGIC.length, MAGIC, 0, MAGIC.length);
    }


    /**
     * Writes the summary and name frames, then reads records until the data ends or a zero type
     * byte appears. Each record starts with a type byte, a u64 timestamp and a u32 core.
     * readHeader runs first because every record needs its PMU settings and clock.
     */
    private void convert(@NonNull ByteBuffer _in, @Nullable String _imageName) throws IOException
    {
        readHeader(_in);
        BarmanHeaderDataV1.PmuSettings[] pmuSettings = m_pmuSettings;
        BarmanConfiguration config = m_config;
        // The summary: the Unix time of the timestamp base, no uptime, no keys
        APCFrameBuilder summary = new APCFrameBuilder(FRAME_SUMMARY);
        summary.writePacked32(0);
        summary.writeString("1\n2\r\n3\r4\n\r5"); //$NON-NLS-1$
        // The base is the configuration's Unix time when it has clock information; otherwise it is
        // the current time, converted from milliseconds to nanoseconds.
        summary.writePacked64(config != null && config.getClockInfo() != null ? config.getClockInfo().getUnixBaseNs()
                : System.currentTimeMillis() * 1000000L);
        summary.writePacked64(0L);
        summary.writeString(""); //$NON-NLS-1$
        m_writer.writeFrame(summary.getData());
        APCFrameBuilder names = new APCFrameBuilder(FRAME_NAME);
        // After a leading 0, each entry is a kind number followed by its fields: kind 1 maps the
        // image cookie to its file name, and kind 3 names a core.
        names.writePacked32(0);
        if (_imageName != null)
        {
            names.writePacked32(1);
            names.writePacked32(m_cookie);
            names.writeString(_imageName);
        }
        // Each core is named after the processor description matching its MIDR, falling back to
        // "Core n".
        for (int core = 0; core < pmuSettings.length; core++)
        {
            ProcessorPmu pmu = m_pmus.get(cpuid(pmuSettings[core].getMidr()));
            names.writePacked32(3);
            names.writePacked32(core);
            names.writeString(pmu != null ? pmu.getCoreName() : "Core " + core); //$NON-NLS-1$
        }
        m_writer.writeFrame(names.getData());
        // Built from the first header's PMU settings. It keeps the last counter values and the
        // active task of each core across the whole data.
        BarmanProtocolStateV3 state = new BarmanProtocolStateV3(pmuSettings, 0);
        while (_in.hasRemaining())
        {
            int offset = _in.position();
            int type = _in.get() & 0xFF;
            if (type == 0)
            {
                // The unused rest of the agent's buffer
                break;
            }
            if (type == MAGIC[0])
            {
                // The agent repeats its header when it streams the data
                _in.position(offset);
                // The position was reset to the magic, so readHeader reads the whole repeated
                // header; its clock applies to the records after it.
                readHeader(_in);
                continue;
            }
            // Converted with the clock of the latest header.
            long time = toNanoseconds(m_clock, _in.getLong());
            int core = _in.getInt();
            // Every record must name a core of the latest header; any other index ends the import.
            if (core < 0 || core >= pmuSettings.length)
            {
                throw new BarmanDataError(String.format("Record at offset %d is for core %d of %d", offset, core, //$NON-NLS-1$
                        pmuSettings.length));
            }
            APCFrameBuilder frame;
            switch (type)
            {
            case RECORD_COUNTERS:
                int count = _in.getInt();
                // The count includes the cycle counter, which readHeader adds as counter 0.
                if (count != pmuSettings[core].getNumCounters())
                {
                    throw new BarmanDataError(String.format("Record at offset %d has %d counters, core %d has %d", //$NON-NLS-1$
                            offset, count, core, pmuSettings[core].getNumCounters()));
                }
                int[] keys = m_pmuKeys.get(pmuSettings[core].getMidr());
                frame = blockCounterFrame(core, time);
                for (int i = 0; i < count; i++)
                {
                    long value = _in.getLong();
                    frame.writePacked32(keys[i]);
                    // The agent's values are cumulative, so each frame carries the change since
                    // the last value for that core and counter; for example, a count of 1500 after
                    // one of 1000 writes 500.
                    frame.writePacked64(value - state.getLastCounterValuesPerCore(core, i));
                    state.setLastCounterValuesPerCore(core, i, value);
                }
                break;
            case RECORD_CUSTOM_COUNTER:
                // The task is the one the task switches already give
                _in.getInt();
                int counter = _in.getInt();
                long value = _in.getLong();
                // A custom counter is registered when its number first appears, so only counters
                // present in the data reach captured.xml.
                Integer key = m_customKeys.get(counter);
                if (key == null)
                {
                    key = addCustomCounter(counter);
                    m_customKeys.put(counter, key);
                }
                frame = blockCounterFrame(core, time);
                frame.writePacked32(key);
                // Custom values are written as they come, not as deltas.
                frame.writePacked64(value);
                break;
            case RECORD_TASK_SWITCH:
                int task = _in.getInt();
                Reason reason = Reason.findReason(_in.get());
                // The first sighting of a task writes its name frame before the switch frame.
                nameTask(core, time, task);
                state.setLastActiveTaskPerCore(core, task);
                state.setLastTaskSwitchReasonPerCore(core, reason);
                frame = new APCFrameBuilder(FRAME_SCHED);
                frame.writePacked32(core);
                frame.writePacked32(1);
                frame.writePacked64(time);
                frame.writePacked32(PID);
                frame.writePacked32(task + 1);
                frame.writePacked32(m_cookie);
                frame.writePacked32(reason.getProtocolValue());
                break;
            case RECORD_PC_SAMPLE:
                // Read unsigned, so an address above 0x7FFFFFFF stays positive in the 64-bit
                // value.
                long pc = _in.getInt() & 0xFFFFFFFFL;
                // The sample is charged to the task last switched in on that core.
                int current = state.getLastActiveTaskPerCore(core);
                nameTask(core, time, current);
                frame = new APCFrameBuilder(FRAME_BACKTRACE);
                frame.writePacked32(core);
                frame.writePacked64(time);
                frame.writePacked32(m_cookie);
                frame.writePacked32(PID);
                frame.writePacked32(current + 1);
                frame.writePacked32(0);
                frame.writePacked32(m_cookie);
                frame.writePacked64(pc);
                frame.writePacked32(1);
                break;
            default:
                throw new BarmanDataError(String.format("Unknown record type %d at offset %d", type, offset)); //$NON-NLS-1$
            }
            // Each record yields one data frame, written after any name frame that the record
            // triggers.
            m_writer.writeFrame(frame.getData());
            state.setLastTimestamp(time);
        }
    }

    /**
     * Reads a header: its clock, and the PMU of each core, whose counter 0 is the cycle counter.
     * Cores of one MIDR share the keys of their counters.
     */
    private void readHeader(@NonNull ByteBuffer _in) throws IOException
    {
        // Skips the magic without checking it; the caller has placed the buffer at the header.
        _in.position(_in.position() + MAGIC.length);
        int version = _in.getInt();
        if (version != VERSION)
        {
            throw new BarmanDataError("Unsupported bare-metal agent data version " + version); //$NON-NLS-1$
        }
        // The clock is three u64 fields read in order; the fourth ClockInfo argument is given as
        // 0.
        BarmanHeaderDataV1.ClockInfo clock = new BarmanHeaderDataV1.ClockInfo(_in.getLong(), _in.getLong(), _in.getLong(), 0);
        // A zero divisor would divide by zero in toNanoseconds, and a zero multiplier would put
        // every record at time 0.
        if (clock.getTimestampMultiplier() == 0 || clock.getTimestampDivisor() == 0)
        {
            throw new BarmanDataError("The timestamp multiplier and divisor of the bare-metal agent data must not be 0"); //$NON-NLS-1$
        }
        // Next come a u32 core count and then, for each core, a u32 MIDR, a u32 event count and
        // that many u32 event types.
        BarmanHeaderDataV1.PmuSettings[] pmuSettings = new BarmanHeaderDataV1.PmuSettings[_in.getInt()];
        for (int core = 0; core < pmuSettings.length; core++)
        {
            int midr = _in.getInt();
            // One extra slot for the cycle counter, so an event count of 3 gives 4 counters.
            int[] eventTypes = new int[_in.getInt() + 1];
            eventTypes[0] = ProcessorPmuEventDescription.CYCLE_COUNTER_KEY;
            for (int i = 1; i < eventTypes.length; i++)
            {
                eventTypes[i] = _in.getInt();
            }
            pmuSettings[core] = new BarmanHeaderDataV1.PmuSettings(midr, eventTypes);
            // Counters are registered once per MIDR, so a repeated header or another core of the
            // same MIDR reuses the existing keys.
            if (!m_pmuKeys.containsKey(midr))
            {
                m_pmuKeys.put(midr, addPmuCounters(pmuSettings[core]));
            }
        }
        // A repeated header must keep the core count, since the protocol state in convert was
        // built from the first header's settings.
        if (m_pmuSettings != null && m_pmuSettings.length != pmuSettings.length)
        {
            throw new BarmanDataError("A repeated header of the bare-metal agent data has another number of cores"); //$NON-NLS-1$
        }
        m_pmuSettings = pmuSettings;
        m_clock = clock;
    }

    /** The CPU id (implementer and part number) that the processor descriptions use for a MIDR. */
    private static int cpuid(int _midr)
    {
        // Example: MIDR 0x410FD034 gives 0x41000 | 0xD03 = 0x41D03.
        return ((_midr >>> 12) & 0xFF000) | ((_midr >>> 4) & 0xFFF);
    }

    /** nanoseconds = (timestamp - base) * multiplier / divisor, without overflowing on the way */
    private static long toNanoseconds(BarmanHeaderDataV1.@NonNull ClockInfo _clock, long _timestamp)
    {
        // Splitting the ticks into whole divisors and a remainder avoids multiplying the full tick
        // count. Example: 10 ticks with multiplier 1000 and divisor 3 give 3*1000 + 1*1000/3 =
        // 3333. A timestamp before the base gives a negative time.
        long ticks = _timestamp - _clock.getTimestampBase();
        long divisor = _clock.getTimestampDivisor();
        return ticks / divisor * _clock.getTimestampMultiplier() + ticks % divisor * _clock.getTimestampMultiplier() / divisor;
    }

    private @NonNull APCFrameBuilder blockCounterFrame(int _core, long _time) throws IOException
    {
        // Starts a block counter frame for a core and time; callers append key and value pairs to
        // it.
        APCFrameBuilder frame = new APCFrameBuilder(FRAME_BLOCK_COUNTER);
        frame.writePacked32(_core);
        frame.writePacked32(0);
        frame.writePacked64(_time);
        return frame;
    }

    private void nameTask(int _core, long _time, int _task) throws IOException
    {
        // Set.add returns false for a task already named, so each task gets a single name frame,
        // stamped with the core and time of its first record.
        if (m_tasks.add(_task))
        {
            APCFrameBuilder frame = new APCFrameBuilder(FRAME_NAME);
            frame.writePacked32(_core);
            frame.writePacked32(2);
            frame.writePacked64(_time);
            frame.writePacked32(_task + 1);
            frame.writeString("Task " + _task); //$NON-NLS-1$
            m_writer.writeFrame(frame.getData());
        }
    }

    private @NonNull Map<String, Object> addCounter(@NonNull String _counter, @NonNull String _title, @NonNull String _name)
    {
        Map<String, Object> counter = new LinkedHashMap<>();
        // Keys start at 1 and follow registration order, so the third counter added gets key 3.
        // LinkedHashMap keeps the attributes in insertion order for captured.xml.
        counter.put("key", m_counters.size() + 1); //$NON-NLS-1$
        counter.put("counter", _counter); //$NON-NLS-1$
        counter.put("title", _title); //$NON-NLS-1$
        counter.put("name", _name); //$NON-NLS-1$
        m_counters.add(counter);
        return counter;
    }

    /** The keys of the counters of a PMU, named as its events file describes them. */
    private int @NonNull [] addPmuCounters(BarmanHeaderDataV1.@NonNull PmuSettings _pmu)
    {
        ProcessorPmu pmu = m_pmus.get(cpuid(_pmu.getMidr()));
        // A MIDR with no processor description gets a counter set named from the MIDR in hex, and
        // its events are named by their numbers.
        String counterSet = pmu != null ? pmu.getCounterSet() : String.format("Barman_0x%08x", _pmu.getMidr()); //$NON-NLS-1$
        int[] keys = new int[_pmu.getNumCounters()];
        for (int i = 0; i < keys.length; i++)
        {
            int event = _pmu.getEventType(i);
            ProcessorPmuEventDescription description = pmu != null ? pmu.getEvents().get(event) : null;
            String name = description != null ? description.getComment()
                    : i == 0 ? "Cycles" : String.format("Event 0x%02x", event); //$NON-NLS-1$ //$NON-NLS-2$
            // Counter 0 gets the suffix _ccnt and counter i gets _cnt(i-1); for example, counter 2
            // becomes _cnt1.
            Map<String, Object> counter = addCounter(counterSet + (i == 0 ? "_ccnt" : "_cnt" + (i - 1)), //$NON-NLS-1$ //$NON-NLS-2$
                    pmu != null ? pmu.getCoreName() : counterSet, name);
            if (i > 0)
            {
                counter.put("event", String.format("0x%x", event)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            counter.put("class", "delta"); //$NON-NLS-1$ //$NON-NLS-2$
            // The cycle counter shows as a rate in Hz, while the event counters accumulate.
            counter.put("display", i == 0 ? "hertz" : "accumulate"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            counter.put("units", i == 0 ? "Hz" : "events"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            counter.put("per_cpu", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
            keys[i] = (Integer) counter.get("key"); //$NON-NLS-1$
        }
        return keys;
    }

    /**
     * The key of custom counter _index: the series of that number, counting the series of all the
     * configuration's charts in order, as the generated agent numbers them.
     */
    private int addCustomCounter(int _index)
    {
        int index = _index;
        BarmanConfiguration config = m_config;
        // Walks the charts, subtracting each chart's series count. Example: with charts of 2 and 3
        // series, counter 3 is series 1 of the second chart.
        for (CustomChart chart : config != null ? config.getCustomCharts() : List.<CustomChart>of())
        {
            if (index < chart.getSeries().size())
            {
                CustomChartSeries series = chart.getSeries().get(index);
                Map<String, Object> counter = addCounter("Barman_" + chart.getKeyName() + '_' + series.getKeyName(), //$NON-NLS-1$
                        chart.getName(), series.getName());
                counter.put("class", series.getClazz().name().toLowerCase(Locale.ROOT)); //$NON-NLS-1$
                counter.put("display", series.getDisplay().name().toLowerCase(Locale.ROOT)); //$NON-NLS-1$
                counter.put("units", series.getUnits()); //$NON-NLS-1$
                counter.put("multiplier", series.getMultiplier()); //$NON-NLS-1$
                counter.put("description", series.getDescription()); //$NON-NLS-1$
                counter.put("per_cpu", chart.isPerCpu() ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                counter.put("series_composition", chart.getSeriesComposition().name().toLowerCase(Locale.ROOT)); //$NON-NLS-1$
                counter.put("rendering_type", chart.getRenderingType().name().toLowerCase(Locale.ROOT)); //$NON-NLS-1$
                counter.put("average_selection", chart.isAverageSelection() ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                counter.put("average_cores", chart.isAverageCores() ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                counter.put("percentage", chart.isPercentage() ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return (Integer) counter.get("key"); //$NON-NLS-1$
            }
            index -= chart.getSeries().size();
        }
        // A number beyond all series, or any number when there is no configuration, gets a generic
        // absolute counter named by that number.
        Map<String, Object> counter = addCounter("Barman_custom" + _index, "Custom counters", "Counter " + _index); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        counter.put("class", "absolute"); //$NON-NLS-1$ //$NON-NLS-2$
        counter.put("display", "maximum"); //$NON-NLS-1$ //$NON-NLS-2$
        return (Integer) counter.get("key"); //$NON-NLS-1$
    }

    private void writeCapturedXml(@NonNull File _file, @NonNull String _targetName) throws IOException
    {
        // Must run after convert, because it takes the core count and the first core's CPU id from
        // the last header read.
        BarmanHeaderDataV1.PmuSettings[] pmuSettings = m_pmuSettings;
        try (XMLGenerator xml = new XMLGenerator(new FileOutputStream(_file)))
        {
            xml.startDocument();
            xml.startTag("captured"); //$NON-NLS-1$
            xml.addAttribute("version", 1); //$NON-NLS-1$
            xml.addAttribute("created", System.currentTimeMillis() / 1000); //$NON-NLS-1$
            xml.addAttribute("type", ProtocolType.PERF.xmlValue()); //$NON-NLS-1$
            xml.addAttribute("protocol", PROTOCOL); //$NON-NLS-1$
            xml.addAttribute("backtrace_processing", BacktraceProcessing.NONE.toXmlString()); //$NON-NLS-1$
            xml.startEmptyTag("target"); //$NON-NLS-1$
            xml.addAttribute("name", _targetName); //$NON-NLS-1$
            xml.addAttribute("sample_rate", 1000); //$NON-NLS-1$
            xml.addAttribute("cores", pmuSettings.length); //$NON-NLS-1$
            xml.addAttribute("cpuid", "0x" + Integer.toHexString(pmuSettings.length > 0 ? cpuid(pmuSettings[0].getMidr()) : 0)); //$NON-NLS-1$ //$NON-NLS-2$
            xml.startTag("counters"); //$NON-NLS-1$
            // Each counter element gets one attribute per map entry, in the order the entries were
            // added.
            for (Map<String, Object> counter : m_counters)
            {
                xml.startEmptyTag("counter"); //$NON-NLS-1$
                for (Map.Entry<String, Object> attribute : counter.entrySet())
                {
                    xml.addAttribute(attribute.getKey(), String.valueOf(attribute.getValue()));
                }
            }
            xml.endTag();
            xml.endTag();
            xml.endDocument();
        }
    }
}
