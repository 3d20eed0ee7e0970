package com.belbelio.streamline.analysis.gator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.analysis.session.ByteStreamer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Annotation messages as the target sends them (protocol 14: packed core, tid, time, length, then
 * the payload), decoded by GatorAnnotate.
 */
public class GatorAnnotateTest
{
    private final List<String> mTexts = new ArrayList<>();
    private final List<byte[]> mImages = new ArrayList<>();

    private void process(int... _payload) throws Exception
    {
        byte[] message = new byte[4 + _payload.length];
        // core 0, tid 5, time 10, then the payload length (all below 64, so one packed byte each)
        message[1] = 5;
        message[2] = 10;
        message[3] = (byte) _payload.length;
        for (int i = 0; i < _payload.length; i++)
        {
            message[4 + i] = (byte) _payload[i];
        }
        new GatorAnnotate(14, new AnnotateProtocolInterface()
        {
            @Override
            public void nameGroup(long _time, int _tid, int _group, String _name)
            {
            }

            @Override
            public void nameChannel(long _time, int _tid, int _group, String _name)
            {
            }

            @Override
            public void linkChannel(long _time, int _tid, int _group, int _color)
            {
            }

            @Override
            public void addAnnotation(long _time, int _core, int _tid, String _text, int _color, boolean _marker, byte[] _visual, int _channel)
            {
                mTexts.add(_text);
                mImages.add(_visual);
            }

            @Override
            public void addAnnotationError(long _time, int _core, int _tid, String _text)
            {
                mTexts.add("error: " + _text);
            }
        }).process(new ByteStreamer("x", 0, message));
    }

    @Test
    public void colouredTextHasNoTrailingNuls() throws Exception
    {
        // MARKER2, string length 6 = colour (1B 00 FF 00) + "hi"
        process(0x1C, 5, 6, 0, 0x1B, 0x00, 0xFF, 0x00, 'h', 'i');
        assertEquals(1, mTexts.size());
        assertEquals("hi", mTexts.get(0));
    }

    @Test
    public void visualWithOnlyAColourKeepsItsImage() throws Exception
    {
        // VISUAL2, string length 4 = colour only, then image length 2 and the image
        process(0x1C, 4, 4, 0, 0x1B, 0x00, 0xFF, 0x00, 2, 0, 0, 0, 0xAA, 0xBB);
        assertEquals(1, mTexts.size());
        assertEquals("", mTexts.get(0));
        assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, mImages.get(0));
    }
}
