/*
 * Draws the connection lines between related jobs over a vertical stack of activity-map rows, one
 * handle panel per top-level track, and handles selection, hover highlighting, horizontal
 * scrolling and the expand or collapse menu for those rows. Selecting jobs or turning on show-all
 * makes updateJobInfo rebuild the list of connection lines. Each paint then routes those lines to
 * pixel coordinates from the current zoom, divider position and row positions, and draws them over
 * the children. Scale, divider, bookmark, cross-section and caliper listeners only trigger
 * repaints, so line geometry is recomputed at paint time rather than stored between paints.
 */
package com.belbelio.streamline.editortabs.timeline.common.cam;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import com.belbelio.streamline.analysis.model.cam.ICAMDataProvider;
import com.belbelio.streamline.analysis.model.cam.ICAMJobProvider;
import com.belbelio.streamline.analysis.model.cam.ICAMTrackProvider;
import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.IScaleListener;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.databrowser.DocumentsMessages;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.HandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener;
import com.belbelio.streamline.editortabs.timeline.common.charts.IHandleAreaListener;
import com.belbelio.streamline.editortabs.timeline.common.divider.DividerPanel;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionListener;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.CAMConfig;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICalipersListener;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.ICrossSectionMarkerListener;
import com.belbelio.streamline.utility.text.TextFilter;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;
import com.belbelio.streamline.widget.lightweight.IScrollableBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class CustomActivityMapsPanel extends Block implements IBookmarkListener, IBlockLayout, IScrollableBlock,
        IHandleAreaListener, ITimelinePositionListener, IScaleListener, ICrossSectionMarkerListener, ICalipersListener {

    /**
     * Diameter in pixels of the outlined oval drawn at the source end of each line; the filled
     * ovals are one pixel larger so the outline sits inside the fill.
     */
    private static final int OVAL_SIZE = 4;
    private static final int OVAL_FILL_SIZE = OVAL_SIZE + 1;
    /**
     * Offset that centres the ovals on a line end, 2 pixels for a size of 4.
     */
    private static final int OVAL_OUTDENT = OVAL_SIZE / 2;

    private @NonNull BaseTimelineContent mContent;

    private @NonNull ICAMDataProvider mProvider;

    private @NonNull Set<ICAMJobProvider> mSelectedJobs = new HashSet<>();
    /**
     * Jobs linked to the selection through dependency chains, excluding the selected jobs
     * themselves; null whenever nothing is selected.
     */
    private @Nullable Set<ICAMJobProvider> mSelectedJobAssociations;

    /**
     * Lines built by updateJobInfo in insertion order; routeConnectionLines sorts and positions
     * them before each paint.
     */
    private @NonNull List<@NonNull ConnectionLine> mConnectionLines;

    /**
     * Consulted when routing lines: a line whose source or destination track has no panel here
     * gets no coordinates.
     */
    private @NonNull Map<ICAMTrackProvider, CustomActivityMapPanel> mTrackToPanelMap = new HashMap<>();

    /**
     * Line under the mouse, drawn in red and on top of the others; cleared whenever the lines are
     * rebuilt.
     */
    private @Nullable ConnectionLine mHighlightedLine;

    private @NonNull String mJobFilterRegex = ""; //$NON-NLS-$

    private boolean mShowAllCAMConnections;

    public CustomActivityMapsPanel(@NonNull BaseTimelineContent content, @NonNull ICAMDataProvider provider,
            @NonNull CAMConfig config) {
        mContent = content;
        mProvider = provider;
        setFocusable(true);
        setLayout(this);

        ICaptureDataProvider captureDataProvider = mContent.getCaptureDataProvider();

        ICAMTrackProvider @NonNull [] tracks = mProvider.getTracks();
        for (ICAMTrackProvider row : tracks) {
            // One handle panel per top-level track, with 0 passed as the last argument; nested
            // tracks are reached only through these panels.
            add(new CustomActivityMapHandlePanel(content, this, row, 0));
        }

        mContent.getChartsPanel().addHandleAreaListener(this);
        mContent.getDividerPanel().addPositionListener(this);
        captureDataProvider.getScales().addListener(this);
        captureDataProvider.getCrossSectionMarker().addListener(this);
        captureDataProvider.getCalipers().addListener(this);
        mContent.addBookmarkListener(this);

        // Must run before anything reads mConnectionLines, which is first assigned here; the
        // setter below rebuilds only when the flag actually changes, so with a false config this
        // call is the only build.
        updateJobInfo();

        setShowAllCAMConnections(config.showAllCAMConnections());
    }

    @Override
    public final void bookmarkChanged() {
        repaint();
    }

    @Override
    public final void calipersChanged(Calipers src) {
        repaint();
    }

    @Override
    public final void crossSectionMarkerChanged(CrossSectionMarker src) {
        repaint();
    }

    public final @NonNull ICAMDataProvider getCAMDataProvider() {
        return mProvider;
    }

    public final @NonNull BaseTimelineContent getContent() {
        return mContent;
    }

    @Override
    public final int getHorizontalIncrement() {
        return 1;
    }

    /**
     * Converts the point's x through root coordinates into the hit row panel's own coordinates
     * before asking it for the job; returns null when the point is not over a row panel.
     */
    public final @Nullable ICAMJobProvider getJobAt(Point where) {
        Block block = findBlockAt(where, true);
        if (block instanceof CustomActivityMapPanel) {
            final CustomActivityMapPanel camPanel = (CustomActivityMapPanel) block;
            return camPanel.getJobAt(camPanel.fromRootX(toRootX(where.x)));
        }
        return null;
    }

    public final @NonNull String getJobFilter() {
        return mJobFilterRegex;
    }

    /**
     * Returns null both for blank filter text and for text that is not a valid regular expression,
     * so callers cannot tell the two apart.
     */
    public final @Nullable Pattern getJobFilterPattern() {
        if (mJobFilterRegex.trim().isEmpty()) {
            return null;
        }
        // The helper may add case-insensitive matching, depending on the directives already
        // present in the text.
        String regex = TextFilter.enableCaseInsensitivityIfNoDirectivesPresent(mJobFilterRegex);
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            return null;
        }
    }

    /**
     * Widest child sets the width and child heights are summed, matching the top-to-bottom
     * stacking done in layout.
     */
    @Override
    public final Point getMinimumSize(Block self, int wHint, int hHint) {
        int x = 0;
        int y = 0;
        for (int i = getChildCount(); --i >= 0;) {
            Point size = getChild(i).getMinimumSize(wHint, SWT.DEFAULT);
            if (x < size.x) {
                x = size.x;
            }
            y += size.y;
        }
        return new Point(x, y);
    }

    public final long getPosition() {
        return mContent.getDividerPanel().getPosition();
    }

    /**
     * Same width-max and height-sum rule as getMinimumSize, using each child's preferred size.
     */
    @Override
    public final Point getPreferredSize(Block self, int wHint, int hHint) {
        int x = 0;
        int y = 0;
        for (int i = getChildCount(); --i >= 0;) {
            Point size = getChild(i).getPreferredSize(wHint, SWT.DEFAULT);
            if (x < size.x) {
                x = size.x;
            }
            y += size.y;
        }
        return new Point(x, y);
    }

    public final @Nullable Set<ICAMJobProvider> getSelectedJobAssociations() {
        return mSelectedJobAssociations;
    }

    public final @NonNull Set<ICAMJobProvider> getSelectedJobs() {
        return mSelectedJobs;
    }

    public final @NonNull Map<ICAMTrackProvider, CustomActivityMapPanel> getTrackToPanelMap() {
        return mTrackToPanelMap;
    }

    @Override
    public final int getVerticalIncrement() {
        // Vertical scrolling moves one row at a time.
        return HandlePanel.ROW_HEIGHT;
    }

    @Override
    public final void handleAreaWidthChanged() {
        layoutAll();
    }

    /**
     * Stacks children from the top, each getting the full width and its own preferred height for
     * that width; hidden space is not reserved.
     */
    @Override
    public final void layout(Block self) {
        Rectangle b = getLocalBounds();
        int count = getChildCount();
        int y = b.y;
        for (int i = 0; i < count; i++) {
            Block child = getChild(i);
            int height = child.getPreferredSize(b.width, SWT.DEFAULT).y;
            child.setBounds(b.x, y, b.width, height);
            y += height;
        }
    }

    @Override
    public final void scaleChanged(@NonNull Scales src) {
        repaint();
    }

    public final void setJobFilter(@NonNull String regex) {
        // Repaints only when the text actually changes.
        if (!mJobFilterRegex.equals(regex)) {
            mJobFilterRegex = regex;
            repaint();
        }
    }

    public final boolean showAllCAMConnections() {
        return mShowAllCAMConnections;
    }

    public final void setShowAllCAMConnections(boolean value) {
        if (value != mShowAllCAMConnections) {
            mShowAllCAMConnections = value;
            updateJobInfo();
            repaint();
        }
    }

    /**
     * With toggle, each non-null job flips membership, e.g. selection {A, B} toggled with [B, C]
     * becomes {A, C}; an empty toggle array changes nothing. Without toggle, an empty array clears
     * the selection and a non-empty one replaces it, skipping the rebuild when the selection
     * already matches.
     */
    public final void setSelectedJobs(@NonNull ICAMJobProvider[] jobs, boolean toggle) {

        List<ICAMJobProvider> jobsAsList = Arrays.asList(jobs);
        if (toggle) {
            if (jobs.length > 0) {
                for (ICAMJobProvider job : jobs) {
                    if (job != null) {
                        if (mSelectedJobs.contains(job)) {
                            mSelectedJobs.remove(job);
                        } else {
                            mSelectedJobs.add(job);
                        }
                    }
                }

                updateJobInfo();
                repaint();
            }
        } else if (jobs.length == 0) {
            if (!mSelectedJobs.isEmpty()) {
                mSelectedJobs.clear();

                updateJobInfo();
                repaint();
            }
        } else {
            boolean selectionsContainsExactlyThoseJobsAlready = mSelectedJobs.size() == jobs.length
                    && mSelectedJobs.containsAll(jobsAsList);
            if (!selectionsContainsExactlyThoseJobsAlready) {
                // Builds a new set with nulls dropped rather than changing the old one in place.
                mSelectedJobs = jobsAsList.stream().filter(j -> j != null).collect(Collectors.toSet());

                updateJobInfo();
                repaint();
            }
        }
    }

    @Override
    public void timelinePositionChanged() {
        repaint();
    }

    /**
     * Maps a bin slot to a panel x, with each slot 6 pixels wide, shifted right by the handle area
     * and left by the scroll position; e.g. handle width 200, slot 10, position 30 gives 200 + 60
     * - 30 = 230.
     */
    public final long translateFromSlot(long slot) {
        return mContent.getHandleAreaWidth() + slot * (long) 6 - getPosition();
    }

    /**
     * Picks the first valid line whose hit area contains the point and repaints only when the
     * highlighted line changes. While a line is highlighted, the tooltip is prefixed with the gap
     * between the source's stop and the destination's start, e.g. stop 500 and start 800 give 300
     * in base units.
     */
    public final @Nullable String updateForMouseOverConnectionLines(@Nullable String tooltip,
            @NonNull Point location) {
        ConnectionLine newLine = null;
        for (@NonNull
        ConnectionLine line : mConnectionLines) {
            if (line.isValid() && line.isInHitArea(location.x, location.y)) {
                newLine = line;
                break;
            }
        }

        if (mHighlightedLine != newLine) {
            mHighlightedLine = newLine;
            repaint();
        }

        if (mHighlightedLine != null) {
            TimeUnit timeUnit = mContent.getCaptureDataProvider().getTimeUnit();
            String time = String.format(CustomActivityMapMessages.LINK_DURATION, timeUnit
                    .formatInBaseSymbolUnits(Math.abs(mHighlightedLine.getDestination().getStartTime() - mHighlightedLine.getSource().getStopTime())));
            if (tooltip == null) {
                tooltip = time;
            } else {
                tooltip = time + "\n\n" + tooltip; //$NON-NLS-$
            }
        }
        return tooltip;
    }

    /**
     * Rebuilds all lines from scratch; the local set rejects a line equal to one already added, so
     * each link appears once even when reached from several jobs.
     */
    public final void updateJobInfo() {
        mConnectionLines = new ArrayList<>();
        mHighlightedLine = null;
        Set<ConnectionLine> lines = new HashSet<>();

        if (!mSelectedJobs.isEmpty()) {
            mSelectedJobAssociations = new HashSet<>();
            for (ICAMJobProvider one : mSelectedJobs) {
                // root trails one step behind primary, so each PRIMARY line joins a dependency to
                // the job that depends on it; when the walk ends, root is the top of the chain.
                ICAMJobProvider root = one;
                for (ICAMJobProvider primary = one.getPrimaryDependency(); primary != null; root = primary, primary = primary
                        .getPrimaryDependency()) {
                    // Stops climbing once a link already exists, because the chain above it was
                    // walked already; this also ends the loop if primary dependencies loop back on
                    // themselves.
                    if (!addConnectionLine(ConnectionLineType.PRIMARY, primary, root, lines)) {
                        break;
                    }
                    mSelectedJobAssociations.add(primary);
                }

                // The chain top's start time bounds how far back non-primary dependencies are
                // followed.
                addNonPrimaryDependencies(one, root.getStartTime(), lines);
                addConnectionLine(ConnectionLineType.CHILD, one, one.getPrimaryDependent(), lines);
                for (ICAMJobProvider dependent : one.getDependents()) {
                    addConnectionLine(ConnectionLineType.CHILD, one, dependent, lines);
                }
            }
            // Keeps associations to jobs other than the selected ones, even when a selected job
            // lies on another's chain.
            mSelectedJobAssociations.removeAll(mSelectedJobs);
        } else {
            mSelectedJobAssociations = null;
            // With nothing selected, lines for every job in every track are built only when
            // show-all is on; otherwise the list stays empty.
            if (showAllCAMConnections()) {
                for (ICAMTrackProvider track : mProvider.getTracks()) {
                    addTrackDependencies(track, lines);
                }
            }
        }
    }

    @Override
    protected final boolean mouseScrolled(Point location, int state, int delta, boolean vertical) {
        if (vertical) {
            return false;
        }
        DividerPanel p = mContent.getDividerPanel();
        p.setPosition(p.getPosition() - delta * p.getScrollBar().getIncrement());
        return true;
    }

    @Override
    protected final void paintSelfOver(GC gc) {
        super.paintSelfOver(gc);

        // Lines exist only in these two cases, so painting is skipped otherwise.
        if (!mSelectedJobs.isEmpty() || showAllCAMConnections()) {
            Rectangle b = getLocalBounds();
            int handleAreaWidth = mContent.getHandleAreaWidth();
            // Lines are clipped to the area right of the handle column so they never draw over the
            // row labels.
            b.x += handleAreaWidth;
            b.width -= handleAreaWidth;

            Rectangle c = gc.getClipping();
            c.intersect(b);
            if (!c.isEmpty()) {
                gc.setClipping(new Rectangle(c.x, c.y, c.width, c.height));
                // Routing runs on every paint because coordinates depend on the current zoom,
                // scroll position and row layout.
                routeConnectionLines();
                drawConnectionLines(gc);
            }
        }
    }

    /**
     * Returns true only when both ends are non-null and the line is new; callers use false to stop
     * walking a chain already covered.
     */
    private final boolean addConnectionLine(@NonNull ConnectionLineType type, ICAMJobProvider src, ICAMJobProvider dst,
            Set<ConnectionLine> lines) {
        if (src != null && dst != null) {
            ConnectionLine line = new ConnectionLine(type, src, dst);
            if (lines.add(line)) {
                mConnectionLines.add(line);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a STANDARD line for every direct dependency, but records and recurses into a
     * dependency only if it stops at or after earliest; e.g. with earliest 100, a dependency
     * stopping at 90 gets its line but is not followed. Recursion ends because an already-added
     * line returns false.
     */
    private final void addNonPrimaryDependencies(ICAMJobProvider job, long earliest, Set<ConnectionLine> lines) {
        for (ICAMJobProvider one : job.getDependencies()) {
            if (addConnectionLine(ConnectionLineType.STANDARD, one, job, lines)) {
                if (one.getStopTime() >= earliest) {
                    mSelectedJobAssociations.add(one);
                    addNonPrimaryDependencies(one, earliest, lines);
                }
            }
        }
    }

    /**
     * Adds STANDARD lines for every dependency and dependent of each job in the track, then
     * repeats for nested tracks; links shared by two jobs are added once through the set.
     */
    private final void addTrackDependencies(ICAMTrackProvider track, Set<ConnectionLine> lines) {
        for (@NonNull
        ICAMJobProvider one : track.getAllJobs()) {
            addConnectionLine(ConnectionLineType.STANDARD, one.getPrimaryDependency(), one, lines);
            for (ICAMJobProvider dependency : one.getDependencies()) {
                addConnectionLine(ConnectionLineType.STANDARD, dependency, one, lines);
            }

            addConnectionLine(ConnectionLineType.STANDARD, one, one.getPrimaryDependent(), lines);
            for (ICAMJobProvider dependent : one.getDependents()) {
                addConnectionLine(ConnectionLineType.STANDARD, one, dependent, lines);
            }
        }

        for (ICAMTrackProvider child : track.getChildren()) {
            addTrackDependencies(child, lines);
        }
    }

    private final void drawLine(GC gc, @NonNull StreamlineTheme theme, ConnectionLine line) {
        // The highlighted line is red; others take their type's colour for the current theme.
        Color color = mHighlightedLine == line ? Colors.getRed() : line.getType().getColor(theme);

        long sx = line.getStartX();
        int sy = line.getStartY();
        long dx = line.getEndX();
        int dy = line.getEndY();

        gc.setForeground(color);
        gc.drawLine((int) sx, sy, (int) dx, dy);
        // The source dot is filled with the source job's colour and outlined in the line colour;
        // the destination dot is filled with the line colour.
        gc.setBackground(Colors.create(line.getSource().getColor()));
        gc.fillOval((int) (sx - OVAL_OUTDENT), sy - OVAL_OUTDENT, OVAL_FILL_SIZE, OVAL_FILL_SIZE);
        gc.drawOval((int) (sx - OVAL_OUTDENT), sy - OVAL_OUTDENT, OVAL_SIZE, OVAL_SIZE);
        gc.setBackground(color);
        gc.fillOval((int) (dx - OVAL_OUTDENT), dy - OVAL_OUTDENT, OVAL_FILL_SIZE, OVAL_FILL_SIZE);
    }

    /**
     * Antialiasing is turned on for smooth diagonals and restored afterwards so later painting on
     * this GC is unaffected.
     */
    private final void drawConnectionLines(GC gc) {
        StreamlineTheme theme = StreamlinePreferences.getTheme();
        int savedAA = gc.getAntialias();
        gc.setAntialias(SWT.ON);

        for (ConnectionLine line : mConnectionLines) {
            if (line.isValid() && mHighlightedLine != line) {
                drawLine(gc, theme, line);
            }
        }

        // Drawn last so the highlighted line sits on top of any lines crossing it.
        if (mHighlightedLine != null && mHighlightedLine.isValid()) {
            drawLine(gc, theme, mHighlightedLine);
        }

        gc.setAntialias(savedAA);
    }

    private final void routeConnectionLines() {
        ICaptureDataProvider captureDataProvider = mContent.getCaptureDataProvider();
        @NonNull
        ZoomLevel zoomLevel = captureDataProvider.getScales().getZoomLevel();
        for (ConnectionLine line : mConnectionLines) {
            // Clears the previous paint's coordinates, so a line skipped below is not left at a
            // stale position.
            line.reset();
        }

        Collections.sort(mConnectionLines);

        // with more than 1000 lines, only primary lines and lines whose ends
        // differ horizontally get the vertical offset.
        boolean limitConnections = mConnectionLines.size() > 1000;
        // Moves both line ends 3 pixels right of the computed slot edge.
        int xIndent = 3;
        int halfHeight = HandlePanel.ROW_HEIGHT / 2 - 1;
        int thirdHeight = HandlePanel.ROW_HEIGHT / 4;
        // Slot values are clamped to [0, binCount] so jobs outside the captured range attach at
        // the timeline edges.
        int binCount = captureDataProvider.getBinCount();
        for (ConnectionLine line : mConnectionLines) {
            @NonNull
            ICAMJobProvider srcJob = line.getSource();
            @Nullable
            CustomActivityMapPanel srcRow = mTrackToPanelMap.get(srcJob.getTrack());
            if (srcRow != null) {
                @NonNull
                ICAMJobProvider dstJob = line.getDestination();
                @Nullable
                CustomActivityMapPanel dstRow = mTrackToPanelMap.get(dstJob.getTrack());
                if (dstRow != null) {
                    // Source end is the source job's stop time converted from nanosecond zoom to
                    // the current zoom's slot; the destination below uses the destination's start
                    // time.
                    long sx = xIndent + translateFromSlot(
                            max(min(Position.scale(srcJob.getStopTime(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel),
                                    binCount), 0L));
                    // Row top is converted through root coordinates into this panel's coordinates,
                    // then moved to about mid-row.
                    int sy = fromRootY(srcRow.toRootY(srcRow.getY())) + halfHeight;
                    long dx = xIndent + translateFromSlot(
                            max(min(Position.scale(dstJob.getStartTime(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel),
                                    binCount), 0L));
                    int dy = fromRootY(dstRow.toRootY(dstRow.getY())) + halfHeight;

                    // Between different rows, both ends move a quarter row toward each other, e.g.
                    // source below the destination moves up and the destination moves down, so
                    // lines leave and enter rows off-centre. Same-row lines keep their y.
                    if (!limitConnections || line.getType() == ConnectionLineType.PRIMARY
                            || limitConnections && sx != dx) {
                        if (dy > sy) {
                            sy += thirdHeight;
                            dy -= thirdHeight;
                        } else if (dy < sy) {
                            sy -= thirdHeight;
                            dy += thirdHeight;
                        }
                    }

                    // Same-row lines spanning at most one slot width (6 pixels) are skipped and
                    // get no coordinates.
                    if (sy == dy && abs(dx - sx) <= (long) 6) {
                        continue;
                    }
                    line.setCoordinates(sx, sy, dx, dy);
                }
            }
        }
    }

    /**
     * Widest preferred width among the direct handle panels, or 0 when there are none.
     */
    public int getPreferredHandlePanelsWidth() {
        return Arrays.stream(getChildren()).filter(block -> block instanceof CustomActivityMapHandlePanel)
                .map(block -> (CustomActivityMapHandlePanel) block)
                .mapToInt(handlePanel -> handlePanel.getPreferredWidth()).max().orElse(0);
    }

    /**
     * Only direct handle panel children are changed, each with false as the second argument; the
     * single root layout afterwards applies all the changes together.
     */
    protected void setExpansionStateForAll(boolean expandedState) {
        Arrays.stream(getChildren()).filter(b -> b instanceof CustomActivityMapHandlePanel)
                .map(b -> (CustomActivityMapHandlePanel) b)
                .forEach(handlePanel -> handlePanel.setOpen(expandedState, false));
        /*
         * Submit now a layout to a root.
         */
        getRoot().layoutAll();
    }

    /**
     * Includes nested handle panels, unlike getChildren used by the two methods above.
     */
    private @NonNull Stream<CustomActivityMapHandlePanel> getFlattenedHandlePanels() {
        return getFlattenedChildren().filter(b -> b instanceof CustomActivityMapHandlePanel)
                .map(b -> (CustomActivityMapHandlePanel) b);
    }

    /**
     * Builds a two-item menu over all handle panels at any depth. Collapse all is enabled when
     * some open panel has row children, and expand all when some closed panel has any child
     * blocks.
     */
    public void showHandlePanelsContextMenu(Point locationInDisplayCoords) {
        // Create Menu
        Menu menu = new Menu(getOwner());
        // Collapse All
        boolean isCollapseAllEnabled = getFlattenedHandlePanels()
                // If any is open
                .filter(h -> h.isOpen()).filter(h -> h.getRowChildren().size() > 0).findAny().isPresent();
        MenuItem collapseAllItem = new MenuItem(menu, SWT.NONE);
        collapseAllItem.setText(DocumentsMessages.COLLAPSE_ALL);
        collapseAllItem.setEnabled(isCollapseAllEnabled);
        collapseAllItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setExpansionStateForAll(false);
            }
        });
        // Expand All
        // If any is closed.
        boolean isExpandAllEnabled = getFlattenedHandlePanels().filter(h -> !h.isOpen())
                // which has any children
                .filter(h -> h.getChildCount() > 0).findAny().isPresent();
        MenuItem expandAllItem = new MenuItem(menu, SWT.NONE);
        expandAllItem.setText(DocumentsMessages.EXPAND_ALL);
        expandAllItem.setEnabled(isExpandAllEnabled);
        expandAllItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setExpansionStateForAll(true);
            }
        });
        // Show the menu.
        showContextMenuInDisplayCoords(menu, locationInDisplayCoords);
    }
}
