package com.belbelio.streamline.dataimport;

import com.belbelio.eclipse.toolkit.utility.io.BufferUtils;
import com.belbelio.streamline.barman.v1.BarmanHeaderDataV1;
import com.belbelio.streamline.barmancfg.BarmanGenerator;
import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DWTConfiguration;
import com.belbelio.streamline.barmancfg.configuration.ITMBackendConfiguration;
import com.belbelio.streamline.barmancfg.configuration.STMBackendConfiguration;
import com.belbelio.streamline.barmancfg.xml.BarmanConfigurationXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Turns a trace dump that a debugger captured from the STM (STPv2 packets) or the ITM into the
 * raw data of the bare-metal agent, and hands that to the barman converter.
 * <p>
 * The agent writes its byte stream as data packets to the STM channels or ITM stimulus ports that
 * its configuration names. Each STM master and channel carries a stream of its own; the ITM ports
 * of one core carry one stream. Unless the dump is assumed to be in sync, decoding starts at the
 * first synchronisation packet and each stream at its first header (the agent repeats the header
 * every N records). The streams follow one another. DWT periodic PC samples in an ITM dump become
 * PC sample records when the configuration has a DWT part: type 4, u64 timestamp in cycles, u32
 * core, u32 PC; without agent data before them, a header made from the configuration comes first.
 */
public final class TraceDumpImporter {
    private static final int RECORD_PC_SAMPLE = 4;
    /** The DWT hardware source that sends periodic PC samples. */
    private static final int DWT_PC_SAMPLE = 2;

    private TraceDumpImporter() {
    }

    /**
     * Imports the dump into a new capture in outputDir and returns its .apc folder.
     */
    public static @NonNull File importDump(@NonNull ImportFileType type, @NonNull File dump, @Nullable File barmanXml,
            @Nullable File agentImage, boolean assumeSync, @NonNull File outputDir) throws IOException {
        BarmanConfiguration config = null;
        if (barmanXml != null) {
            try (InputStream stream = new FileInputStream(barmanXml)) {
                config = BarmanConfigurationXML.parse(stream, BarmanGenerator.getProcessorPmuConfigurations(null, null, null),
                        null);
            }
        }
        final byte[] data = Files.readAllBytes(dump.toPath());
        final byte[] raw = type == ImportFileType.STPv2_DUMP ? decodeStp(data, config, assumeSync)
                : decodeItm(data, config, assumeSync);
        if (raw.length == 0) {
            throw new IOException("No bare-metal agent data found in " + dump); //$NON-NLS-1$
        }
        return BarmanDataImporter.importRaw(new ByteArrayInputStream(raw), dump.getName(), barmanXml, agentImage, assumeSync,
                outputDir);
    }

