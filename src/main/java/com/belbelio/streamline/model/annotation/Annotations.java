package com.belbelio.streamline.model.annotation;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueID;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.IndexedFile;
import com.belbelio.streamline.model.RGBString;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The text annotations of a capture at one zoom level, bin by bin: the indexed file
 * report/annotate/log/data_&lt;bins per second&gt;.bin the annotation processor writes.
 * A block holds records of: int header (thread uid in the low 24 bits, bit 24 a label
 * starts, bit 25 one ends), int channel, short count and that many int message ids; a
 * lone -1 marks a bin without annotations.
 */
public class Annotations
{
    private static final int FRAME_START = 0x1000000;
    private static final int FRAME_STOP = 0x2000000;
    private static final int CACHE_SIZE = 2000;

    private final @Nullable IndexedFile<HashMap<IUniqueID, AnnotationTimesliceData>> m_file;

    /**
     * No annotations.
     */
    public Annotations()
    {
        m_file = null;
    }

    public Annotations(final @NonNull Analysis _analysis, final @NonNull ZoomLevel _zoomLevel) throws IOException
    {
        final File dir = new File(_analysis.getReportDirectory(), "annotate/log/data_" + _zoomLevel.getBps() + ".bin"); //$NON-NLS-1$ //$NON-NLS-2$
        m_file = dir.isDirectory() ? new IndexedFile<>(dir, (_bytes, _decompress) -> decode(_analysis, _bytes), CACHE_SIZE)
                : null;
    }

    private static @NonNull HashMap<IUniqueID, AnnotationTimesliceData> decode(final @NonNull Analysis _analysis,
            final byte[] _bytes) throws IOException
    {
        final HashMap<IUniqueID, AnnotationTimesliceData> result = new HashMap<>();
        final ByteBuffer buffer = ByteBuffer.wrap(_bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4)
        {
            final int header = buffer.getInt();
            if (header == -1 || buffer.remaining() < 6)
            {
                continue;
            }
            final int channel = buffer.getInt();
            final int count = buffer.getShort() & 0xFFFF;
            final List<@NonNull RGBString> labels = new ArrayList<>(count);
            for (int i = 0; i < count && buffer.remaining() >= 4; i++)
            {
                final RGBString label = _analysis.getMessage(buffer.getInt());
                if (label != null)
                {
                    labels.add(label);
                }
            }
            final Optional<UniqueThread> thread = _analysis.getUniqueIdMap().findThread(header & 0xFFFFFF);
            if (thread.isPresent())
            {
                final IUniqueID id = thread.get();
                result.computeIfAbsent(id, k -> new AnnotationTimesliceData()).add(channel, labels,
                        (header & FRAME_START) != 0, (header & FRAME_STOP) != 0);
            }
        }
        return result;
    }

    /**
     * The annotations of bin _slot per thread, or null when there are none.
     */
    public @Nullable HashMap<IUniqueID, AnnotationTimesliceData> getData(final int _slot)
    {
        final IndexedFile<HashMap<IUniqueID, AnnotationTimesliceData>> file = m_file;
        if (file == null || _slot < 0)
        {
            return null;
        }
        try
        {
            return file.getDataBlock(_slot);
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    /**
     * The annotations of _count bins from _start; entries are null for bins without any.
     */
    public @NonNull ArrayList<HashMap<IUniqueID, AnnotationTimesliceData>> getDataBlocks(final int _start, final int _count)
    {
        final IndexedFile<HashMap<IUniqueID, AnnotationTimesliceData>> file = m_file;
        if (file != null && _start >= 0)
        {
            try
            {
                return file.getDataBlocks(_start, _count);
            }
            catch (final IOException e)
            {
                // fall through to no data
            }
        }
        final ArrayList<HashMap<IUniqueID, AnnotationTimesliceData>> result = new ArrayList<>(Math.max(0, _count));
        for (int i = 0; i < _count; i++)
        {
            result.add(null);
        }
        return result;
    }
}
