package com.belbelio.streamline.model.process;

import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueID;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.annotation.Annotations;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The rows of an analysis' heat map. Normally one row per process (with its threads and
 * annotation channels below); inverted, one row per core of the focused source, showing
 * which thread ran there. The rows are made on first use and again after the inversion
 * or the focused source changes.
 */
public class TimelineMap implements ITimelineMapProvider
{
    /** Processes and threads by name, then by uid. */
    private static final Comparator<IUniqueID> BY_NAME = Comparator
            .comparing((IUniqueID _id) -> Objects.toString(_id.getName(), "")) //$NON-NLS-1$
            .thenComparingInt(IUniqueID::getUID);

    private final @NonNull Analysis m_analysis;
    private @NonNull TimelineMapMode m_mode = TimelineMapMode.HEAT_MAP;
    private @Nullable Pattern m_filterPattern;
    private boolean m_inverted;
    private @Nullable List<ITimelineRowProvider> m_rows;
    private @Nullable String m_rowsFocusSource;
    private @Nullable HeatmapDataCompute m_heatmapDataCompute;

    public TimelineMap(final @NonNull Analysis _analysis)
    {
        m_analysis = _analysis;
    }

    public @NonNull Analysis getAnalysis()
    {
        return m_analysis;
    }

    @Override
    public @NonNull TimelineMapMode getMode()
    {
        return m_mode;
    }

    @Override
    public void setMode(final @NonNull TimelineMapMode _mode)
    {
        m_mode = _mode;
    }

    public synchronized @NonNull HeatmapDataCompute getHeatmapDataCompute()
    {
        HeatmapDataCompute result = m_heatmapDataCompute;
        if (result == null)
        {
            result = new HeatmapDataCompute(m_analysis);
            m_heatmapDataCompute = result;
        }
        return result;
    }

    /**
     * The text annotations at the analysis' current zoom level.
     */
    public @NonNull Annotations getAnnotations()
    {
        return m_analysis.getAnnotations(m_analysis.getScales().getZoomLevel());
    }

    public @Nullable Pattern getFilterPattern()
    {
        return m_filterPattern;
    }

    @Override
    public void setFilterPattern(final @Nullable Pattern _pattern)
    {
        m_filterPattern = _pattern;
    }

    @Override
    public boolean isFilterMatch(final @NonNull IUniqueID _id)
    {
        final Pattern pattern = m_filterPattern;
        return pattern == null || pattern.matcher(Objects.toString(_id.getName(), "")).find(); //$NON-NLS-1$
    }

    @Override
    public synchronized boolean setInverted(final boolean _inverted)
    {
        if (m_inverted == _inverted)
        {
            return false;
        }
        m_inverted = _inverted;
        m_rows = null;
        return true;
    }

    @Override
    public synchronized boolean focusChartChanged()
    {
        if (Objects.equals(m_rowsFocusSource, m_analysis.getFocusSource()))
        {
            return false;
        }
        m_rows = null;
        return true;
    }

    @Override
    public synchronized @NonNull List<ITimelineRowProvider> getRootTimelineRows()
    {
        List<ITimelineRowProvider> rows = m_rows;
        if (rows == null)
        {
            rows = m_inverted ? makeCoreRows() : makeProcessRows();
            m_rows = rows;
            m_rowsFocusSource = m_analysis.getFocusSource();
        }
        // A root row passes by its name, as the rows below it do (TimelineRow.getChildren).
        for (final ITimelineRowProvider row : rows)
        {
            row.setPassesFilter(m_filterPattern == null || m_filterPattern.matcher(row.getName()).find());
        }
        return rows;
    }

    private @NonNull List<ITimelineRowProvider> makeProcessRows()
    {
        final IUniqueIds uniqueIds = m_analysis.getUniqueIdMap();
        final Set<UniqueProcess> processes = new LinkedHashSet<>();
        uniqueIds.getThreads().forEach((UniqueThread _thread) -> processes.add(_thread.getProcess()));
        final List<UniqueProcess> sorted = new ArrayList<>(processes);
        sorted.sort(BY_NAME);
        final List<ITimelineRowProvider> result = new ArrayList<>();
        for (final UniqueProcess process : sorted)
        {
            result.add(new TimelineRow(this, BY_NAME, process, TimelineRowType.PROCESS, uniqueIds));
        }
        return result;
    }

    /**
     * One row per core of the focused source; a row's uid is -2 - its core number so it
     * never clashes with a thread or process uid.
     */
    private @NonNull List<ITimelineRowProvider> makeCoreRows()
    {
        final IUniqueIds uniqueIds = m_analysis.getUniqueIdMap();
        final List<ITimelineRowProvider> result = new ArrayList<>();
        int coreNo = 0;
        for (final ICaptureDataProvider.IFocusedEventSourceCore core : m_analysis.getFocusedEventSource().getCores())
        {
            final ProcessingElementReference reference = core.getReference();
            final long vmUID = reference == null ? 0 : reference.vmUID;
            result.add(new TimelineRow(this, uniqueIds, vmUID, coreNo, core.getDescriptiveLabel(), -2 - coreNo));
            coreNo++;
        }
        return result;
    }
}