    /**
     * The agent data of an STPv2 dump. The four bits of a byte are sent low half first; data and
     * timestamp fields are sent most significant half first, and a data value holds its bytes
     * little-endian.
     */
    static byte @NonNull [] decodeStp(byte @NonNull [] _data, @Nullable BarmanConfiguration _config, boolean _assumeSync) {
        final STMBackendConfiguration stm = _config != null ? _config.getStmConfiguration() : null;
        final Map<Integer, ByteArrayOutputStream> streams = new LinkedHashMap<>();
        final Nibbles in = new Nibbles(_data);
        boolean inSync = _assumeSync;
        int master = 0;
        int channel = 0;
        int ones = 0;
        while (in.more()) {
            final int op = in.next();
            if (!inSync) {
                // ASYNC: 21 nibbles of 0xF and a 0
                if (op == 0xF) {
                    ones++;
                } else {
                    inSync = op == 0 && ones >= 21;
                    ones = 0;
                }
                continue;
            }
            int size = 0;
            boolean timestamp = false;
            switch (op) {
            case 0x1: // M8
                master = (int) in.value(2);
                channel = 0;
                break;
            case 0x2: // MERR
                in.value(2);
                break;
            case 0x3: // C8
                channel = (channel & 0xFF00) | (int) in.value(2);
                break;
            case 0x4: case 0x5: case 0x6: case 0x7: // D8 to D64
                size = 1 << (op - 4);
                break;
            case 0x8: case 0x9: case 0xA: case 0xB: // D8MTS to D64MTS
                size = 1 << (op - 8);
                timestamp = true;
                break;
            case 0xC: // D4
                in.value(1);
                break;
            case 0xD: // D4MTS
                in.value(1);
                in.timestamp();
                break;
            case 0xE: // FLAG_TS
                in.timestamp();
                break;
            case 0xF:
                final int op2 = in.next();
                if (op2 == 0) {
                    final int op3 = in.next();
                    if (op3 == 0x0) { // VERSION
                        in.value(1);
                        master = 0;
                        channel = 0;
                    } else if (op3 == 0x8 || op3 == 0x9) { // FREQ, FREQ_TS
                        in.value(8);
                        timestamp = op3 == 0x9;
                    } else if (op3 == 0xF) {
                        final int op4 = in.next();
                        in.value(op4 == 0 ? 10 : 0); // FREQ_40
                    } else {
                        timestamp = (op3 & 1) != 0; // NULL_TS, USER_TS, TIME_TS, TRIG_TS, XSYNC_TS
                    }
                    if (timestamp) {
                        in.timestamp();
                        timestamp = false;
                    }
                } else if (op2 == 0x1) { // M16
                    master = (int) in.value(4);
                    channel = 0;
                } else if (op2 == 0x2) { // GERR
                    in.value(2);
                } else if (op2 == 0x3) { // C16
                    channel = (int) in.value(4);
                } else if (op2 >= 0x4 && op2 <= 0xB) { // D8TS to D64TS, D8M to D64M
                    size = 1 << ((op2 - 4) & 3);
                    timestamp = op2 < 0x8;
                } else if (op2 == 0xC) { // D4TS
                    in.value(1);
                    in.timestamp();
                } else if (op2 == 0xD) { // D4M
                    in.value(1);
                } else if (op2 == 0xF) { // ASYNC
                    while (in.more() && in.next() != 0) {
                        // the rest of the 0xF run
                    }
                }
                // FLAG has no payload
                break;
            default: // NULL
                break;
            }
            if (size > 0) {
                final long value = in.value(size * 2);
                if (timestamp) {
                    in.timestamp();
                }
                if (stm == null || ((stm.getMasterIds().isEmpty() || stm.getMasterIds().contains(master))
                        && (stm.getNumberOfChannels() == 0 || (channel >= stm.getMinChannelNumber()
                                && channel < stm.getMinChannelNumber() + stm.getNumberOfChannels())))) {
                    final ByteArrayOutputStream stream = streams.computeIfAbsent((master << 16) | channel,
                            k -> new ByteArrayOutputStream());
                    write(stream, value, size);
                }
            }
        }
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (ByteArrayOutputStream stream : streams.values()) {
            appendFromHeader(result, stream.toByteArray(), _assumeSync);
        }
        return result.toByteArray();
    }

    /**
     * The agent data of an ITM dump, followed by its DWT PC samples as records.
     */
    static byte @NonNull [] decodeItm(byte @NonNull [] _data, @Nullable BarmanConfiguration _config, boolean _assumeSync)
            throws IOException {
        final ITMBackendConfiguration itm = _config != null ? _config.getITMConfiguration() : null;
        final DWTConfiguration dwt = _config != null ? _config.getDWTConfiguration() : null;
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final List<long[]> samples = new ArrayList<>();
        int pending = 0;
        long time = 0;
        boolean timestamps = false;
        int i = 0;
        if (!_assumeSync) {
            // Synchronisation: at least five zero bytes, then 0x80
            int zeros = 0;
            while (i < _data.length && !(zeros >= 5 && _data[i] == (byte) 0x80)) {
                zeros = _data[i++] == 0 ? zeros + 1 : 0;
            }
            i++;
        }
        while (i < _data.length) {
            final int header = _data[i++] & 0xFF;
            if (header == 0x00 || header == 0x80 || header == 0x70) {
                // Synchronisation or overflow
            } else if ((header & 0x0F) == 0) {
                // Local timestamp: the time since the last one, for the packets before it
                long delta = (header >> 4) & 7;
                if ((header & 0x80) != 0) {
                    delta = 0;
                    for (int shift = 0; i < _data.length; shift += 7) {
                        final int b = _data[i++] & 0xFF;
                        delta |= (long) (b & 0x7F) << shift;
                        if ((b & 0x80) == 0) {
                            break;
                        }
                    }
                }
                time += delta;
                timestamps = true;
                for (; pending < samples.size(); pending++) {
                    samples.get(pending)[0] = time;
                }
            } else if ((header & 0x03) == 0) {
                // Global timestamp, extension or reserved: skip its continuation bytes
                if ((header & 0x80) != 0) {
                    while (i < _data.length && (_data[i++] & 0x80) != 0) {
                        // continued
                    }
                }
            } else {
                final int size = (header & 0x03) == 3 ? 4 : header & 0x03;
                final int address = header >> 3;
                if (i + size > _data.length) {
                    break;
                }
                if ((header & 0x04) == 0) {
                    if (itm == null || (address >= itm.getPortNumber() && address < itm.getPortNumber() + itm.getNumPortsUsed())) {
                        stream.write(_data, i, size);
                    }
                } else if (address == DWT_PC_SAMPLE && size == 4 && dwt != null) {
                    samples.add(new long[] { 0, BufferUtils.readLEInt(_data, i) & 0xFFFFFFFFL });
                }
                i += size;
            }
        }
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        appendFromHeader(result, stream.toByteArray(), _assumeSync);
        if (!samples.isEmpty()) {
            if (result.size() == 0) {
                writeHeader(result, _config);
            }
            for (int n = 0; n < samples.size(); n++) {
                final long[] sample = samples.get(n);
                // Without timestamps, samples are one sampling interval apart; samples after the
                // last timestamp take its time
                final long timestamp = !timestamps ? (long) n * dwt.getPCSamplingPeriod() : n < pending ? sample[0] : time;
                result.write(RECORD_PC_SAMPLE);
                write(result, timestamp, 8);
                write(result, 0, 4);
                write(result, sample[1], 4);
            }
        }
        return result.toByteArray();
    }

