/*
 * Paints one timeline row of a heat map and builds the tooltip text shown when hovering over it.
 * paintSelf refreshes the theme-dependent dormant colour and draws the background, then drawBars
 * picks a renderer from the row type of the handle panel's row: process/thread bars, per-CPU bars,
 * annotation blocks or a VM span. Calipers, bookmarks and the cross-section marker are drawn on
 * top. Bar renderers walk the visible slots from left to right and merge runs of equal colour into
 * one rectangle via drawBlocks. Slots outside the calipers are desaturated. updateMouseSlot
 * switches on the same row types to pick a tooltip builder.
 */
package com.belbelio.streamline.editortabs.timeline.common.heatmap;

import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.GraphBlock;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueProcessID;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueThreadID;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.process.HeatmapDataCompute;
import com.belbelio.streamline.model.process.ITimelineMapProvider;
import com.belbelio.streamline.model.process.ITimelineRowProvider;
import com.belbelio.streamline.model.process.ThreadAnnotation;
import com.belbelio.streamline.model.process.TimelineMapMode;
import com.belbelio.streamline.utility.RGBUtils;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.utils.NullChecking;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public class HeatMapPanel extends GraphBlock {

    /**
     * Base colour for idle rows in HEAT_MAP mode; getColor darkens it less as the value rises.
     */
    private static final @NonNull RGB ARM_BLUE = new RGB(12, 161, 194);
    /**
     * Drawn instead of per-slot colours when the row has process, thread or VM children and its
     * handle is open.
     */
    private static final @NonNull Color AGGREGATE_COLOR = Colors.create(44, 64, 84);
    /**
     * Fixed colours for the thread-state codes -3 to -7; mapStateToColour returns them for the
     * overlay strips in drawProcessBars.
     */
    private static final @NonNull Color CONTENTION_COLOR = Colors.create(60, 150, 251);
    private static final @NonNull Color IO_COLOR = Colors.getRed();
    private static final @NonNull Color EVENT_COLOR = Colors.getGreen();
    private static final @NonNull Color DEBUG_COLOR = Colors.getDarkYellow();
    private static final @NonNull Color EXITED_COLOR = Colors.getGray();
    /**
     * Colour of the bracketed span drawn by drawVmBar.
     */
    private static final @NonNull Color VM_COLOR = Colors.create(47, 112, 47);

    /**
     * Starting dormant colour; updateThemeColors replaces mDormantColor on every paint.
     */
    private static final @NonNull Color DEFAULT_DORMANT_DARK_COLOR = Colors.create(43, 43, 43);
    private HeatMapHandlePanel mHandlePanel;
    private @NonNull Color mDormantColor;

    /**
     * Puts a newline only between entries, so the tooltip has no leading blank line, and shows
     * whitespace-only names as NO_TITLE.
     */
    private static final void addName(String name, StringBuilder buffer) {
        if (buffer.length() > 0) {
            buffer.append('\n');
        }
        if (name.trim().isEmpty()) {
            buffer.append(HeatMapMessages.NO_TITLE);
        } else {
            buffer.append(name);
        }
    }

    /**
     * Fills from left up to x, not including x: left 40 and x 70 give a 30 px block, which is
     * three 10 px slots. Callers pass x as the left edge of the first slot after the run.
     */
    private static final void drawBlocks(@NonNull GC gc, @NonNull Color color, int left, int x, int y, int height) {
        gc.setBackground(color);
        int width = x - left;
        gc.fillRectangle(left, y, width, height);
    }

    public HeatMapPanel(HeatMapHandlePanel handlePanel) {
        super(handlePanel.getContent());
        mHandlePanel = handlePanel;
        mDormantColor = DEFAULT_DORMANT_DARK_COLOR;
    }

    @Override
    protected void mouseSlotWasUpdated() {
        // Don't redraw anything in response to the mouse slot on the heat map panel.
    }

    /**
     * Theme colours are refreshed before any drawing so mDormantColor matches the current theme.
     * The background goes first so the bars cover it, and the caliper, bookmark and cross-section
     * marks come after the bars so they stay visible on top.
     */
    @Override
    protected final void paintSelf(@NonNull GC gc) {
        super.paintSelf(gc);

        updateThemeColors();

        drawBackgroundWithVerticalGroupingMarkers(gc, false);

        drawBars(gc);
        drawCaliperEnds(gc);
        drawBookmarks(gc);
        drawCrossSectionMarker(gc);
        updatePositionReadout();
    }

    /**
     * The base update runs before the tooltip helpers read getLastMouseSlot.
     */
    @Override
    protected final void updateMouseSlot(Point where) {
        super.updateMouseSlot(where);

        String text = null;
        final ITimelineRowProvider row = mHandlePanel.getRow();
        switch (row.getRowType()) {
            case PROCESS:
            case THREAD:
                text = getToolTipForProcessBars(row);
                break;
            case GROUP:
            case ANNOTATION:
                text = getToolTipForAnnotations(row);
                break;
            case CPU:
                text = getToolTipForCPU(row);
                break;
            // VMUID rows and unknown types leave text null, and setToolTip receives null.
            case VMUID:
            default:
                break;
        }
        setToolTip(text);
    }

    /**
     * LIGHT gets light grey; DARK and any other theme get the same values as
     * DEFAULT_DORMANT_DARK_COLOR.
     */
    @Override
    protected final void updateThemeColors() {
        super.updateThemeColors();

        switch (StreamlinePreferences.getTheme()) {
            case LIGHT:
                mDormantColor = Colors.create(212, 212, 212);
                break;
            case DARK:
            default:
                mDormantColor = Colors.create(43, 43, 43);
                break;
        }
    }

    /**
     * Annotation data is indexed from the first visible slot. Each non-null entry starts a block,
     * which takes in the following non-null entries until a gap or a frame start/end marker. The
     * block is filled with the first annotation's colour and outlined in the border colour. The
     * first annotation's description is drawn centred in the visible part of the block unless the
     * filter pattern hides it.
     */
    private final void drawAnnotation(@NonNull GC gc, ITimelineRowProvider row) {
        final BaseTimelineContent content = mHandlePanel.getContent();
        final ICaptureDataProvider cdp = content.getCaptureDataProvider();
        final Pattern pattern = content.getAnnotationFilterPattern();
        final Calipers calipers = cdp.getCalipers();
        final long calipersLeft = calipers.getLeft();
        final long calipersRight = calipers.getRight();
        final Rectangle bounds = getLocalBounds();

        final long first = getFirstVisibleSlot();
        final long last = getLastVisibleSlot();
        final int firstX = (int) translateFromSlot(first);
        int x = firstX;
        // The 2 px top inset and the height reduced by 5 leave a margin above and below each
        // block.
        int y = bounds.y + 2;
        int height = bounds.height - 5;

        gc.setForeground(getThemeBorder());

        String title = null;

        gc.setFont(Fonts.getSmall());
        // Antialiasing is saved and switched off here, then restored once all blocks are drawn.
        final int savedAA = gc.getAntialias();
        gc.setAntialias(SWT.OFF);

        final StreamlineTheme theme = StreamlinePreferences.getTheme();
        List<ThreadAnnotation> annotationData = row.getAnnotationData((int) first, (int) last);
        final int count = annotationData.size();

        final int slotWidth = content.getSlotWidth();

        for (int i = 0; i < count; i++) {
            ThreadAnnotation annotation = annotationData.get(i);

            if (annotation != null) {
                // Absolute slot of the block's first annotation; used with endIndex for the
                // caliper test.
                final long startIndex = first + i;
                int left = x;
                int width = slotWidth;
                // Stack consecutive annotations into a single block
                while (i < count - 1) {
                    ThreadAnnotation next = annotationData.get(i + 1);
                    if (next == null) {
                        break;
                    }
                    i++;
                    width += slotWidth;
                    /*
                     * Allow stacking but don't render text spanning multiple frames so assume seeing the
                     * end of a previous frame means seeing the start of a new one.
                     */
                    if (next.isStartFrame() || next.isEndFrame()) {
                        break;
                    }
                }
                // Moves x past the merged slots only; the single slotWidth added at the loop's end
                // covers the current slot, and also covers null entries.
                x += (width - slotWidth);

                // Absolute slot of the last entry merged into this block.
                final long endIndex = first + i;

                RGB color = annotation.getColor();
                // A block counts as filtered only when a pattern is set and find locates no match
                // anywhere in the description.
                boolean filtered = pattern != null && !pattern.matcher(annotation.getDescription()).find();

                // Desaturated when filtered, or when the block lies fully outside the calipers: it
                // starts at or beyond the right caliper, or ends before the left one.
                if (filtered || startIndex >= calipersRight || endIndex < calipersLeft) {
                    color = theme.desaturate(color);
                }

                gc.setBackground(Colors.create(color));

                gc.fillRectangle(left, y, width, height);

                // The outline uses height - 1 so its bottom edge stays inside the filled area.
                gc.drawRectangle(left, y, width, height - 1);

                if (!filtered) {
                    title = annotation.getDescription();
                    // The title area is clamped to the visible bounds so the centred text stays on
                    // screen when a block is scrolled partly out of view. Then 2 px of padding is
                    // taken from each side.
                    int titleLeft = left;
                    if (titleLeft < bounds.x) {
                        titleLeft = bounds.x;
                    }
                    int titleRight = left + width;
                    if (titleRight > bounds.x + bounds.width) {
                        titleRight = bounds.x + bounds.width;
                    }
                    titleLeft += 2;
                    titleRight -= 2;
                    int titleWidth = (titleRight - titleLeft);

                    // Text colour is picked to contrast with the fill.
                    gc.setForeground(RGBUtils.isDark(color) ? Colors.getWhite() : Colors.getBlack());

                    // Titles longer than two characters are shortened in narrow blocks. With a
                    // slotWidth of 10, a title width of 8 shows ".", 15 shows an ellipsis, and 20
                    // or more keeps the text. Titles of two characters or fewer are never
                    // replaced.
                    if (title.length() > 2) {
                        if (titleWidth < slotWidth) {
                            title = ".";
                        } else if (titleWidth < slotWidth * 2) {
                            title = "\u2026";
                        }
                    }

                    // Always try to draw the title, despite windows nowhere near large enough to show the full title -
                    // if it is visible draw it
                    TextDrawing.drawString(gc, title, titleLeft, y, titleWidth, height, SWT.CENTER, SWT.CENTER);

                    // Restores the border colour for the next block's outline.
                    gc.setForeground(getThemeBorder());
                }
            }
            x += slotWidth;
        }

        gc.setAntialias(savedAA);
    }

    /**
     * Order matters here. Process, thread and CPU rows draw their vertical markers after the bars,
     * so the markers sit on top. Annotation rows draw them first, so the blocks cover them. VM
     * rows get no markers.
     */
    private final void drawBars(@NonNull GC gc) {
        ITimelineRowProvider row = mHandlePanel.getRow();

        switch (row.getRowType()) {
            case PROCESS:
            case THREAD:
                drawProcessBars(gc, row);
                drawVerticalMarkers(gc);
                break;
            case GROUP:
            case ANNOTATION:
                drawVerticalMarkers(gc);
                drawAnnotation(gc, row);
                break;
            case VMUID:
                drawVmBar(gc, row);
                break;
            case CPU:
                drawCPUBars(gc, row);
                drawVerticalMarkers(gc);
                break;
            default:
                break;
        }
    }

    /**
     * Converts the row's VM start and end times to bins at the current zoom and clips them to the
     * visible slots. It then draws a 3 px horizontal line across the span, with a full-height
     * bracket at each end that is actually visible.
     */
    private void drawVmBar(@NonNull GC gc, ITimelineRowProvider row) {
        final ICaptureDataProvider cdp = mHandlePanel.getContent().getCaptureDataProvider();
        final Scales scales = cdp.getScales();
        final ZoomLevel zoomLevel = scales.getZoomLevel();

        final Color color = VM_COLOR;
        gc.setForeground(color);
        gc.setBackground(color);

        Rectangle bounds = getLocalBounds();

        final long firstVisible = getFirstVisibleSlot();
        final long lastVisible = getLastVisibleSlot();
        final long firstActive = zoomLevel.convertNanosecondsToBin(row.getVmStartTimeNs());
        final long lastActive = zoomLevel.convertNanosecondsToBin(row.getVmEndTimeNs());

        final long first = Math.max(firstVisible, firstActive);
        final long last = Math.min(lastVisible, lastActive);

        final int firstX = (int) translateFromSlot(first);
        // Adds one slot width so the span reaches the right edge of its last slot.
        final int lastX = (int) (translateFromSlot(last) + getSlotWidth());

        final int y = bounds.y + 2;
        final int width = (lastX - firstX + 1);
        final int height = bounds.height - 5;

        final int bracketWidth = 3;
        final int lineWidth = 3;
        final int lineHeight = bracketWidth;
        // Centres the 3 px line vertically inside the inset area.
        final int lineY = (y + (height / 2) - 1);

        // The bracket is drawn only where the real start is on screen; when the span starts off
        // the left edge, the line runs out without a bracket. The right end follows the same rule.
        if (firstActive >= firstVisible) {
            gc.fillRectangle(firstX, y, bracketWidth, height);
        }

        if (lastActive <= lastVisible) {
            gc.fillRectangle(firstX + width - bracketWidth, y, bracketWidth, height);
        }

        gc.fillRectangle(firstX, lineY, width, lineHeight);
    }

    /**
     * For each slot, PerCoreData gives the dominant process and thread and a percentage. A busy
     * slot takes the core colour for the thread's original ID. The colour is lowlighted when
     * neither the process nor the thread matches the map filter, and highlighted when only the
     * thread matches. Equal neighbours are merged into full-height blocks.
     */
    private final void drawCPUBars(@NonNull GC gc, ITimelineRowProvider row) {
        final ICaptureDataProvider cdp = mHandlePanel.getContent().getCaptureDataProvider();
        final ITimelineMapProvider mapProvider = cdp.getMapProvider();
        final Scales scales = cdp.getScales();
        final ZoomLevel zoomLevel = scales.getZoomLevel();
        final Calipers calipers = cdp.getCalipers();
        final long calipersLeft = calipers.getLeft();
        final long calipersRight = calipers.getRight();
        final Rectangle bounds = getLocalBounds();

        final long firstVisible = getFirstVisibleSlot();
        final long lastVisible = getLastVisibleSlot();
        final long firstActive = zoomLevel.convertNanosecondsToBin(row.getVmStartTimeNs());
        final long lastActive = zoomLevel.convertNanosecondsToBin(row.getVmEndTimeNs());

        final long first = Math.max(firstVisible, firstActive);
        final long last = Math.min(lastVisible, lastActive);

        // Data is requested from first, so array index 0 corresponds to slot first.
        final HeatmapDataCompute.PerCoreData mapData = row.getCpuMapData((int) first, (int) last);

        int firstX = (int) translateFromSlot(first);

        // Unlike annotations, bars start 1 px above the bounds and use the full height, filling
        // the row.
        int y = bounds.y - 1;
        int height = bounds.height;

        final StreamlineTheme theme = StreamlinePreferences.getTheme();

        gc.setForeground(getThemeBorder());

        int x = firstX;
        // lastColor and left describe the run still open; it is flushed when the colour changes or
        // a blank slot arrives.
        int left = 0;
        Color lastColor = null;
        final int slotWidth = getSlotWidth();

        for (long i = first; i <= last; i++) {
            Color color;
            long index = i - first;
            // Guards against the provider returning fewer entries than the slot range.
            if (index < 0 || index >= mapData.percentage.length) {
                // Don't paint outside of colours provided
                color = null;
            } else {
                IUniqueProcessID process = mapData.bestUPID[(int) index];
                IUniqueThreadID thread = mapData.bestUTID[(int) index];
                int percent = mapData.percentage[(int) index];
                // A percentage of zero means no activity; the slot stays blank and closes any open
                // run.
                if (percent > 0) {
                    assert process != null;
                    assert thread != null;
                    color = Colors.getCoreColor(thread.getOriginalID());
                    final boolean processMatches = mapProvider.isFilterMatch(process);
                    final boolean threadMatches = mapProvider.isFilterMatch(thread);

                    if (!processMatches && !threadMatches) {
                        color = theme.lowlight(color);
                    } else if (threadMatches && !processMatches) {
                        color = theme.highlight(color);
                    }
                } else {
                    color = null;
                }
            }

            // Slots outside the half-open caliper range [left, right) are desaturated. The
            // desaturated colour differs from the original, so a run splits at a caliper edge.
            if (color != null && (i < calipersLeft || i >= calipersRight)) {
                color = theme.desaturate(color);
            }

            if (color == null) {
                if (lastColor != null) {
                    drawBlocks(gc, lastColor, left, x, y, height);
                    lastColor = null;
                }
            } else {
                if (lastColor == null) {
                    lastColor = color;
                    left = x;
                } else if (!lastColor.equals(color)) {
                    drawBlocks(gc, lastColor, left, x, y, height);
                    lastColor = color;
                    left = x;
                }
            }

            x += slotWidth;
        }

        // Flushes the last run; by now x is the right edge of the last slot.
        if (lastColor != null) {
            drawBlocks(gc, lastColor, left, x, y, height);
        }
    }

    /**
     * Works in two passes. The first fills full-height bars coloured by getColor for the current
     * map mode, merging equal neighbours. The second pass runs only for non-idle rows and overlays
     * a thin centred strip in each slot whose code maps to a wait or exit state.
     */
    private final void drawProcessBars(@NonNull GC gc, ITimelineRowProvider row) {
        final ICaptureDataProvider cdp = mHandlePanel.getContent().getCaptureDataProvider();
        final boolean averagePerCore = mHandlePanel.getContent().isHeatmapAveragePerCore();
        final Scales scales = cdp.getScales();
        final ZoomLevel zoomLevel = scales.getZoomLevel();
        final Calipers calipers = cdp.getCalipers();
        final long calipersLeft = calipers.getLeft();
        final long calipersRight = calipers.getRight();
        final Rectangle bounds = getLocalBounds();

        final long firstVisible = getFirstVisibleSlot();
        final long lastVisible = getLastVisibleSlot();
        final long firstActive = zoomLevel.convertNanosecondsToBin(row.getVmStartTimeNs());
        final long lastActive = zoomLevel.convertNanosecondsToBin(row.getVmEndTimeNs());

        final long first = Math.max(firstVisible, firstActive);
        final long last = Math.min(lastVisible, lastActive);

        // Per-core averaging is used when the content asks for it or the row always wants averaged
        // colours.
        final int[] mapData = row.getMapData((int) first, (int) last,
                averagePerCore || row.isAlwaysDrawBarsAsAverageColour());

        int firstX = (int) translateFromSlot(first);

        int y = bounds.y - 1;
        int height = bounds.height;

        final boolean isIdle = row.isIdle();
        // True when any child is a process, thread or VM row. Group, annotation and CPU children
        // don't count, and an unknown row type raises AssertionError.
        final boolean hasNonAnnotationChildren = row.getChildren().stream().filter(c -> {
            switch (c.getRowType()) {
                case PROCESS:
                    return true;
                case THREAD:
                    return true;
                case GROUP:
                    return false;
                case ANNOTATION:
                    return false;
                case CPU:
                    return false;
                case VMUID:
                    return true;
                default:
                    throw new AssertionError(c.getRowType());
            }
        }).findAny().isPresent();

        final TimelineMapMode mode = cdp.getMapProvider().getMode();
        final StreamlineTheme theme = StreamlinePreferences.getTheme();

        gc.setForeground(getThemeBorder());

        int x = firstX;
        int left = 0;
        Color lastColor = null;
        final int slotWidth = getSlotWidth();

        for (long i = first; i <= last; i++) {
            Color color;
            long index = i - first;
            if (index < 0 || index >= mapData.length) {
                // Don't paint outside of colours provided
                color = null;
            } else {
                int value = mapData[(int) index];

                // -1 leaves the slot blank. Every other value, including state codes -2 to -7,
                // goes to getColor, which returns the dormant colour for them, so state slots get
                // a dormant background under their strip.
                switch (value) {
                    case -1:
                        color = null;
                        break;
                    default:
                        color = getColor(isIdle, hasNonAnnotationChildren, mode, value);
                }
            }

            if (color != null && (i < calipersLeft || i >= calipersRight)) {
                color = theme.desaturate(color);
            }

            if (color == null) {
                if (lastColor != null) {
                    drawBlocks(gc, lastColor, left, x, y, height);
                    lastColor = null;
                }
            } else {
                if (lastColor == null) {
                    lastColor = color;
                    left = x;
                } else if (!lastColor.equals(color)) {
                    drawBlocks(gc, lastColor, left, x, y, height);
                    lastColor = color;
                    left = x;
                }
            }

            x += slotWidth;
        }

        if (lastColor != null) {
            drawBlocks(gc, lastColor, left, x, y, height);
        }

        // The second pass restarts at firstX, because x has moved past the bars.
        if (!isIdle) {
            x = firstX;
            for (long i = first; i <= last; i++) {
                Color color;
                long index = i - first;
                if (index < 0 || index >= mapData.length) {
                    // Don't paint outside of colours provided
                    color = null;
                } else {
                    color = mapStateToColour(mapData[(int) index]);
                }

                if (color != null) {

                    if (i < calipersLeft || i >= calipersRight) {
                        color = theme.desaturate(color);
                    }

                    gc.setBackground(color);
                    // The strip is 3 px high around the row's middle and inset 1 px on each side:
                    // with a slotWidth of 10 it is 8 px wide.
                    gc.fillRectangle(x + 1, y + (height / 2) - 1, slotWidth - 2, 3);
                }

                x += slotWidth;
            }
        }
    }

    /**
     * -1 (no data) and -2 (dormant) get no strip, and neither do non-negative core, cluster or
     * percentage values, which reach the final return.
     */
    private static @Nullable Color mapStateToColour(int state) {
        switch (state) {
            case -1:
                return null;
            case -2:
                return null;
            case -3:
                return CONTENTION_COLOR;
            case -4:
                return IO_COLOR;
            case -5:
                return EVENT_COLOR;
            case -6:
                return DEBUG_COLOR;
            case -7:
                return EXITED_COLOR;
        }

        return null;
    }

    /**
     * In CORE_MAP and CLUSTER_MAP, any negative value is dormant and other values index the core
     * or cluster palette. HEAT_MAP and unknown modes treat values below 1 as dormant. In every
     * mode an open handle with process, thread or VM children gives AGGREGATE_COLOR; only HEAT_MAP
     * idle rows are exempt, because their check comes first.
     */
    private @NonNull Color getColor(final boolean isIdle, final boolean hasNonAnnotationChildren,
            final TimelineMapMode mode, int value) {
        switch (mode) {
            case CORE_MAP:
                if (value < 0) {
                    return mDormantColor;
                }
                if (hasNonAnnotationChildren && mHandlePanel.isOpen()) {
                    return AGGREGATE_COLOR;
                }
                return Colors.getCoreColor(value);
            case CLUSTER_MAP:
                if (value < 0) {
                    return mDormantColor;
                }
                if (hasNonAnnotationChildren && mHandlePanel.isOpen()) {
                    return AGGREGATE_COLOR;
                }
                return Colors.getClusterColor(value);
            case HEAT_MAP:
            default:
                if (value < 1) {
                    return mDormantColor;
                }
                if (isIdle) {
                    // Darkening amount is 50 minus 50 * value / 10000, truncated: value 5000
                    // darkens by 25, 10000 by 0, and 1 by 49.
                    return Colors.darken(ARM_BLUE, (int) (50.0 - (50 * value / 10000.0)));
                }
                if (hasNonAnnotationChildren && mHandlePanel.isOpen()) {
                    return AGGREGATE_COLOR;
                }
                // Scales the value down by 100: 7550 gives 75.5.
                return Colors.heat(value / 100.0);
        }
    }

    /**
     * Lists every name when there are up to six. From seven onward it lists the first five and
     * then a MORE line with the rest: nine names show five plus a count of 4. A null or empty list
     * gives no tooltip.
     */
    private final String getToolTipForAnnotations(ITimelineRowProvider row) {
        List<String> list = row.getAnnotationList((int) getLastMouseSlot());
        if (list != null && !list.isEmpty()) {
            StringBuilder buffer = new StringBuilder();

            int count = list.size();
            if (count <= 6) {
                for (String one : list) {
                    addName(one, buffer);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    addName(list.get(i), buffer);
                }
                buffer.append('\n');
                buffer.append(String.format(HeatMapMessages.MORE, count - 5));
            }
            return buffer.toString();
        }
        return null;
    }

    /**
     * Indexes the CPU data from the first visible slot using the last mouse slot. The label
     * prefers the thread name, then the process name, then "Unknown", followed by the original
     * process and thread IDs and the formatted percentage, as in "worker (12:34) - 50%".
     */
    private final String getToolTipForCPU(ITimelineRowProvider row) {
        final long first = getFirstVisibleSlot();
        final long last = getLastVisibleSlot();
        final HeatmapDataCompute.PerCoreData mapData = row.getCpuMapData((int) first, (int) last);

        final long index = getLastMouseSlot() - first;

        if (index >= 0 && index < mapData.percentage.length) {
            IUniqueProcessID process = mapData.bestUPID[(int) index];
            IUniqueThreadID thread = mapData.bestUTID[(int) index];
            int percent = mapData.percentage[(int) index];
            if (percent > 0) {
                // 0 - 100% - move the decimal point
                assert process != null;
                assert thread != null;
                // Divides by 100 before formatting, the same scaling the heat colours use.
                String percentStr = NumberUtils.formatPercentage(percent / 100d, false);
                String processName = NullChecking.neverNullOr(process.getName(), "");
                String threadName = NullChecking.neverNullOr(thread.getName(), "");
                String nameToUse = (threadName.isBlank() ? (processName.isBlank() ? "Unknown" : processName)
                        : threadName);
                return String.format("%s (%d:%d) - %s", nameToUse, process.getOriginalID(), thread.getOriginalID(),
                        percentStr);
            }
        }
        return null;
    }

    /**
     * State codes -2 to -7 give their state message only when the row is not idle. -1, and any
     * state on an idle row, give no tooltip. Other values are described according to the current
     * map mode.
     */
    private final String getToolTipForProcessBars(ITimelineRowProvider row) {
        final boolean averagePerCore = mHandlePanel.getContent().isHeatmapAveragePerCore();
        final long first = getFirstVisibleSlot();
        final long last = getLastVisibleSlot();
        final int[] mapData = row.getMapData((int) first, (int) last,
                averagePerCore || row.isAlwaysDrawBarsAsAverageColour());

        final long index = getLastMouseSlot() - first;

        if (index >= 0 && index < mapData.length) {
            int value = mapData[(int) index];
            final boolean notIdle = !row.isIdle();
            switch (value) {
                case -1:
                    break;
                case -2:
                    // Dormant
                    if (notIdle) {
                        return HeatMapMessages.DORMANT;
                    }
                    break;
                case -3:
                    // Contention
                    if (notIdle) {
                        return HeatMapMessages.WAIT_CONTENTION;
                    }
                    break;
                case -4:
                    // IO
                    if (notIdle) {
                        return HeatMapMessages.WAIT_IO;
                    }
                    break;
                case -5:
                    // Event
                    if (notIdle) {
                        return HeatMapMessages.WAIT_EVENT;
                    }
                    break;
                case -6:
                    // Debug
                    if (notIdle) {
                        return HeatMapMessages.WAIT_DEBUG;
                    }
                    break;
                case -7:
                    // Exited
                    if (notIdle) {
                        return HeatMapMessages.EXITED;
                    }
                    break;
                // Reached by non-negative values and by any negative code outside -1 to -7.
                default:
                    // Core
                    // Cluster
                    // Percentage
                    @NonNull
                    ICaptureDataProvider cdp = mHandlePanel.getContent().getCaptureDataProvider();
                    ICaptureDataProvider.@NonNull IFocusedEventSource fes = cdp.getFocusedEventSource();
                    switch (cdp.getMapProvider().getMode()) {
                        case CORE_MAP:
                            return fes.getCoreDescription(value);
                        case CLUSTER_MAP:
                            return fes.getClusterDescription(value);
                        case HEAT_MAP:
                            // Same /100 scaling as the heat colour, so 7550 is passed on as 75.5.
                            return NumberUtils.formatPercentage(value / 100d, false);
                        default:
                            break;
                    }
            }
        }

        return null;
    }
}
