package com.belbelio.streamline.model;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Whether captures with a "report-new" directory are read with the V3 report model. On
 * unless the system property {@value #PROPERTY} is "false"; read on every call.
 */
public final class StreamlineReportingV3
{
    public static final String PROPERTY = "com.belbelio.streamline.reportingV3"; //$NON-NLS-1$

    private StreamlineReportingV3()
    {
    }

    public static @NonNull Boolean useV3Report()
    {
        return Boolean.valueOf(!"false".equalsIgnoreCase(System.getProperty(PROPERTY))); //$NON-NLS-1$
    }
}
