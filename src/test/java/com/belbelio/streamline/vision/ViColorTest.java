package com.belbelio.streamline.vision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Hue of colours whose channels are all equal.
 */
public class ViColorTest
{
    @Test
    public void grayHasHueZero()
    {
        assertEquals(0.0, ViColor.getHue(new ViColor(0.5, 0.5, 0.5)), 0.0);
    }
}
