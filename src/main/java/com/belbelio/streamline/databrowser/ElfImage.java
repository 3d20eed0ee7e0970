/*
 * Reports, for one ELF file, whether it holds executable code, symbols, debug information and
 * unwind tables, by reading only the ELF header and the section header table. processFile must run
 * first; until then every status is UNSET and there is no separate debug file. readSections builds
 * a map from section name to header values. When a .gnu_debuglink names an existing file in the
 * same folder, that file's sections that have contents override the image's own sections before
 * the statuses are set. Equality and hashing depend on the file alone.
 */
package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.jni.common.NativeException;

/**
 * A program or library image (ELF) given to the analysis, and what it holds: code, symbols, debug
 * information and unwind tables, read from its section headers.
 */
public final class ElfImage
{
    /** Whether an image holds one kind of data. */
    public enum Availability
    {
        /** Not looked at yet. */
        UNSET,
        /** Could not be told. */
        UNKNOWN,
        /**
         * A matching section is present and has contents.
         */
        AVAILABLE,
        /**
         * There is no matching section, or the matching section has type NOBITS and so takes up no
         * bytes in the file.
         */
        NOT_AVAILABLE,
        /** The section is there but empty or cut short. */
        BROKEN,
        /** Held in a separate debug file (.gnu_debuglink) that is not there. */
        SEPARATE_FILE_REQUIRED;
    }

    /**
     * ELF constants: the section flag marking sections that hold instructions, and the section
     * type for sections that occupy no file space.
     */
    private static final int SHF_EXECINSTR = 0x4;
    private static final int SHT_NOBITS = 8;

    private final @NonNull File m_file;
    private @Nullable File m_separateDebugFile;
    /**
     * All four statuses start as UNSET and are set together by processFile.
     */
    private @NonNull Availability m_execSection = Availability.UNSET;
    private @NonNull Availability m_symbols = Availability.UNSET;
    private @NonNull Availability m_debugInfo = Availability.UNSET;
    private @NonNull Availability m_debugFrame = Availability.UNSET;

    public ElfImage(@NonNull File _file)
    {
        m_file = _file;
    }

    public @NonNull File getFile()
    {
        return m_file;
    }

    public @NonNull String getName()
    {
        return m_file.getName();
    }

    /**
     * @return the separate debug file found beside the image (named by its .gnu_debuglink), after
     *         {@link #processFile()}
     */
    public @Nullable File getSeparateDebugFile()
    {
        return m_separateDebugFile;
    }

    public @NonNull Availability getExecSectionStatus()
    {
        return m_execSection;
    }

    public @NonNull Availability getSymbolsStatus()
    {
        return m_symbols;
    }

    public @NonNull Availability getDebugInfoStatus()
    {
        return m_debugInfo;
    }

    public @NonNull Availability getDebugFrameStatus()
    {
        return m_debugFrame;
    }

