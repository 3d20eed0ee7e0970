/*
 * Draws one activity-map row as a strip of 6-pixel slots, showing which jobs cover each time slot
 * and handling clicks and hovers on them. Paint calls prepareData, which rebuilds a per-slot cache
 * of jobs only when the visible slot range or zoom level changes. drawBars then merges
 * neighbouring slots that hold equal job lists into one bordered bar with a single title. Hover
 * tooltips and click selection read the same cache and report back to the shared
 * CustomActivityMapsPanel, whose selection and filter pattern decide which bars are shown enabled.
 */
package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.analysis.model.cam.ICAMJobProvider;
import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.editortabs.timeline.common.GraphBlock;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.Platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class CustomActivityMapPanel extends GraphBlock {
    private static final long HUNDRED_MS_IN_NANOS = 100_000_000L;
    private static final TimeUnit MILLISECONDS_TIME_UNIT = new TimeUnit(1000000, "ms", "millisecond");
    /**
     * Tooltips list at most this many jobs before summarising the rest as a count.
     */
    private static final int MORE_THRESHOLD = 5;

    private CustomActivityMapHandlePanel mHandlePanel;

    /**
     * Cache indexed by slot minus mDataStart; each entry holds the jobs covering that slot, or
     * null when none do, so lists are never empty.
     */
    private List<ICAMJobProvider>[] mData;
    /**
     * Slot number of mData[0], the first visible slot when the cache was last built.
     */
    private long mDataStart;
    /**
     * Zoom level the cache was built for; a change forces prepareData to rebuild.
     */
    private @Nullable ZoomLevel mZoomLevel;

    private Color mBorderColor;
    private Color mSelectedBorderColor;
    private Color mAggregateColor;
    private Color mFilteredOutColor;

    /**
     * Null-safe list equality, used to find runs of adjacent slots holding the same jobs so they
     * can be drawn as one bar.
     */
    private static final boolean isDataEqual(List<ICAMJobProvider> left, List<ICAMJobProvider> right) {
        return left == null ? right == null : left.equals(right);
    }

    public CustomActivityMapPanel(CustomActivityMapHandlePanel handlePanel) {
        super(handlePanel.getContent());
        mHandlePanel = handlePanel;
    }

    /**
     * Returns a job only when the slot under x holds exactly one job; an empty slot, a slot
     * outside the cache or a slot with two or more overlapping jobs gives null.
     */
    public final ICAMJobProvider getJobAt(int x) {
        if (mData != null) {
            long index = translateToSlot(x) - mDataStart;
            if (index >= 0 && index < mData.length) {
                List<ICAMJobProvider> list = mData[(int)index];
                if (list != null && list.size() == 1) {
                    return list.get(0);
                }
            }
        }

        return null;
    }

    @Override
    public final boolean handleMouseUpWithoutDrag(Point where, int button, int stateMask, int count) {
        CustomActivityMapsPanel camsPanel = mHandlePanel.getCAMsPanel();
        ICAMJobProvider[] jobs = {getJobAt(where.x)};
        // MOD1 is the platform's primary modifier key; holding it asks the maps panel to toggle
        // the clicked job rather than replace the selection.
        boolean toggle = (stateMask & SWT.MOD1) == SWT.MOD1;
        camsPanel.setSelectedJobs(jobs, toggle);
        // A plain click on a slot with no single job still reaches setSelectedJobs, but is
        // reported as not handled.
        if (!toggle && jobs[0] == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void mouseSlotWasUpdated() {
        // do nothing
    }

    @Override
    protected final void paintSelf(GC gc) {
        super.paintSelf(gc);

        // Refreshed on every paint so the bar colours follow a theme change without extra
        // notification.
        updateThemeColors();

        // Background is drawn first and the caliper, bookmark and cross-section overlays after the
        // bars, so the overlays stay visible on top of them.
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

        String text = null;
        long lastMouseSlot = getLastMouseSlot();
        // The tooltip is built only when the mouse slot is not the -1000 value and lies inside the
        // cached range; otherwise text stays null.
        if (lastMouseSlot != -1000 && mData != null && lastMouseSlot >= mDataStart && lastMouseSlot < mDataStart + mData.length) {
            List<ICAMJobProvider> list = mData[(int)(lastMouseSlot - mDataStart)];
            if (list != null) {
                StringBuilder buffer = new StringBuilder();
                int total = list.size();
                // Up to six jobs are listed in full; with more, only five are listed. For example
                // 8 jobs list 5 and the summary reports 3 more, while exactly 6 jobs list all 6
                // with no summary.
                int count = total > 6 ? MORE_THRESHOLD : total;
                @NonNull TimeUnit timeUnit = mHandlePanel.getContent().getCaptureDataProvider().getTimeUnit();
                for (int i = 0; i < count; i++) {
                    ICAMJobProvider job = list.get(i);
                    long startTime = job.getStartTime();
                    long duration = job.getStopTime() - startTime;
                    buffer.append(String.format(CustomActivityMapMessages.INITIATED, job.getDetailText(), timeUnit.formatInBaseSymbolUnits(startTime)));
                    if (duration > 0) {
                        TimeUnit durationTimeUnit = MILLISECONDS_TIME_UNIT;
                        // Durations under 100 ms are formatted in milliseconds; longer ones use
                        // the capture's own unit.
                        if (duration >= HUNDRED_MS_IN_NANOS) {
                            durationTimeUnit = timeUnit; // 100 ms or more, use the capture's time unit
                        }
                        buffer.append(String.format(CustomActivityMapMessages.DURATION, durationTimeUnit.formatInBase(duration, 1000, TimeUnit.Style.SYMBOL_UNIT, false)));
                    }
                    // Entries are separated by a blank line, with none after the last.
                    if (i != (count - 1)) {
                        buffer.append("\n\n");
                    }
                }

                if (total > count) {
                    buffer.append(String.format(CustomActivityMapMessages.MORE, total - MORE_THRESHOLD));
                }

                text = buffer.toString();
            }
        }

        CustomActivityMapsPanel camsPanel = mHandlePanel.getCAMsPanel();
        // The tooltip text and the mouse point, converted into the maps panel's coordinates, go to
        // the maps panel, and whatever it returns becomes this panel's tooltip.
        setToolTip(camsPanel.updateForMouseOverConnectionLines(text, camsPanel.fromRoot(toRoot(where.x, where.y))));
    }

    @Override
    protected final void updateThemeColors() {
        super.updateThemeColors();

        // Border colours are derived from the theme border; the aggregate and filtered-out fills
        // have one set of values for the light theme and another for every other theme.
        mBorderColor = Colors.lighten(getThemeBorder(), 10);
        mSelectedBorderColor = Colors.create(0xFF, 0x80, 0x00);
        switch (StreamlinePreferences.getTheme()) {
            case LIGHT:
                mAggregateColor = Colors.create(0x90, 0xa4, 0xb8);
                mFilteredOutColor = Colors.create(0xb8, 0xa4, 0x90);
                break;
            default:
                mAggregateColor = Colors.create(0x2c, 0x40, 0x54);
                mFilteredOutColor = Colors.create(0x54, 0x40, 0x2c);
                break;
        }
    }

    /**
     * Walks the cached slots left to right, filling each 6-pixel slot and drawing its top and
     * bottom edges. Vertical edges and titles are drawn only where the job list changes, so a run
     * of equal slots reads as one bar.
     */
    private final void drawBars(GC gc) {
        ICaptureDataProvider cdp = mHandlePanel.getContent().getCaptureDataProvider();
        Calipers calipers = cdp.getCalipers();
        long calipersLeft = calipers.getLeft();
        long calipersRight = calipers.getRight();
        Rectangle bounds = getLocalBounds();
        int y = bounds.y + 2;
        int height = bounds.height - 5;
        gc.setFont(Fonts.getSmall());
        int savedAA = gc.getAntialias();
        // Antialiasing is turned off so the one-pixel border lines stay sharp, and the saved
        // setting is restored at the end.
        gc.setAntialias(SWT.OFF);
        StreamlineTheme theme = StreamlinePreferences.getTheme();

        prepareData(getFirstVisibleSlot(), getLastVisibleSlot(), cdp.getScales().getZoomLevel());

        long slot = mDataStart;
        int x = (int)translateFromSlot(slot);
        int left = bounds.x;
        String title = null;
        Color titleBackgroundColor = null;
        CustomActivityMapsPanel camsPanel = mHandlePanel.getCAMsPanel();
        Set<ICAMJobProvider> selectedJobs = camsPanel.getSelectedJobs();
        // On Linux the horizontal edges are drawn one pixel further right.
        int adjustment = Platform.isLinux() ? 1 : 0;
        for (int i = 0; i < mData.length; i++) {
            List<ICAMJobProvider> list = mData[i];
            if (list != null) {
                int count = list.size();
                if (count > 0) {
                    Color color = null;
                    ICAMJobProvider firstJob = list.get(0);
                    boolean drawTitle = shouldJobBarBeDrawnEnabled(list);
                    boolean drawSelectionBorder = selectedJobs.contains(firstJob);
                    // One job uses its own colour, or the filtered-out colour when disabled;
                    // overlapping jobs share the aggregate colour.
                    if (count == 1) {
                        color = drawTitle ? Colors.create(firstJob.getColor()) : mFilteredOutColor;
                    } else {
                        color = mAggregateColor;
                    }

                    // Slots outside the caliper range are desaturated; the range includes
                    // calipersLeft and excludes calipersRight.
                    if (slot < calipersLeft || slot >= calipersRight) {
                        color = theme.desaturate(color);
                    }

                    gc.setBackground(color);
                    gc.fillRectangle(x + 1, y + 1, 6 - 0, height - 2);

                    Color borderColor;
                    // Border priority: a selected first job gets the orange border, an enabled bar
                    // gets gray while a selection exists, and everything else gets the theme
                    // border.
                    if (drawSelectionBorder) {
                        borderColor = mSelectedBorderColor;
                    } else if (drawTitle && !selectedJobs.isEmpty()) {
                        borderColor = Colors.getGray();
                    } else {
                        borderColor = mBorderColor;
                    }

                    gc.setForeground(borderColor);
                    int right = x + 6 - 0;
                    int bottom = y + height - 1;
                    gc.drawLine(x, y, right + adjustment, y);
                    gc.drawLine(x, bottom, right + adjustment, bottom);

                    // Start of a run. The shared left edge takes the previous run's highlight
                    // colour when that run is enabled and this one is not selected, so a
                    // highlighted neighbour keeps its full outline.
                    if (i == 0 || !isDataEqual(mData[i - 1], mData[i])) {
                        boolean restoreBorder = false;
                        if (i > 0 && !drawSelectionBorder && !selectedJobs.isEmpty()) {
                            List<ICAMJobProvider> prev = mData[i - 1];
                            if (prev != null && !prev.isEmpty() && shouldJobBarBeDrawnEnabled(prev)) {
                                gc.setForeground(selectedJobs.contains(prev.get(0)) ? mSelectedBorderColor : Colors.getGray());
                                restoreBorder = true;
                            }
                        }
                        gc.drawLine(x, y, x, bottom);
                        if (restoreBorder) {
                            gc.setForeground(borderColor);
                        }
                        // Only enabled runs get a title; its left edge and fill colour are
                        // remembered until the run's right edge is found.
                        if (drawTitle) {
                            left = x;
                            title = count == 1 ? firstJob.getName() : String.format(CustomActivityMapMessages.ITEMS, list.size());
                            titleBackgroundColor = color;
                        }
                    }

                    // End of a run, at the last slot or where the next slot's list differs, so the
                    // right edge and any pending title are drawn here.
                    if (i == mData.length - 1 || !isDataEqual(mData[i], mData[i + 1])) {
                        gc.drawLine(right, y, right, bottom);
                        if (title != null) {
                            drawTitle(gc, left, right, y, height, titleBackgroundColor, title);
                            title = null;
                        }
                    }
                }
            }

            x += 6 - 0;
            slot++;
        }

        // Draws any title still pending, up to x, which by now is just past the last slot.
        if (title != null) {
            drawTitle(gc, left, x, y, height, titleBackgroundColor, title);
        }

        gc.setAntialias(savedAA);
    }

    /**
     * Clamps the title to the visible bounds so a run partly scrolled out of view centres its text
     * in the visible part, then insets it by 2 pixels on each side.
     */
    private final void drawTitle(GC gc, int left, int right, int y, int height, Color color, String title) {
        Rectangle bounds = getLocalBounds();
        if (left < bounds.x) {
            left = bounds.x;
        }
        if (right > bounds.x + bounds.width) {
            right = bounds.x + bounds.width;
        }

        left += 2;
        right -= 2;

        Color savedFg = gc.getForeground();
        // Text is white on dark fills and black on light fills.
        gc.setForeground(Colors.isDark(color) ? Colors.getWhite() : Colors.getBlack());
        int lineSepIndex = title.indexOf('\n');
        // Only the first line of a multi-line title is drawn; a newline at index 0 leaves the
        // title unchanged.
        if (lineSepIndex > 0) {
            title = title.substring(0, lineSepIndex);
        }
        TextDrawing.drawString(gc, title, left, y, right - left, height, SWT.CENTER, SWT.CENTER, SWT.RIGHT);
        gc.setForeground(savedFg);
    }

    private final void prepareData(long first, long last, @NonNull ZoomLevel zoomLevel) {
        // The cache is reused unless it is missing, the first or last visible slot moved, or the
        // zoom level differs.
        if (mData == null || first != mDataStart || last != mDataStart + mData.length - 1 || !zoomLevel.equals(mZoomLevel)) {
            mDataStart = first;
            mData = new List[(int) (1 + last - first)];
            mZoomLevel = zoomLevel;
            @NonNull Stream<? extends ICAMJobProvider> allJobs;
            // A row that is not open shows the jobs of all its flattened child rows; an open row
            // shows only its own jobs.
            if (!mHandlePanel.isOpen()) {
                allJobs = mHandlePanel.getRowChildrenFlattened().map(row -> row.getJobs((int)first, (int)last))
                    .flatMap(i -> i.stream());
            } else {
                allJobs = mHandlePanel.getRow().getJobs((int)first, (int)last).stream();
            }

            allJobs.forEach(nullableJobProvider -> {
                @NonNull ICAMJobProvider jobProvider = NullChecking.neverNull(nullableJobProvider);
                        // Job times are scaled from nanosecond positions to slots at the current
                        // zoom, then clamped to the visible range. A job lying entirely outside
                        // that range gives start greater than stop, so it adds nothing.
                        long jobStartSlot = Position.scale(jobProvider.getStartTime(),
                                    Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);
                            long start = jobStartSlot < first ? first : jobStartSlot;
                        long jobStopSlot = Position.scale(jobProvider.getStopTime(),
                                    Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);
                            long stop = jobStopSlot > last ? last : jobStopSlot;
                        // The job is added to every slot it spans, stop included. For example,
                        // with first = 100, a job on slots 102–104 lands in mData[2], mData[3] and
                        // mData[4].
                        for (long i = start; i <= stop; i++) {
                                int index = (int)(i - first);
                                List<ICAMJobProvider> list = mData[index];
                                if (list == null) {
                                    list = new ArrayList<>();
                                    mData[index] = list;
                                }
                                list.add(jobProvider);
                            }
            });
        }
    }

    /**
     * Decides whether a slot's jobs are drawn as enabled (own colour and a title) or dimmed.
     * Filter matching uses find, so the pattern may match anywhere in a job name.
     */
    private final boolean shouldJobBarBeDrawnEnabled(List<ICAMJobProvider> jobList) {
        CustomActivityMapsPanel camsPanel = mHandlePanel.getCAMsPanel();
        Pattern pattern = camsPanel.getJobFilterPattern();
        Set<ICAMJobProvider> selectedJobs = camsPanel.getSelectedJobs();
        // While a selection exists, only the first selected job found in the list is checked
        // against the filter; if it fails, the associated jobs of the selection are tried next.
        if (!selectedJobs.isEmpty()) {
            Set<ICAMJobProvider> set = new HashSet<>(jobList);
            for (ICAMJobProvider one : selectedJobs) {
                // Show job if one is present there and if we are in the filter
                if (set.contains(one)) {
                    if (pattern == null || pattern.matcher(one.getName()).find()) {
                        return true;
                    }
                    break;
                }
            }

            // Or if any of its connected neighbours is present
            for (ICAMJobProvider job : camsPanel.getSelectedJobAssociations()) {
                if (set.contains(job) && (pattern == null || pattern.matcher(job.getName()).find())) {
                    return true;
                }
            }

            return false;
        }

        // With no selection and no filter, every bar is enabled; with a filter, one matching job
        // in the slot is enough.
        if (pattern == null) {
            return true;
        }

        for (ICAMJobProvider job : jobList) {
            if (pattern.matcher(job.getName()).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Discarding the cache makes the next paint rebuild it through prepareData even if the range
     * and zoom are unchanged.
     */
    public void clearDataCache() {
        mData = null;
    }
}
