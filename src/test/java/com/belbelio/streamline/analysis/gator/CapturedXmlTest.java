/*
 * Tests GatorCapturedRawXML by writing a captured.xml body into a fresh temporary folder and
 * reading it back with readFromDir. One test reads a full document, checks the defaults and parsed
 * fields, saves it, strips the XML declaration and reads the saved text again to compare. The
 * other checks that a wrong version, a key used twice across counters and SPE entries, and an SPE
 * entry without a key are each refused with an IOException carrying an exact message.
 */
package com.belbelio.streamline.analysis.gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.counters.CounterRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * captured.xml, which the capture (C2) writes from the target's answer and the analysis (C4)
 * reads back from the .apc folder.
 */
public class CapturedXmlTest
{
    private static GatorCapturedRawXML read(String _body) throws IOException
    {
        // A new folder on each call, so one read never sees another read's file.
        File apc = Files.createTempDirectory("captured").toFile();
        // The declaration is added here, which is why the round trip has to strip the one that
        // save writes.
        Files.write(new File(apc, "captured.xml").toPath(),
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + _body).getBytes(StandardCharsets.UTF_8));
        return GatorCapturedRawXML.readFromDir(apc);
    }

    @Test
    public void whatIsSavedReadsBackTheSame() throws Exception
    {
        GatorCapturedRawXML captured = read("<captured version=\"1\" created=\"1700000000\" protocol=\"900\" type=\"Gator\">"
                + "<target name=\"board\" sample_rate=\"1000\" cores=\"4\" cpuid=\"0x41d03\" supports_live=\"yes\" os=\"Linux\"/>"
                + "<counters><counter key=\"0x1\" type=\"ARMv8_Cortex_A53_cnt0\" event=\"0x8\"/>"
                + "<spe id=\"spe0\" key=\"0x2\"/></counters></captured>");
        // product defaults to protocol; an absent gpu_cores is no count at all.
        assertEquals(900, captured.getProtocolInfo().getRawProductVersion());
        // The type attribute "Gator" maps to ProtocolType.GATOR.
        assertEquals(ProtocolType.GATOR, captured.getProtocolInfo().getType());
        assertNull(captured.getGpuCoresCount());
        assertEquals(1, captured.getCounterList().size());
        // SPE ids are looked up by key value: key "0x2" becomes entry 2, holding "spe0".
        assertEquals("spe0", captured.getSpeKeys().get(2));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        captured.save(true, saved);
        // Removes the leading declaration and the white space after it, so that read does not end
        // up with two declarations.
        GatorCapturedRawXML again = read(saved.toString(StandardCharsets.UTF_8.name()).replaceFirst("^<\\?xml[^>]*>\\s*", ""));
        assertEquals(captured.getProtocolInfo(), again.getProtocolInfo());
        assertEquals(1700000000L, again.getCreated());
        // The cpuid attribute is hexadecimal text and must come back as the same number.
        assertEquals(0x41d03, again.getCpuId());
        assertTrue(again.supportsLive());
        CounterRecord counter = again.getCounterList().get(0);
        // Key "0x1" and event "0x8" are hexadecimal text yet must compare equal to 1 and 8L, so
        // both are read as numbers, the event as a long.
        assertEquals(Arrays.asList("ARMv8_Cortex_A53_cnt0", 1, 8L), Arrays.asList(counter.getCounter(), counter.getKey(), counter.getEvent()));
        assertEquals(captured.getSpeKeys(), again.getSpeKeys());
    }

    @Test
    public void otherVersionsAndSharedKeysAreRefused() throws Exception
    {
        assertRefused("<captured version=\"2\" protocol=\"900\"/>", "Captured XML version is not v1");
        // Two counters with the same key 0x1.
        assertRefused("<captured version=\"1\" protocol=\"900\"><counters>"
                + "<counter key=\"0x1\" type=\"a\"/><counter key=\"0x1\" type=\"b\"/></counters></captured>", Messages.DUPLICATE_KEY_ERROR);
        // Counters and SPE share one key space.
        assertRefused("<captured version=\"1\" protocol=\"900\"><counters>"
                + "<counter key=\"0x1\" type=\"a\"/><spe id=\"s\" key=\"1\"/></counters></captured>", Messages.DUPLICATE_KEY_ERROR);
        // SPE entry with no key attribute at all.
        assertRefused("<captured version=\"1\" protocol=\"900\"><counters><spe id=\"s\"/></counters></captured>",
                Messages.MISSING_SPE_KEY_ERROR);
    }

    private static void assertRefused(String _body, String _message) throws Exception
    {
        try
        {
            read(_body);
            // Only reached if the body was accepted; the body becomes the failure message.
            fail(_body);
        }
        catch (IOException e)
        {
            // The message is matched exactly, so each refusal must be an IOException with
            // precisely this text.
            assertEquals(_message, e.getMessage());
        }
    }
}
