package com.belbelio.streamline.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The licence check in force (S2): the FlexLM stand-in refuses every checkout, so the program
 * runs as community edition, except where ARMv8 is asked for.
 */
public class GatekeeperTest
{
    @After
    public void clearToolkitKey()
    {
        System.clearProperty(ToolkitProvider.SYSTEM_PROPERTY);
    }

    @Test
    public void refusedCheckoutLeavesTheCommunityEdition()
    {
        Gatekeeper gatekeeper = Gatekeeper.acquire(false);
        assertTrue(gatekeeper.hasCommunityEditionLicense());
        assertFalse(gatekeeper.hasFullLicense());
        assertTrue(gatekeeper.hasAnyLicense());
        gatekeeper.release();
    }

    @Test
    public void armv8WithoutItsToolkitHasNoLicence()
    {
        Gatekeeper gatekeeper = Gatekeeper.acquire(true);
        assertFalse(gatekeeper.hasAnyLicense());
        assertEquals(Gatekeeper_LS.ARMV8_REQUIRED, gatekeeper.getFailure());
    }

    @Test
    public void armv8ToolkitIsCheckedOutAndRefused()
    {
        // The toolkit key prefixes the feature; the community edition never covers ARMv8.
        System.setProperty(ToolkitProvider.SYSTEM_PROPERTY, "armv8");
        assertEquals("armv8_", ToolkitProvider.getToolkitPrefix());
        Gatekeeper gatekeeper = Gatekeeper.acquire(true);
        assertFalse(gatekeeper.hasAnyLicense());
        assertNotEquals(Gatekeeper_LS.ARMV8_REQUIRED, gatekeeper.getFailure());
        assertEquals("", gatekeeper.getInformation());
    }
}
