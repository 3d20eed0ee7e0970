/*
 * Stand-in for the FlexLM licensing library's vendor description. It is not the real library: this
 * stand-in ALWAYS refuses every checkout, whatever the vendor supplies.
 */
package com.macrovision.flexlm;

import java.security.PublicKey;

public abstract class VendorInfo
{
    protected VendorInfo() throws FlexlmException
    {
    }

    public void useNativeHostIds(boolean _use, Object _hostIds)
    {
        // The stand-in reads no host ids.
    }

    public abstract String getVendorName();

    public abstract PublicKey getPublicKey(int _strength);

    public abstract int[] getEncryptionSeeds();

    public abstract int[] getVendorKeys();

    public abstract int getDefaultStrength();

    public abstract int[] getCroKeys();
}
