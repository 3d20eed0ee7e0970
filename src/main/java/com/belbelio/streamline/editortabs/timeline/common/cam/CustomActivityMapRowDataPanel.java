/*
 * Paints one row of the custom activity map as coloured job bars and turns mouse input into hover
 * highlights, tooltips and job selection. prepareData fetches jobs for the visible time range and
 * merges them with CAMJobListMerger. When the handle panel is collapsed the jobs come from every
 * enabled descendant track, otherwise from the row alone. The result is cached in a CachedRender
 * keyed on the visible slots, zoom level and collapsed state. Hit testing reads only that cache,
 * so it finds no job until a paint has filled it. Selection, the filter pattern and connection
 * lines are read from the shared CustomActivityMapViewPanel.
 */
package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.editortabs.timeline.common.GraphBlock;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.jni.apcdbgen.proto.GPUWorkloadJobResolver;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;
import com.belbelio.streamline.jni.apcdbgen.proto.IGPUWorkloadJob;
import com.belbelio.streamline.jni.apcdbgen.proto.TimelineWorkload;
import com.belbelio.streamline.model.cam.CAMJobListMerger;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.utility.text.TextFilter;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.utils.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public final class CustomActivityMapRowDataPanel extends GraphBlock {

    private static final @NonNull Color SELECTED_JOB_COLOR = Colors.create(255, 128, 0);
    private static final @NonNull Color FILTERED_OUT_COLOR_DARK = Colors.create(84, 64, 44);
    private static final @NonNull Color FILTERED_OUT_COLOR_LIGHT = Colors.create(184, 164, 144);
    /**
     * Only the width of this text is used, measured with the current font in drawBars; the text
     * itself is never drawn.
     */
    private static final String ELLIPSIS_AND_ONE_CHAR = "n\u2026";

    private final @NonNull CustomActivityMapRowHandlePanel mHandlePanel;
    /**
     * Null forces the next paint to rebuild the job list; setRowOpenness resets it to null.
     */
    private @Nullable CachedRender cachedData = null;
    /**
     * The job under the pointer, set by updateMouseSlot and cleared by mouseExit; it is drawn
     * taller, highlighted and from its real start pixel.
     */
    private @Nullable RenderedJob hoveredJob;
    /**
     * Reassigned by updateThemeColors at the start of every paint, so a theme switch takes effect
     * on the next repaint.
     */
    private @NonNull Color mFilteredOutColor = FILTERED_OUT_COLOR_DARK;

    public CustomActivityMapRowDataPanel(CustomActivityMapRowHandlePanel handlePanel) {
        super(handlePanel.getContent());
        mHandlePanel = handlePanel;
    }

    /**
     * Returns null when nothing has been painted yet or no bar covers xPos.
     */
    public final @Nullable ICAMJob getJobAt(int xPos) {
        RenderedJob renderJob = getRenderJobAt(xPos);
        if (renderJob != null) {
            return renderJob.job;
        }
        return null;
    }

    @Override
    public final boolean handleMouseUpWithoutDrag(Point where, int button, int modifier, int count) {
        if (where == null) {
            return false;
        }

        CustomActivityMapViewPanel camsPanel = mHandlePanel.getCAMsPanel();
        final boolean toggle = (modifier & SWT.MOD1) == SWT.MOD1;
        // The click position is stored before the selection changes.
        mHandlePanel.getCAMsPanel().setLastSelectedMousePosition(where);
        final ICAMJob job = getJobAt(where.x);
        if (job != null) {
            camsPanel.setSelectedJobs(new ICAMJob[] { job }, toggle);
        } else {
            camsPanel.setSelectedJobs(new ICAMJob[] {}, toggle);
        }
        if (toggle || job != null) {
            return true;
        }
        return false;
    }

    /**
     * The isOpen argument is not used, because prepareData re-reads the panel's open state;
     * dropping the cache is enough to force a rebuild.
     */
    public void setRowOpenness(boolean isOpen) {
        cachedData = null;
    }

    @Override
    protected void mouseExit() {
        super.mouseExit();
        if (hoveredJob != null) {
            hoveredJob = null;
            repaint();
        }
    }

    @Override
    protected void mouseSlotWasUpdated() {
        // Nothing to do
    }

    @Override
    protected final void paintSelf(GC gc) {
        super.paintSelf(gc);
        updateThemeColors();
        drawBackgroundWithVerticalGroupingMarkers(gc, false);
        drawBars(gc);
        drawCaliperEnds(gc);
        drawBookmarks(gc);
        drawCrossSectionMarker(gc);
        updatePositionReadout();
    }

    @Override
    protected final void updateMouseSlot(Point where) {
        super.updateMouseSlot(where);
        CustomActivityMapViewPanel camsPanel = mHandlePanel.getCAMsPanel();
        String connectionLineTooltip = camsPanel.updateForMouseOverConnectionLines(null,
                camsPanel.fromRoot(toRoot(where.x, where.y)));
        if (connectionLineTooltip != null) {
            setToolTip(connectionLineTooltip);
        }

        RenderedJob prevHoverJob = this.hoveredJob;
        RenderedJob hoveredJob = getRenderJobAt(where.x);
        // Hovered jobs are compared by reference, so a repaint happens only when the object under
        // the pointer changes.
        if (prevHoverJob != hoveredJob) {
            this.hoveredJob = hoveredJob;
            repaint();
        }
        if (hoveredJob != null) {
            displayTooltip(where, hoveredJob);
        }
        if (hoveredJob == null && connectionLineTooltip == null) {
            setToolTip(null);
        }
    }

    @Override
    protected final void updateThemeColors() {
        super.updateThemeColors();
        switch (StreamlinePreferences.getTheme()) {
        case LIGHT:
            mFilteredOutColor = FILTERED_OUT_COLOR_LIGHT;
            break;
        default:
            mFilteredOutColor = FILTERED_OUT_COLOR_DARK;
            break;
        }
    }

    private void displayTooltip(Point where, @NonNull RenderedJob tooltipJob) {
        // Lists the main job, then at most four hidden jobs, then a count of the rest. For
        // example, seven hidden jobs give four entries followed by "... +3 more". Only the first
        // entry is added with the flag set to true.
        final TimeUnit timeUnit = mHandlePanel.getContent().getCaptureDataProvider().getTimeUnit();
        final List<ICAMJob> hiddenJobs = tooltipJob.hiddenJobs;
        final int maxToShow = hiddenJobs != null ? Math.min(hiddenJobs.size(), 4) : 0;
        final int additionalJobs = hiddenJobs != null ? hiddenJobs.size() - maxToShow : 0;

        final StringBuilder buffer = new StringBuilder();
        CustomActivityMapUtils.addTooltipFor(timeUnit, buffer, tooltipJob.job, true);
        if (hiddenJobs != null) {
            for (int i = 0; i < maxToShow; i++)
                CustomActivityMapUtils.addTooltipFor(timeUnit, buffer, hiddenJobs.get(i), false);
        }

        if (additionalJobs > 0) {
            buffer.append("\n... +" + additionalJobs + " more");
        }

        CustomActivityMapViewPanel camsPanel = mHandlePanel.getCAMsPanel();
        // The job text is handed to updateForMouseOverConnectionLines, and its return value
        // becomes the tooltip.
        setToolTip(camsPanel.updateForMouseOverConnectionLines(buffer.toString(),
                camsPanel.fromRoot(toRoot(where.x, where.y))));
    }

    /**
     * Rebuilds or reuses the cache for the current slot range and zoom, then lays out the jobs at
     * the current slot width and offset. Antialiasing is off while bars are drawn and restored
     * afterwards; the early return leaves it untouched.
     */
    private final void drawBars(GC gc) {
        final StreamlineTheme theme = StreamlinePreferences.getTheme();

        final ICaptureDataProvider cdp = mHandlePanel.getContent().getCaptureDataProvider();
        final CachedRender cachedData = prepareData(getFirstVisibleSlot(), getLastVisibleSlot(),
                cdp.getScales().getZoomLevel());
        final @NonNull List<@NonNull RenderedJob> renderedJobs = cachedData.getRenderedJobs(getSlotWidth(),
                getSlotOffset());
        if (renderedJobs.isEmpty()) {
            return;
        }

        final int savedAA = gc.getAntialias();
        gc.setAntialias(SWT.OFF);

        final Rectangle bounds = getLocalBounds();
        final int xPos = bounds.x;
        // Normal bars are inset 2 px at top and bottom and a hovered bar 1 px, so it stands out.
        // With a height of 20, a normal bar is 16 px tall at y+2 and a hovered bar 18 px tall at
        // y+1.
        final int yPos = bounds.y + 2;
        final int height = bounds.height - 4;
        final int yPosHover = bounds.y + 1;
        final int heightHover = bounds.height - 2;

        // A label is only drawn when at least one char plus an ellipsis fits
        final int widthOfAFewChars = gc.stringExtent(ELLIPSIS_AND_ONE_CHAR).x;

        for (RenderedJob job : renderedJobs) {
            boolean showText = true;
            boolean hovered = (job == hoveredJob);
            // Hidden jobs are still in the list for hit testing, so they appear only while
            // hovered.
            if (job.hidden && !hovered) {
                continue;
            }
            Color colour = Colors.create(job.job.getColor());

            // A hovered bar is only brightened; the filter colour applies to bars that are not
            // hovered.
            if (hovered) {
                colour = theme.highlight(colour);
            } else {
                final boolean filteredOut = isFilteredOut(job.job, mHandlePanel.getCAMsPanel().getJobFilterPattern());
                if (filteredOut) {
                    colour = mFilteredOutColor;
                }
            }
            final boolean selected = mHandlePanel.getCAMsPanel().getSelectedJobs().contains(job.job);
            final boolean anythingSelected = !mHandlePanel.getCAMsPanel().getSelectedJobs().isEmpty();

            // Only a hovered bar starts at realStartPix; every bar ends at renderStopPix.
            int startPix = hovered ? job.realStartPix : job.renderStartPix;
            // While any job is selected, unselected jobs are desaturated and unlabelled. The
            // exception is a job that is the source or destination of a connection line: it gets a
            // label back and is lowlighted once for each line that matches it.
            if (anythingSelected && !selected) {
                colour = theme.desaturate(colour);
                showText = false;
                for (ConnectionLine selectedLines : mHandlePanel.getCAMsPanel().getConnectionLines()) {
                    if (!selectedLines.getSource().equals(job.job) && !selectedLines.getDestination().equals(job.job))
                        continue;
                    colour = theme.lowlightCAM(colour);
                    showText = true;
                }
            }

            drawJob(gc, selected, colour, widthOfAFewChars, showText, job, xPos + startPix,
                    hovered ? yPosHover : yPos, job.renderStopPix - startPix, hovered ? heightHover : height);
        }

        gc.setAntialias(savedAA);
    }

    /**
     * With no pattern nothing is filtered. Otherwise the job stays visible when find() matches
     * anywhere in its name, its decimal id, its track title, any workload property written as
     * "key=value", or any debug label. For example, the pattern "42" keeps a job with id 142.
     */
    private static boolean isFilteredOut(@NonNull ICAMJob job, @Nullable Pattern pattern) {
        if (pattern == null) {
            return false;
        }

        // Non-GPU jobs leave these empty, so only name, id and track title are tested.
        Map<@NonNull String, @NonNull String> workloadMap = Collections.emptyMap();
        List<@NonNull String> debugLabels = Collections.emptyList();
        final @Nullable IGPUWorkloadJob gpuWorkloadJob = job.accept(new GPUWorkloadJobResolver());
        if (gpuWorkloadJob != null) {
            TimelineWorkload properties = gpuWorkloadJob.getTimelineWorkload();
            workloadMap = properties.getProperties();
            debugLabels = properties.getDebugLabels();
        }

        final boolean matchesAnyWorkloadProperty = workloadMap.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).anyMatch(kv -> pattern.matcher(kv).find());
        final boolean matchesAnyDebugLabel = debugLabels.stream().anyMatch(label -> pattern.matcher(label).find());

        return !(pattern.matcher(job.getName()).find() || pattern.matcher(String.valueOf(job.getId())).find()
                || pattern.matcher(job.getTrack().getTitle()).find() || matchesAnyWorkloadProperty
                || matchesAnyDebugLabel);
    }

    /**
     * Fills the bar, picks white or black text by the fill's darkness, and draws a centred label
     * only when labels are allowed and the bar is wider than the threshold. A selected job gets an
     * outline drawn last, over the text.
     */
    private static void drawJob(GC gc, final boolean isSelected, Color colour, final int widthOfAFewChars,
            boolean showText, @NonNull RenderedJob job, int x, int y, int width, int height) {
        gc.setForeground(colour);
        gc.setBackground(colour);
        gc.fillRectangle(x, y, width, height);

        final Color textColor = Colors.isDark(colour) ? Colors.getWhite() : Colors.getBlack();
        gc.setForeground(textColor);
        if (width > widthOfAFewChars && showText) {
            String labelToDisplay = "";
            // GPU workloads get a multi-line label built from workload data; other jobs show their
            // name.
            final @Nullable IGPUWorkloadJob gpuWorkloadJob = job.job.accept(new GPUWorkloadJobResolver());
            if (gpuWorkloadJob != null) {
                labelToDisplay = getGPUWorkloadLabel(gc, width, gpuWorkloadJob);
            } else {
                labelToDisplay = job.job.getName();
            }
            gc.setFont(Fonts.getSmall());
            TextDrawing.drawText(gc, labelToDisplay, x, y, width, height, SWT.CENTER, SWT.CENTER);
        }

        if (isSelected) {
            gc.setForeground(SELECTED_JOB_COLOR);
            gc.drawRectangle(x, y, width, height);
        }
    }

    /**
     * The first line holds the formatted debug labels or, when there are none, a fallback such as
     * "<draw #7>" for a workload named draw with id 7. The visitor's labels follow, and TextFilter
     * fits the lines to the bar width.
     */
    private static String getGPUWorkloadLabel(GC gc, int width, IGPUWorkloadJob gpuWorkloadJob) {
        final TimelineWorkload workload = gpuWorkloadJob.getTimelineWorkload();
        final List<String> debugLabels = workload.getDebugLabels();
        final DebugLabelFormatter formatter = new DebugLabelFormatter();
        final WorkloadLabelVisitor labelVisitor = new WorkloadLabelVisitor();
        workload.accept(labelVisitor);

        @NonNull
        List<@NonNull String> allLabels = new ArrayList<>();
        if (!debugLabels.isEmpty()) {
            allLabels.add(formatter.formatLabels(debugLabels));
        } else {
            allLabels.add(String.format("<%s #%d>", workload.getName(), workload.getId()));
        }
        allLabels.addAll(labelVisitor.getLabels());

        return TextFilter.makeMultilineLabel(gc, allLabels, width);
    }

    /**
     * Works from the last cached render only. The comparator returns 0 when xPos lies in
     * [renderStartPix, renderStopPix), otherwise it compares xPos with the start. The search is
     * correct only if the list is ordered by start with non-overlapping ranges.
     */
    private final @Nullable RenderedJob getRenderJobAt(int xPos) {
        final CachedRender cachedData = this.cachedData;
        final List<RenderedJob> renderedJobs = cachedData != null
                ? cachedData.getRenderedJobs(getSlotWidth(), getSlotOffset()) : null;
        if (renderedJobs != null) {
            final int ndx = ListUtils
                    .binarySearch(renderedJobs, renderedJob -> xPos >= renderedJob.renderStartPix && xPos
                            < renderedJob.renderStopPix ? 0 : Long.compare(xPos, renderedJob.renderStartPix));

            // Only an index inside the list counts as a hit.
            if (ndx >= 0 && ndx < renderedJobs.size()) {
                final RenderedJob result = renderedJobs.get(ndx);
                assert xPos >= result.renderStartPix && xPos < result.renderStopPix;
                return result;
            }
        }
        return null;
    }

    /**
     * Re-calculates the data to render if needed and updates the cache.
     */
    private @NonNull CachedRender prepareData(long firstVisibleSlot, long lastVisibleSlot,
            @NonNull ZoomLevel zoomLevel) {
        // The cache is reused only when first slot, last slot, zoom level and collapsed state all
        // match; any change rebuilds it.
        final boolean collapsed = !mHandlePanel.isOpen();
        final CachedRender cachedData = this.cachedData;
        if (cachedData != null && cachedData.firstVisibleSlot == firstVisibleSlot
                && cachedData.lastVisibleSlot == lastVisibleSlot && zoomLevel.equals(cachedData.zoomLevel)
                && cachedData.collapsed == collapsed) {
            return cachedData;
        }

        final long rangeStartNS = CustomActivityMapUtils.getTimeInNanoSeconds(zoomLevel, firstVisibleSlot);
        final long rangeDurationNS = CustomActivityMapUtils.getDurationInNanoSeconds(zoomLevel, firstVisibleSlot,
                lastVisibleSlot);
        final long rangeEndNS = rangeStartNS + rangeDurationNS;

        final CAMJobListMerger jobList;
        if (collapsed) {
            final ArrayList<List<? extends @NonNull ICAMJob>> perTrackJobs = new ArrayList<>();
            mHandlePanel.forEachChildRecursive((track) -> {
                // Disabled tracks and tracks with no jobs in the range add nothing to the merge.
                if (!mHandlePanel.getCAMsPanel().getTrackEnabledState().isEnabled(track)) {
                    return;
                }
                final List<ICAMJob> jobs = track.getJobs(rangeStartNS, rangeEndNS);
                if (!jobs.isEmpty()) {
                    perTrackJobs.add(jobs);
                }
            });
            jobList = new CAMJobListMerger(perTrackJobs);
        } else {
            List<ICAMJob> jobs = mHandlePanel.getRow().getJobs(rangeStartNS, rangeEndNS);
            jobList = new CAMJobListMerger(Arrays.asList(jobs));
        }
        final CachedRender result = new CachedRender(jobList, zoomLevel, firstVisibleSlot, lastVisibleSlot, collapsed);
        this.cachedData = result;
        return result;
    }

    /**
     * Returns null until the first paint has built the cache.
     */
    public Point getRenderedPosition(long starttime, long stoptime) {
        CachedRender cachedData = this.cachedData;
        if (cachedData != null) {
            return cachedData.getRenderedPosition(starttime, stoptime, getSlotWidth(), getSlotOffset());
        }
        return null;
    }

}
