package com.belbelio.streamline.editortabs.timeline.common.cam;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Joins the debug labels an application gave a GPU workload into one line, outermost first, for
 * example "Frame 12 > Shadow pass".
 */
public class DebugLabelFormatter
{
    private static final String SEPARATOR = " > "; //$NON-NLS-1$

    public @NonNull String formatLabels(final @NonNull List<@NonNull String> _labels)
    {
        return String.join(SEPARATOR, _labels);
    }
}
