package com.belbelio.streamline.model.bindata;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.IndexedFile;

import gnu.trove.set.TIntSet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The binned values of one counter of an analysed capture, as the counter processor writes
 * them to report/counters/&lt;alias&gt;/: per zoom level (named by its bins per second)
 * data_N.bin holds, per bin, records (thread uid, core, value) of packed signed integers,
 * and average_N.bin, maximum_N.bin and minimum_N.bin hold per core a two-byte header
 * (0, core) and a packed value. Activity counters (made by the thread activity processor)
 * have no data_N.bin; their average_N.bin holds (thread uid, channel, value) records
 * instead. The files are indexed files (see IndexedFile).
 */
public class TimelineBinDataProvider implements IBinDataProvider
{
    private static final int CACHE_SIZE = 1000;

    private final @NonNull Analysis m_analysis;
    private final @NonNull File m_directory;
    private final @NonNull CounterRecord m_record;
    private final @NonNull ProcessingElementReference @NonNull [] m_channels;
    private final Map<String, IndexedFile<long[][]>> m_files = new HashMap<>();
    private boolean m_keepOpen;
    private final boolean m_activityCounter;

    public TimelineBinDataProvider(final @NonNull Analysis _analysis, final @NonNull File _directory,
            final @NonNull CounterRecord _record, final @NonNull ProcessingElementReference @NonNull [] _channels)
    {
        m_analysis = _analysis;
        m_directory = _directory;
        m_record = _record;
        m_channels = _channels;
        final String[] dataFiles = _directory.list((_dir, _name) -> _name.startsWith("data_")); //$NON-NLS-1$
        m_activityCounter = dataFiles == null || dataFiles.length == 0;
    }

    @Override
    public @NonNull CounterRecord getCounterRecord()
    {
        return m_record;
    }

    @Override
    public @NonNull ProcessingElementReference @NonNull [] getChannelDescriptors()
    {
        return m_channels;
    }

    @Override
    public int mapChannelNumber(final @NonNull ProcessingElementReference _peReference)
    {
        for (int i = 0; i < m_channels.length; i++)
        {
            if (m_channels[i].equals(_peReference))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The bins of limits.bin: where the counter reaches its extremes.
     */
    @Override
    public long[] getLimits()
    {
        final File file = new File(m_directory, "limits.bin"); //$NON-NLS-1$
        try
        {
            final byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            final long[] result = new long[bytes.length / 8];
            final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < result.length; i++)
            {
                result[i] = buffer.getLong();
            }
            return result;
        }
        catch (final IOException e)
        {
            return new long[0];
        }
    }

    /**
     * Values are read at the zoom level asked for, so no rescaling is needed.
     */
    @Override
    public int getRescale(final @NonNull ZoomLevel _desiredZoomLevel)
    {
        return 1;
    }

    @Override
    public boolean isFilterable()
    {
        return m_record.isSourceFilterable();
    }

    @Override
    public void prepareRange(final @NonNull ZoomLevel _zoomLevel, final long _start, final long _end)
    {
        // the files are read bin by bin through their caches
    }

    @Override
    public void run()
    {
        // nothing runs in the background
    }

    /**
     * Keeps the files open between reads until called with false.
     */
    synchronized void setKeepOpen(final boolean _keepOpen)
    {
        m_keepOpen = _keepOpen;
        if (!_keepOpen)
        {
            for (final IndexedFile<long[][]> file : m_files.values())
            {
                file.cleanup();
            }
        }
    }

    /**
     * The value of _bin (at the densest zoom level) on channel _channelNumber: the sum of the
     * threads in _tids (all threads when null) for accumulating displays, else the average,
     * maximum or minimum the counter processor stored.
     */
    @Override
    public synchronized long getValue(final @NonNull CounterDisplay _display, final int _scale, final long _bin,
            final int _channelNumber, final @Nullable TIntSet _tids)
    {
        final int bps = m_analysis.getScales().getDensestZoomLevel().getBps();
        final String kind;
        if (_display.isAverage())
        {
            kind = "average"; //$NON-NLS-1$
        }
        else if (_display.isMaximum())
        {
            kind = "maximum"; //$NON-NLS-1$
        }
        else if (_display.isMinimum())
        {
            kind = "minimum"; //$NON-NLS-1$
        }
        else
        {
            kind = m_activityCounter ? "average" : "data"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        final long[][] records = read(kind, bps, (int) _bin);
        if (records == null)
        {
            return 0;
        }
        long result = 0;
        for (final long[] record : records)
        {
            // data records are (uid, core, value); the others (core, value)
            final boolean perThread = record.length == 3;
            final int core = (int) record[perThread ? 1 : 0];
            if (core != _channelNumber)
            {
                continue;
            }
            if (perThread && _tids != null && !_tids.contains((int) record[0]))
            {
                continue;
            }
            result += record[record.length - 1];
        }
        return result;
    }

    private long[][] read(final @NonNull String _kind, final int _bps, final int _bin)
    {
        final String name = _kind + "_" + _bps + ".bin"; //$NON-NLS-1$ //$NON-NLS-2$
        IndexedFile<long[][]> file = m_files.get(name);
        try
        {
            if (file == null)
            {
                final File dir = new File(m_directory, name);
                if (!dir.isDirectory())
                {
                    return null;
                }
                final boolean perThread = m_activityCounter || "data".equals(_kind); //$NON-NLS-1$
                file = new IndexedFile<>(dir, (_bytes, _decompress) -> decode(_bytes, perThread), CACHE_SIZE);
                m_files.put(name, file);
            }
            return m_keepOpen ? file.getDataBlockNoCleanup(_bin) : file.getDataBlock(_bin);
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    private static long[][] decode(final byte[] _bytes, final boolean _perThread)
    {
        final int[] position = { 0 };
        final java.util.List<long[]> result = new java.util.ArrayList<>();
        while (position[0] < _bytes.length)
        {
            if (_perThread)
            {
                final long uid = unpack(_bytes, position);
                final long core = unpack(_bytes, position);
                final long value = unpack(_bytes, position);
                result.add(new long[] { uid, core, value });
            }
            else
            {
                if (position[0] + 2 > _bytes.length)
                {
                    break;
                }
                final long core = _bytes[position[0] + 1] & 0xFF;
                position[0] += 2;
                result.add(new long[] { core, unpack(_bytes, position) });
            }
        }
        return result.toArray(new long[result.size()][]);
    }

    /**
     * A signed LEB128 integer: 7 bits a byte, low bits first, the sign taken from bit 0x40
     * of the last byte.
     */
    private static long unpack(final byte[] _bytes, final int[] _position)
    {
        long result = 0;
        int shift = 0;
        int b;
        do
        {
            if (_position[0] >= _bytes.length)
            {
                return result;
            }
            b = _bytes[_position[0]++] & 0xFF;
            result |= (long) (b & 0x7F) << shift;
            shift += 7;
        }
        while ((b & 0x80) != 0);
        if (shift < 64 && (b & 0x40) != 0)
        {
            result |= -1L << shift;
        }
        return result;
    }

    @Override
    public String toString()
    {
        return m_directory.getName();
    }
}
