package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.warnings.WarningBadge;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.EventBasedSampleInfo;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.CustomToolbar;
import com.belbelio.streamline.widget.ToolbarBadge;

import java.text.MessageFormat;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The badges at the start of every tab's toolbar: event based sampling, when the capture used it,
 * and the analysis warnings.
 */
public final class Badges
{
    private Badges()
    {
    }

    public static void create(final @NonNull CustomToolbar _toolbar, final @NonNull Analysis _analysis)
    {
        final EventBasedSampleInfo ebsInfo = _analysis.getEventBasedSampleInfo();
        if (ebsInfo != null)
        {
            final ToolbarBadge badge = new ToolbarBadge(_toolbar, Colors.create(176, 208, 240), StreamlinePlugin.getImage("ToolbarEBSBadge.png")); //$NON-NLS-1$
            // {0} is the counter, {1} the threshold.
            badge.setToolTipText(MessageFormat.format(Messages.Badges_EBS_TOOLTIP, ebsInfo.getCounter(), ebsInfo.getThreashold()));
        }

        new WarningBadge(_toolbar, _analysis.getWarnings());
    }
}
