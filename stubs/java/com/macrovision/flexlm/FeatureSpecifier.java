/*
 * Stand-in for the FlexLM licensing library's feature specifier. It is not the real library: this
 * stand-in ALWAYS refuses; it only names the feature and version asked for.
 */
package com.macrovision.flexlm;

public class FeatureSpecifier
{
    private final String m_name;
    private final String m_version;

    public FeatureSpecifier(String _name, String _version)
    {
        m_name = _name;
        m_version = _version;
    }

    public String getName()
    {
        return m_name;
    }
}