    /**
     * The header of a one-core agent without counters, as the agent writes it, from the
     * configuration's first processor and clock.
     */
    private static void writeHeader(@NonNull ByteArrayOutputStream _out, @NonNull BarmanConfiguration _config)
            throws IOException {
        final BarmanHeaderDataV1.ClockInfo clock = _config.getClockInfo();
        if (clock == null || _config.getProcessors().isEmpty()) {
            throw new IOException("The bare-metal agent configuration gives no clock or processor for the PC samples"); //$NON-NLS-1$
        }
        // The processor's CPUID is its implementer and part number
        final int cpuid = _config.getProcessors().get(0).getProcessorPmu().getCpuids()[0];
        _out.write(BarmanDataImporter.MAGIC);
        write(_out, 1, 4);
        write(_out, clock.getTimestampBase(), 8);
        write(_out, clock.getTimestampMultiplier(), 8);
        write(_out, clock.getTimestampDivisor(), 8);
        write(_out, 1, 4);
        write(_out, ((cpuid >> 12) << 24) | 0xF0000 | ((cpuid & 0xFFF) << 4), 4);
        write(_out, 0, 4);
    }

    /**
     * Appends the stream, from its first header unless it is assumed to be in sync.
     */
    private static void appendFromHeader(@NonNull ByteArrayOutputStream _out, byte @NonNull [] _stream, boolean _assumeSync) {
        int start = 0;
        while (!_assumeSync && start < _stream.length && !BarmanDataImporter.isHeader(_stream, start)) {
            start++;
        }
        _out.write(_stream, start, _stream.length - start);
    }

    private static void write(@NonNull ByteArrayOutputStream _out, long _value, int _size) {
        for (int i = 0; i < _size; i++) {
            _out.write((int) (_value >>> (8 * i)));
        }
    }

    /**
     * Reads a byte array four bits at a time, the low half of each byte first.
     */
    private static final class Nibbles {
        private final byte[] m_data;
        private int m_position;

        Nibbles(byte[] _data) {
            m_data = _data;
        }

        boolean more() {
            return m_position < m_data.length * 2;
        }

        int next() {
            if (!more()) {
                return 0;
            }
            final int b = m_data[m_position / 2] & 0xFF;
            return (m_position++ & 1) == 0 ? b & 0x0F : b >> 4;
        }

        /** A field of the given number of halves, most significant first. */
        long value(int _count) {
            long value = 0;
            for (int i = 0; i < _count; i++) {
                value = (value << 4) | next();
            }
            return value;
        }

        /** Skips a timestamp: its length code, then 0 to 12, 14 or 16 halves. */
        void timestamp() {
            final int length = next();
            value(length <= 12 ? length : length == 13 ? 14 : 16);
        }
    }
}
