package com.belbelio.streamline.performanceadvisor.report;

import java.util.Locale;

/**
 * One requested report, given as "type" or "type:file". The type is null when nothing comes
 * before the ':', the destination null when nothing comes after it.
 */
public class ReportRequest
{
    private final String type;
    private final String destination;

    public ReportRequest(String _spec)
    {
        String spec = _spec == null ? "" : _spec.trim(); //$NON-NLS-1$
        int colon = spec.indexOf(':');
        String typePart = colon < 0 ? spec : spec.substring(0, colon);
        String destinationPart = colon < 0 ? "" : spec.substring(colon + 1); //$NON-NLS-1$
        this.type = typePart.isBlank() ? null : typePart.trim().toLowerCase(Locale.ROOT);
        this.destination = destinationPart.isBlank() ? null : destinationPart.trim();
    }

    public String getType()
    {
        return type;
    }

    public String getDestination()
    {
        return destination;
    }

    @Override
    public String toString()
    {
        return destination == null ? String.valueOf(type) : type + ":" + destination; //$NON-NLS-1$
    }
}