    /**
     * Reads the section headers of the image (and of its separate debug file, when there is one) and
     * sets what it holds.
     *
     * @throws CodecException when the file is no ELF image
     */
    public void processFile() throws IOException, NativeException, CodecException
    {
        Map<String, long[]> sections = readSections(m_file);
        m_execSection = Availability.NOT_AVAILABLE;
        for (long[] section : sections.values())
        {
            // Section arrays hold {name offset, flags, type, size, file offset}. The first
            // executable section that has file contents decides the status: AVAILABLE if its size
            // is nonzero, BROKEN if it is zero, and NOT_AVAILABLE when no such section exists.
            if ((section[1] & SHF_EXECINSTR) != 0 && section[2] != SHT_NOBITS)
            {
                m_execSection = section[3] > 0 ? Availability.AVAILABLE : Availability.BROKEN;
                break;
            }
        }
        // Reset on every call, so a later processFile does not keep a debug file found by an
        // earlier one.
        m_separateDebugFile = null;
        String debugLink = sections.containsKey(".gnu_debuglink") ? readDebugLink(m_file, sections.get(".gnu_debuglink")) : null; //$NON-NLS-1$ //$NON-NLS-2$
        Map<String, long[]> debugSections = sections;
        if (debugLink != null)
        {
            // The link name is looked up only beside the image; a link that names the image itself
            // is ignored.
            File separate = new File(m_file.getParentFile(), debugLink);
            if (separate.isFile() && !separate.equals(m_file))
            {
                m_separateDebugFile = separate;
                // Works on a copy so the image's own map stays unchanged. Separate-file sections
                // with contents replace same-named ones, while NOBITS entries do not: a stripped
                // image whose .debug_info is NOBITS, paired with a separate file holding a real
                // .debug_info, reports AVAILABLE.
                debugSections = new HashMap<>(sections);
                for (Map.Entry<String, long[]> entry : readSections(separate).entrySet())
                {
                    if (entry.getValue()[2] != SHT_NOBITS)
                    {
                        debugSections.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // .symtab is preferred to .dynsym and .debug_frame to .eh_frame; the alternative is
        // consulted only when the first name is missing entirely, so a NOBITS .symtab gives
        // NOT_AVAILABLE even when .dynsym exists.
        m_symbols = status(debugSections, ".symtab", ".dynsym"); //$NON-NLS-1$ //$NON-NLS-2$
        m_debugFrame = status(debugSections, ".debug_frame", ".eh_frame"); //$NON-NLS-1$ //$NON-NLS-2$
        m_debugInfo = status(debugSections, ".debug_info", null); //$NON-NLS-1$
        // Missing debug information becomes SEPARATE_FILE_REQUIRED only when a debug link exists
        // but its file was not found beside the image.
        if (m_debugInfo == Availability.NOT_AVAILABLE && debugLink != null && m_separateDebugFile == null)
        {
            m_debugInfo = Availability.SEPARATE_FILE_REQUIRED;
        }
    }

    private static @NonNull Availability status(@NonNull Map<String, long[]> _sections, @NonNull String _name, @Nullable String _alternative)
    {
        long[] section = _sections.get(_name);
        if (section == null && _alternative != null)
        {
            section = _sections.get(_alternative);
        }
        if (section == null)
        {
            return Availability.NOT_AVAILABLE;
        }
        if (section[2] == SHT_NOBITS)
        {
            return Availability.NOT_AVAILABLE;
        }
        return section[3] > 0 ? Availability.AVAILABLE : Availability.BROKEN;
    }

    /**
     * @return each section by name: {name offset, flags, type, size, file offset}
     */
    private static @NonNull Map<String, long[]> readSections(@NonNull File _file) throws IOException, CodecException
    {
        Map<String, long[]> result = new HashMap<>();
        try (RandomAccessFile file = new RandomAccessFile(_file, "r")) //$NON-NLS-1$
        {
            byte[] ident = new byte[16];
            // Files shorter than 64 bytes, the ELF64 header size, are rejected before the
            // identification bytes are read.
            if (file.length() < 64)
            {
                throw new CodecException("Not an ELF image: " + _file); //$NON-NLS-1$
            }
            file.readFully(ident);
            if (ident[0] != 0x7f || ident[1] != 'E' || ident[2] != 'L' || ident[3] != 'F')
            {
                throw new CodecException("Not an ELF image: " + _file); //$NON-NLS-1$
            }
            // In the ELF identification, a class byte of 2 means 64-bit and a data byte of 2 means
            // big-endian; any other value is read as 32-bit or little-endian.
            boolean elf64 = ident[4] == 2;
            ByteOrder order = ident[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            ByteBuffer header = read(file, 0, elf64 ? 64 : 52, order);
            // Reads e_shoff, e_shentsize, e_shnum and e_shstrndx at their ELF32 or ELF64 offsets,
            // widening them as unsigned values.
            long shoff = elf64 ? header.getLong(0x28) : Integer.toUnsignedLong(header.getInt(0x20));
            int shentsize = Short.toUnsignedInt(header.getShort(elf64 ? 0x3A : 0x2E));
            int shnum = Short.toUnsignedInt(header.getShort(elf64 ? 0x3C : 0x30));
            int shstrndx = Short.toUnsignedInt(header.getShort(elf64 ? 0x3E : 0x32));
            // An image with no section table, or with a name-table index out of range, gives an
            // empty map instead of an error.
            if (shoff == 0 || shnum == 0 || shstrndx >= shnum)
            {
                return result;
            }
            long[][] sections = new long[shnum][];
            for (int i = 0; i < shnum; ++i)
            {
                // Each header is read at shoff + i * shentsize, for example 0x1000 + 3 * 64 =
                // 0x10C0; read throws IOException if that range lies past the end of the file.
                ByteBuffer section = read(file, shoff + (long) i * shentsize, shentsize, order);
                long name = Integer.toUnsignedLong(section.getInt(0));
                long type = Integer.toUnsignedLong(section.getInt(4));
                long flags = elf64 ? section.getLong(8) : Integer.toUnsignedLong(section.getInt(8));
                long offset = elf64 ? section.getLong(0x18) : Integer.toUnsignedLong(section.getInt(0x10));
                long size = elf64 ? section.getLong(0x20) : Integer.toUnsignedLong(section.getInt(0x14));
                sections[i] = new long[] { name, flags, type, size, offset };
            }
            // Reads the entire section-name string table into memory; Math.toIntExact throws
            // ArithmeticException if its size is beyond int range.
            ByteBuffer names = read(file, sections[shstrndx][4], Math.toIntExact(sections[shstrndx][3]), order);
            for (long[] section : sections)
            {
                // A name runs from its offset to the next NUL byte or to the end of the table;
                // offsets at or beyond the end produce no entry, and for duplicate names
                // putIfAbsent keeps the first header.
                int start = (int) section[0];
                int end = start;
                while (end < names.limit() && names.get(end) != 0)
                {
                    end++;
                }
                if (start < names.limit())
                {
                    byte[] bytes = new byte[end - start];
                    names.position(start);
                    names.get(bytes);
                    result.putIfAbsent(new String(bytes, StandardCharsets.ISO_8859_1), section);
                }
            }
        }
        return result;
    }

    private static @Nullable String readDebugLink(@NonNull File _file, long @NonNull [] _section) throws IOException
    {
        try (RandomAccessFile file = new RandomAccessFile(_file, "r")) //$NON-NLS-1$
        {
            // The section starts with a NUL-terminated file name, and only the bytes up to that
            // NUL are used; an empty name returns null.
            ByteBuffer data = read(file, _section[4], Math.toIntExact(_section[3]), ByteOrder.LITTLE_ENDIAN);
            int end = 0;
            while (end < data.limit() && data.get(end) != 0)
            {
                end++;
            }
            return end > 0 ? new String(data.array(), 0, end, StandardCharsets.ISO_8859_1) : null;
        }
    }

    private static @NonNull ByteBuffer read(@NonNull RandomAccessFile _file, long _offset, int _length, @NonNull ByteOrder _order) throws IOException
    {
        // Guards against offsets and sizes from a damaged header; unsigned 64-bit values above
        // Long.MAX_VALUE arrive here as negative numbers and are rejected too.
        if (_offset < 0 || _length < 0 || _offset + _length > _file.length())
        {
            throw new IOException("ELF data outside the file"); //$NON-NLS-1$
        }
        byte[] data = new byte[_length];
        _file.seek(_offset);
        _file.readFully(data);
        return ByteBuffer.wrap(data).order(_order);
    }

    @Override
    public boolean equals(Object _obj)
    {
        // Two images are equal when their files are equal, whatever their statuses.
        return _obj instanceof ElfImage other && m_file.equals(other.m_file);
    }

    @Override
    public int hashCode()
    {
        return m_file.hashCode();
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
