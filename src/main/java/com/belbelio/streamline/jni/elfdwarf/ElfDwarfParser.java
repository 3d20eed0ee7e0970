/*
 * Reads an ELF file's identity bytes, header, section header table and section-name string table,
 * then looks up two sections by name: the debug link file name and the build-id note. It also
 * turns that result into candidate paths on the target where a separate debug file may be found.
 * Every read is bounds-checked against the file length, and a file without a usable section table
 * yields an empty result.
 */
package com.belbelio.streamline.jni.elfdwarf;

import com.belbelio.streamline.analysis.elfdwarf.ElfDwarfReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads what the image transfer needs to know about an ELF image.
 */
public final class ElfDwarfParser
{
    private static final String DEBUG_LINK_SECTION = ".gnu_debuglink"; //$NON-NLS-1$
    private static final String BUILD_ID_SECTION = ".note.gnu.build-id"; //$NON-NLS-1$
    private static final String GLOBAL_DEBUG_DIR = "/usr/lib/debug"; //$NON-NLS-1$
    private static final int NT_GNU_BUILD_ID = 3;

    private ElfDwarfParser()
    {
    }

    /** True when the file is a 64-bit ELF image. */
    public static boolean is64Bit(@NonNull File _elfImageFile)
    {
        // Passes the question to the analysis-side reader.
        return ElfDwarfReader.is64Bit(_elfImageFile);
    }

