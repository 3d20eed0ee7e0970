/*
 * Stand-in for the FlexLM licensing library's licence handle. It is not the real library: this
 * stand-in ALWAYS refuses. checkout throws FlexlmException for any feature, count and licence
 * source; no licence is ever granted.
 */
package com.macrovision.flexlm;

public class License
{
    private final FeatureSpecifier m_feature;
    private final String m_spec;

    public License(FeatureSpecifier _feature, String _spec, VendorInfo _vendor, Object _options)
    {
        m_feature = _feature;
        m_spec = _spec;
    }

    /**
     * Always refuses.
     */
    public void checkout(int _count) throws FlexlmException
    {
        throw new FlexlmException("No licence for feature " + m_feature.getName() + " from " + m_spec //$NON-NLS-1$ //$NON-NLS-2$
                + ": the licensing library is a stand-in that refuses every checkout"); //$NON-NLS-1$
    }

    public void checkin()
    {
        // Nothing is ever checked out.
    }

    public Feature getFeature()
    {
        return new Feature();
    }
}
