/*
 * Writes minimal little-endian ELF64 files into a temporary folder: an image whose .gnu_debuglink
 * names libx.debug, and a debug file whose loaded sections are empty NOBITS headers. ElfImage then
 * processes the image and must find the debug file beside it and report every kind of content as
 * available. The helper lays out the 64-byte ELF header, then all section contents, then the
 * section header table.
 */
package com.belbelio.streamline.databrowser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belbelio.streamline.databrowser.ElfImage.Availability;

/**
 * What an image holds, read from its section headers and those of its separate debug file.
 */
public class ElfImageTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /** Writes a little-endian ELF64 file; each section is given as name, type, flags and contents. */
    private static File elf(File _file, Object... _sections) throws IOException
    {
        // Each section is four values, plus the null header at index 0 and the trailing .shstrtab;
        // for example 16 values give 6 headers.
        int count = _sections.length / 4 + 2;
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer headers = ByteBuffer.allocate(count * 64).order(ByteOrder.LITTLE_ENDIAN);
        names.write(0);
        // Runs one step past the last group to write .shstrtab, whose contents include its own
        // name because the name is appended before the contents are taken.
        for (int i = 0; i <= _sections.length; i += 4)
        {
            boolean last = i == _sections.length;
            String name = last ? ".shstrtab" : (String) _sections[i];
            // Slot i/4+1, which leaves slot 0 zeroed as the null section header.
            headers.position((i / 4 + 1) * 64);
            headers.putInt(names.size());
            names.write((name + "\0").getBytes(StandardCharsets.ISO_8859_1));
            byte[] contents = last ? names.toByteArray() : (byte[]) _sections[i + 3];
            // Type (3, a string table, for .shstrtab), flags, address 0, file offset counted from
            // the end of the ELF header, and size.
            headers.putInt(last ? 3 : (Integer) _sections[i + 1]).putLong(last ? 0 : (Integer) _sections[i + 2]).putLong(0)
                    .putLong(64 + data.size()).putLong(contents.length);
            data.write(contents);
        }
        ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[] { 0x7f, 'E', 'L', 'F', 2, 1 });
        // The section header table offset points past all contents, followed by entry size 64,
        // entry count and the index of .shstrtab, which is the last entry.
        header.putLong(0x28, 64 + data.size()).putShort(0x3A, (short) 64).putShort(0x3C, (short) count).putShort(0x3E, (short) (count - 1));
        try (FileOutputStream out = new FileOutputStream(_file))
        {
            out.write(header.array());
            out.write(data.toByteArray());
            out.write(headers.array());
        }
        return _file;
    }

    @Test
    public void emptyPlaceholdersInTheDebugFileLeaveTheImagesSections() throws Exception
    {
        byte[] some = new byte[8];
        File image = elf(m_folder.newFile("libx.so"), ".text", 1, 6, some, ".dynsym", 11, 2, some, ".eh_frame", 1, 2, some,
                ".gnu_debuglink", 1, 0, "libx.debug\0".getBytes(StandardCharsets.ISO_8859_1));
        // A debug file made from the image keeps the loaded sections only as empty NOBITS headers.
        elf(m_folder.newFile("libx.debug"), ".text", 8, 6, some, ".dynsym", 8, 2, some, ".eh_frame", 8, 2, some,
                ".debug_info", 1, 0, some);
        ElfImage elf = new ElfImage(image);
        elf.processFile();
        assertEquals(new File(image.getParentFile(), "libx.debug"), elf.getSeparateDebugFile());
        // The image's own sections stay available even though the debug file keeps only empty
        // copies of them.
        assertEquals(Availability.AVAILABLE, elf.getExecSectionStatus());
        assertEquals(Availability.AVAILABLE, elf.getSymbolsStatus());
        assertEquals(Availability.AVAILABLE, elf.getDebugFrameStatus());
        assertEquals(Availability.AVAILABLE, elf.getDebugInfoStatus());
    }
}