    /**
     * Reads the .gnu_debuglink and .note.gnu.build-id sections of an ELF image.
     *
     * @throws IOException when the file is not an ELF image or cannot be read
     */
    public static @NonNull SeparateDwarfInfo getSeparatedDwarfInfo(@NonNull File _elfImageFile) throws IOException
    {
        try (RandomAccessFile file = new RandomAccessFile(_elfImageFile, "r")) //$NON-NLS-1$
        {
            final byte[] ident = new byte[16];
            file.readFully(ident);
            // The four ELF magic bytes; any other file is rejected before the header is parsed.
            if (ident[0] != 0x7f || ident[1] != 'E' || ident[2] != 'L' || ident[3] != 'F')
            {
                throw new IOException("Not an ELF file: " + _elfImageFile); //$NON-NLS-1$
            }
            // EI_CLASS value 2 means 64-bit; any other value is read with the 32-bit layout.
            final boolean elf64 = ident[4] == 2;
            // EI_DATA value 2 means big-endian; any other value is read as little-endian.
            final ByteOrder order = ident[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;

            // 64 and 52 bytes are the ELF header sizes for the two classes.
            final ByteBuffer header = read(file, 0, elf64 ? 64 : 52, order);
            // The e_shoff field; in 32-bit files it is widened as unsigned so that offsets above 2
            // GiB stay positive.
            final long shoff = elf64 ? header.getLong(0x28) : Integer.toUnsignedLong(header.getInt(0x20));
            final int shentsize = Short.toUnsignedInt(header.getShort(elf64 ? 0x3A : 0x2E));
            final int shnum = Short.toUnsignedInt(header.getShort(elf64 ? 0x3C : 0x30));
            final int shstrndx = Short.toUnsignedInt(header.getShort(elf64 ? 0x3E : 0x32));
            // With no section table, or a name-table index outside it, no section can be named, so
            // both values are null.
            if (shoff == 0 || shnum == 0 || shstrndx >= shnum)
            {
                return new SeparateDwarfInfo(null, null);
            }

            // Each entry holds the offset of its name in the string table, then the section's file
            // offset, then its size.
            final long[][] sections = new long[shnum][];
            for (int i = 0; i < shnum; ++i)
            {
                // The cast to long keeps the header's file offset from overflowing int when there
                // are many sections.
                final ByteBuffer section = read(file, shoff + (long) i * shentsize, shentsize, order);
                final long name = Integer.toUnsignedLong(section.getInt(0));
                final long offset = elf64 ? section.getLong(0x18) : Integer.toUnsignedLong(section.getInt(0x10));
                final long size = elf64 ? section.getLong(0x20) : Integer.toUnsignedLong(section.getInt(0x14));
                sections[i] = new long[] { name, offset, size };
            }
            // Loads the string table that holds every section's name, at the index given by
            // e_shstrndx.
            final ByteBuffer names = read(file, sections[shstrndx][1], Math.toIntExact(sections[shstrndx][2]), order);

            String debugLink = null;
            String buildId = null;
            for (long[] section : sections)
            {
                // readString returns null for an offset outside the table, so such a section
                // matches neither name.
                final String name = readString(names, (int) section[0]);
                // Only the name up to its first NUL is read; the bytes after it are not. If
                // several sections share a name, the last one read wins.
                if (DEBUG_LINK_SECTION.equals(name) && section[2] > 0)
                {
                    debugLink = readString(read(file, section[1], Math.toIntExact(section[2]), order), 0);
                }
                else if (BUILD_ID_SECTION.equals(name) && section[2] >= 12)
                {
                    // The size of at least 12 bytes guarantees room for one note header.
                    buildId = readBuildId(read(file, section[1], Math.toIntExact(section[2]), order));
                }
            }
            // An empty link name is reported as null, the same as a missing section.
            return new SeparateDwarfInfo(debugLink == null || debugLink.isEmpty() ? null : debugLink, buildId);
        }
    }

    /**
     * The paths on the target where the separate debug file of an image may be, most likely
     * first: beside the image, in its .debug folder, under /usr/lib/debug, and by build id.
     *
     * @param _srcImageDir the folder of the image on the target
     * @param _name the image file name
     */
    public static @NonNull String @NonNull [] getPossibleDebugDataLocations(@NonNull File _srcImageDir, @NonNull String _name,
            @NonNull SeparateDwarfInfo _info)
    {
        final List<String> result = new ArrayList<>();
        // Backslashes become slashes and a trailing slash is removed, so each join below gives
        // exactly one separator.
        String dir = _srcImageDir.getPath().replace('\\', '/');
        if (dir.endsWith("/")) //$NON-NLS-1$
        {
            dir = dir.substring(0, dir.length() - 1);
        }
        final String debugLink = _info.getGnuDebugLinkInfo();
        if (debugLink != null)
        {
            result.add(dir + '/' + debugLink);
            result.add(dir + "/.debug/" + debugLink); //$NON-NLS-1$
            // With dir "/opt/app" and link "app.debug" the three paths are /opt/app/app.debug,
            // /opt/app/.debug/app.debug and /usr/lib/debug/opt/app/app.debug. A relative dir gets
            // a slash inserted after /usr/lib/debug.
            result.add(GLOBAL_DEBUG_DIR + (dir.startsWith("/") ? "" : "/") + dir + '/' + debugLink); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        final String buildId = _info.getBuildId();
        // The first two hex digits name the subfolder: build id "ab12cd" gives
        // /usr/lib/debug/.build-id/ab/12cd.debug. The length check keeps the remaining name
        // non-empty.
        if (buildId != null && buildId.length() > 2)
        {
            result.add(GLOBAL_DEBUG_DIR + "/.build-id/" + buildId.substring(0, 2) + '/' + buildId.substring(2) + ".debug"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result.toArray(new String[result.size()]);
    }

    private static ByteBuffer read(RandomAccessFile _file, long _offset, int _length, ByteOrder _order) throws IOException
    {
        // A negative length, or a range that runs past the end of the file, fails here instead of
        // partway through readFully.
        if (_offset < 0 || _length < 0 || _offset + _length > _file.length())
        {
            throw new IOException("ELF data outside the file"); //$NON-NLS-1$
        }
        final byte[] data = new byte[_length];
        _file.seek(_offset);
        _file.readFully(data);
        return ByteBuffer.wrap(data).order(_order);
    }

    private static @Nullable String readString(ByteBuffer _buffer, int _offset)
    {
        // An offset outside the buffer gives null instead of an exception.
        if (_offset < 0 || _offset >= _buffer.limit())
        {
            return null;
        }
        int end = _offset;
        // A string with no terminating NUL runs to the end of the buffer.
        while (end < _buffer.limit() && _buffer.get(end) != 0)
        {
            ++end;
        }
        // array() can be used with the offset unchanged because every buffer comes from
        // ByteBuffer.wrap. ISO-8859-1 maps each byte to exactly one char.
        return new String(_buffer.array(), _offset, end - _offset, StandardCharsets.ISO_8859_1);
    }

    /** The descriptor of the first NT_GNU_BUILD_ID note, as hex. */
    private static @Nullable String readBuildId(ByteBuffer _notes)
    {
        int position = 0;
        while (position + 12 <= _notes.limit())
        {
            final int nameSize = _notes.getInt(position);
            final int descSize = _notes.getInt(position + 4);
            final int type = _notes.getInt(position + 8);
            // The note name is padded to 4 bytes: a 4-byte name "GNU\0" gives (4+3)&~3 = 4, so the
            // descriptor starts at position 16.
            final int descStart = position + 12 + ((nameSize + 3) & ~3);
            // Negative sizes, or a descriptor that runs past the section, end the scan with null.
            if (nameSize < 0 || descSize < 0 || descStart + descSize > _notes.limit())
            {
                return null;
            }
            if (type == NT_GNU_BUILD_ID)
            {
                final StringBuilder hex = new StringBuilder();
                for (int i = 0; i < descSize; ++i)
                {
                    // For a Byte argument, %02x prints the unsigned value, so byte -1 becomes
                    // "ff".
                    hex.append(String.format("%02x", Byte.valueOf(_notes.get(descStart + i)))); //$NON-NLS-1$
                }
                return hex.toString();
            }
            // Moves past the descriptor padded to 4 bytes: descSize 20 at descStart 16 moves
            // position to 36.
            position = descStart + ((descSize + 3) & ~3);
        }
        return null;
    }
}
