package com.belbelio.streamline.databrowser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Target view and the capture options refuse an address that is not valid: a port that is no
 * number up to 65535 makes it so, and does not throw.
 */
public class TargetAddressStringTest
{
    @Test
    public void aBadPortIsInvalid()
    {
        assertTrue(new TargetAddressString("tcp:127.0.0.1:8080").isValid());
        assertFalse(new TargetAddressString("127.0.0.1:320011111111").isValid());
        assertFalse(new TargetAddressString("tcp:127.0.0.1:port").isValid());
    }
}
