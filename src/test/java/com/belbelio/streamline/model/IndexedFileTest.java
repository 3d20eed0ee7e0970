package com.belbelio.streamline.model;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A key missing from the index file reads the block of the nearest key below it; an index file
 * that cannot be read is reported, not taken for a missing block.
 */
public class IndexedFileTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void keyPastTheLastReadsTheLastBlock() throws Exception
    {
        final File dir = m_folder.newFolder();
        // Keys 0 and 5, with blocks "ab" and "cde".
        Files.write(new File(dir, "index").toPath(),
                ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putLong(0).putLong(0).putLong(5).putLong(2).array());
        Files.write(new File(dir, "data").toPath(), "abcde".getBytes(StandardCharsets.US_ASCII));
        final IndexedFile<String> file = new IndexedFile<>(dir, (_bytes, _decompress) -> new String(_bytes, StandardCharsets.US_ASCII), 10);

        assertEquals("cde", file.getDataBlock(7));
    }

    @Test(expected = IOException.class)
    public void unreadableIndexFileIsReported() throws Exception
    {
        final File dir = m_folder.newFolder();
        Files.write(new File(dir, "index").toPath(), ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(0).putLong(0).array());
        Files.write(new File(dir, "data").toPath(), "ab".getBytes(StandardCharsets.US_ASCII));
        final IndexedFile<String> file = new IndexedFile<>(dir, (_bytes, _decompress) -> new String(_bytes, StandardCharsets.US_ASCII), 10);
        new File(dir, "index").delete();

        file.getDataBlock(0);
    }
}
