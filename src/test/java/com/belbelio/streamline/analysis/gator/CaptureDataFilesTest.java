package com.belbelio.streamline.analysis.gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belbelio.streamline.analysis.session.ByteStreamer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The .apc data files: what the capture writes (GatorDataWriter) the analysis reads back
 * (APCDiskReader, ByteStreamer): length-prefixed frames of packed signed integers and strings.
 */
public class CaptureDataFilesTest
{
    @Test
    public void framesWrittenByTheCaptureReadBackInOrder() throws Exception
    {
        File apc = Files.createTempDirectory("capture").toFile();
        GatorDataWriter writer = new GatorDataWriter(apc.getPath());
        long[] values = { 0, 1, -1, 63, 64, -64, -65, 1L << 40, Long.MIN_VALUE, Long.MAX_VALUE };
        for (long value : values)
        {
            writer.bufferWrite(value);
        }
        writer.bufferWrite("gatord\u00e9");
        writer.bufferFlush();
        writer.bufferWrite(7);
        writer.bufferFlush();
        writer.close();
        // The capture ends the data with an empty next file.
        new File(apc, "0000000001").createNewFile();

        APCDiskReader reader = new APCDiskReader(apc.getPath(), false);
        ByteStreamer frame = reader.readBuffer();
        for (long value : values)
        {
            assertEquals(value, frame.readPackedLong());
        }
        assertEquals("gatord\u00e9", frame.readString());
        assertEquals(7, reader.readBuffer().readPackedInt());
        assertNull(reader.readBuffer());
        reader.close();
    }

    @Test
    public void singleByteWithSignBitIsNegative()
    {
        // Bit 0x40 of the last byte carries the sign: 0x7F is -1, 0x3F is 63.
        assertEquals(-1, new ByteStreamer("x", 0, new byte[] { 0x7F }).readPackedLong());
        assertEquals(63, new ByteStreamer("x", 0, new byte[] { 0x3F }).readPackedLong());
    }
}
