/*
 * Stand-in for the FlexLM licensing library's vendor public key holder. It is not the real library:
 * this stand-in ALWAYS refuses every checkout and never uses the key; it only keeps the text given.
 */
package com.macrovision.flexlm.misc;

import java.security.PublicKey;

public class FlexlmPublicKey implements PublicKey
{
    private static final long serialVersionUID = 1L;

    private final String m_vendor;
    private final String m_text;

    public FlexlmPublicKey(String _vendor, String _text)
    {
        m_vendor = _vendor;
        m_text = _text;
    }

    @Override
    public String getAlgorithm()
    {
        return "FlexLM:" + m_vendor; //$NON-NLS-1$
    }

    @Override
    public String getFormat()
    {
        return null;
    }

    @Override
    public byte[] getEncoded()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return m_text;
    }
}
