package com.belbelio.streamline.model.annotation;

import com.belbelio.streamline.model.RGBString;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;

/**
 * The texts (or image names) annotations refer to by id, as the annotation processor
 * stores them in report/annotate/map/*.bin. Each record is little-endian: int id, int
 * colour (0xRRGGBB, -1 for none), int byte length, then that many UTF-8 bytes. The file
 * is read on first use.
 */
public class AnnotationCache
{
    private final @NonNull File m_file;
    private @Nullable TIntObjectHashMap<RGBString> m_entries;

    public AnnotationCache(final @NonNull File _reportDirectory, final @NonNull String _relativePath)
    {
        m_file = new File(_reportDirectory, _relativePath);
    }

    /**
     * The entry with id _id, or null when there is none (id 0 never names one).
     */
    public synchronized @Nullable RGBString get(final int _id) throws IOException
    {
        TIntObjectHashMap<RGBString> entries = m_entries;
        if (entries == null)
        {
            entries = load();
            m_entries = entries;
        }
        return entries.get(_id);
    }

    private @NonNull TIntObjectHashMap<RGBString> load() throws IOException
    {
        final TIntObjectHashMap<RGBString> result = new TIntObjectHashMap<>();
        if (!m_file.isFile())
        {
            return result;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(m_file))))
        {
            while (true)
            {
                final int id;
                try
                {
                    id = Integer.reverseBytes(in.readInt());
                }
                catch (final EOFException e)
                {
                    break;
                }
                final int colour = Integer.reverseBytes(in.readInt());
                final int length = Integer.reverseBytes(in.readInt());
                final byte[] bytes = new byte[length];
                in.readFully(bytes);
                final RGB rgb = colour == -1 ? null : new RGB((colour >> 16) & 0xFF, (colour >> 8) & 0xFF, colour & 0xFF);
                result.put(id, new RGBString(new String(bytes, StandardCharsets.UTF_8), rgb));
            }
        }
        return result;
    }
}
