package com.belbelio.streamline.utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.counters.model.Events;
import com.belbelio.streamline.model.capture.AbstractSeriesConfig;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.templates.TemplateFile;

/**
 * The GPU timeline events (from the GPU timeline layer) exist only on targets that have the layer; a
 * template's series that read them are left out for other targets.
 */
public final class GpuTimelineEventsUtil
{
    /** A source named in an expression: $Name. */
    private static final @NonNull Pattern SOURCE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_.]*)"); //$NON-NLS-1$
    /** The part of a GPU timeline event's source name. */
    private static final @NonNull String GPU_TIMELINE = "gpu_timeline"; //$NON-NLS-1$

    private GpuTimelineEventsUtil()
    {
    }

    private static boolean isGpuTimelineSource(@NonNull String _source)
    {
        return _source.toLowerCase(Locale.ROOT).replace("timeline_", "timeline").contains(GPU_TIMELINE) //$NON-NLS-1$ //$NON-NLS-2$
                || _source.toLowerCase(Locale.ROOT).contains("gputimeline"); //$NON-NLS-1$
    }

    /**
     * Removes from the template the series that read GPU timeline events the target does not have, and
     * the charts left with no series.
     */
    public static void pruneFromTemplateIfUnsupported(@NonNull Events _events, @NonNull TemplateFile _template)
    {
        Set<String> available = _events.getSourceToComboMap().keySet();
        Iterator<@NonNull ChartAndSeriesConfig> charts = _template.getCharts().iterator();
        while (charts.hasNext())
        {
            ChartAndSeriesConfig chart = charts.next();
            List<@NonNull AbstractSeriesConfig> series = chart.getUnexpandedSeries();
            List<@NonNull AbstractSeriesConfig> keep = new ArrayList<>();
            boolean pruned = false;
            for (AbstractSeriesConfig one : series)
            {
                if (one instanceof SeriesConfig config && readsMissingGpuTimelineEvent(config, available))
                {
                    pruned = true;
                }
                else
                {
                    keep.add(one);
                }
            }
            if (!pruned)
            {
                continue;
            }
            if (keep.isEmpty())
            {
                charts.remove();
            }
            else
            {
                chart.reset();
                chart.addAllSeries(keep);
            }
        }
    }

    private static boolean readsMissingGpuTimelineEvent(@NonNull SeriesConfig _series, @NonNull Set<String> _available)
    {
        Matcher matcher = SOURCE.matcher(_series.getExpression().getText());
        while (matcher.find())
        {
            String source = matcher.group(1);
            if (isGpuTimelineSource(source) && !_available.contains(source))
            {
                return true;
            }
        }
        return false;
    }
}
