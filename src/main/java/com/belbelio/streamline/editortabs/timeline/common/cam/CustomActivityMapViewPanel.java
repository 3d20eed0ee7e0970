package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.analysis.model.cam.ICAMJobSelection;
import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.IScaleListener;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.databrowser.DocumentsMessages;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener;
import com.belbelio.streamline.editortabs.timeline.common.charts.IHandleAreaListener;
import com.belbelio.streamline.editortabs.timeline.common.divider.DividerPanel;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionListener;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMTrack;
import com.belbelio.streamline.model.capture.CAMConfig;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICalipersListener;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.ICrossSectionMarkerListener;
import com.belbelio.streamline.utility.text.TextFilter;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;
import com.belbelio.streamline.widget.lightweight.IScrollableBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

/**
 * A custom activity map view.
 * <p>
 * The view is scrolled in pre-measured increments using the built-in
 * scrolling scheme of {@code Block}.
 */
public final class CustomActivityMapViewPanel extends Block implements IBookmarkListener, IBlockLayout,
        IScrollableBlock, IHandleAreaListener, ITimelinePositionListener, IScaleListener, ICrossSectionMarkerListener,
        ICalipersListener {

    /**
     * Compute the row height for the specified track.
     *
     * @param track The track.
     * @return The row height, in pixels.
     */
    public static int computeRowHeight(@NonNull ICAMTrack track) {
        // With a 14-pixel font a track with GPU workload jobs gets 46 pixels, otherwise 18.
        if (track.hasGPUWorkloadJobs()) {
            return ROW_HEIGHT_THREE_LINE;
        }
        return ROW_HEIGHT_ONE_LINE;
    }

    /**
     * The height of a line.
     */
    private static final int FONT_HEIGHT = FontInfo.get(Fonts.getNormal()).getHeight();

    /**
     * The heights for rows covering 1 and 3 lines, respectively.
     */
    private static final int ROW_HEIGHT_ONE_LINE = FONT_HEIGHT + 4;
    /**
     * Both heights include 4 pixels of padding once, so the three-line height is less than three
     * one-line heights.
     */
    private static final int ROW_HEIGHT_THREE_LINE = FONT_HEIGHT * 3 + 4;

    /**
     * The width and height of the oval making up the start of the line.
     */
    private static final int OVAL_SIZE = 4;

    /**
     * The width and height of the oval to fill.
     */
    private static final int OVAL_FILL_SIZE = OVAL_SIZE + 1;

    /**
     * The outdent of the ovals from the line ends.
     */
    private static final int OVAL_OUTDENT = OVAL_SIZE / 2;

    /**
     * The parent content.
     */
    private @NonNull BaseTimelineContent mContent;

    /**
     * The job provider.
     */
    private ICAMDataProvider mProvider;

    /**
     * The selected jobs.
     * Never null; an empty set means that no job is selected.
     */
    private @NonNull Set<@NonNull ICAMJob> mSelectedJobs = new HashSet<>();

    /**
     * The associated jobs.
     */
    private Set<ICAMJob> mSelectedJobAssociations;

    /**
     * The connections lines.
     */
    private List<ConnectionLine> mConnectionLines;

    /**
     * The mapping of tracks to CAM row panels.
     */
    private Map<ICAMTrack, CustomActivityMapRowDataPanel> mTrackToPanelMap = new HashMap<>();

    /**
     * The current highlighted (i.e. hovered) line.
     */
    private ConnectionLine mHighlightedLine;

    /**
     * The job filter expressed as a regular expression.
     */
    private String mJobFilterRegex = "";

    /**
     * If all of the CAM connections are showed in the view
     */
    private boolean mShowAllCAMConnections;

    /**
     * Used to publish the job selection to other components.
     */
    private final @NonNull ICAMJobSelection mCamJobSelectionModel;

    /**
     * Used to remember the last mouse position on a CAM row just prior
     * to clicking on a job.
     */
    private @Nullable Point lastSelectedMousePositionOnCamRow;

    /**
     * Keep track of which tracks are enabled.
     */
    private final @NonNull ICAMTrackEnabledState mTrackEnabledState;

    /**
     * Create a panel.
     *
     * @param content The parent content.
     * @param provider The CAM job provider.
     * @param config The CAM configuration.
     * @param camJobSelectionModel Used to notify other components of the job selection state.
     */
    public CustomActivityMapViewPanel(@NonNull BaseTimelineContent content, ICAMDataProvider provider,
            @NonNull CAMConfig config, @NonNull ICAMJobSelection camJobSelectionModel) {
        mContent = content;
        mProvider = provider;
        mCamJobSelectionModel = camJobSelectionModel;

        setFocusable(true);
        setLayout(this);

        ICaptureDataProvider cdp = mContent.getCaptureDataProvider();

        // This must be set before createHandlePanels, which skips disabled tracks.
        mTrackEnabledState = new CAMTrackEnabledState(config.getDisabledTracks());

        createHandlePanels();
        mContent.getChartsPanel().addHandleAreaListener(this);
        mContent.getDividerPanel().addPositionListener(this);
        cdp.getScales().addListener(this);
        cdp.getCrossSectionMarker().addListener(this);
        cdp.getCalipers().addListener(this);
        mContent.addBookmarkListener(this);

        // This builds mConnectionLines before any paint or mouse move iterates it.
        // setShowAllCAMConnections below only rebuilds when the value differs from the initial
        // false, so this call covers the false case.
        updateJobInfo();

        setShowAllCAMConnections(config.showAllCAMConnections());
    }

    public @NonNull ICAMTrackEnabledState getTrackEnabledState() {
        return mTrackEnabledState;
    }

    /**
     * Compute the maximum over {@link #computeRowHeight(ICAMTrack)} for
     * a row and recursively down through its enabled children.
     *
     * @param track The track.
     * @return The calculated height, in pixels.
     */
    public int computeRecursiveMaxRowHeight(@NonNull ICAMTrack track) {
        // Disabled children and their whole subtrees are ignored. A one-line track with an enabled
        // child holding GPU workload jobs yields the three-line height.
        int max = computeRowHeight(track);
        for (ICAMTrack child : track.getChildren()) {
            if (mTrackEnabledState.isEnabled(child)) {
                max = Math.max(max, computeRecursiveMaxRowHeight(child));
            }
        }
        return max;
    }

    /**
     * Create the view panels for the handle sub-panel.
     */
    private void createHandlePanels() {
        // Only top-level tracks get panels here. Disabled ones are skipped along with their
        // subtrees.
        for(@NonNull ICAMTrack row : mProvider.getTracks()) {
            if (mTrackEnabledState.isEnabled(row)) {
                int rowHeightWhenOpen = computeRowHeight(row);
                // The open height covers this row only. The closed height is the tallest enabled
                // row in the subtree.
                int rowHeightWhenClosed = computeRecursiveMaxRowHeight(row);
                add(new CustomActivityMapRowHandlePanel(mContent, this, row,
                    0, rowHeightWhenOpen, rowHeightWhenClosed));
            }
        }
    }

    /**
     * @see com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener#bookmarkChanged()
     */
    @Override
    public final void bookmarkChanged() {
        repaint();
    }

    /**
     * @see com.belbelio.streamline.model.capture.ICalipersListener#calipersChanged(com.belbelio.streamline.model.capture.Calipers)
     */
    @Override
    public final void calipersChanged(Calipers calipers) {
        repaint();
    }

    /**
     * @see com.belbelio.streamline.model.capture.ICrossSectionMarkerListener#crossSectionMarkerChanged(com.belbelio.streamline.model.capture.CrossSectionMarker)
     */
    @Override
    public final void crossSectionMarkerChanged(CrossSectionMarker csm) {
        repaint();
    }

    /**
     * Get the CAM job provider.
     *
     * @return The provider.
     */
    public final ICAMDataProvider getCAMDataProvider() {
        return mProvider;
    }

    /**
     * Get the parent area.
     *
     * @return The parent.
     */
    public final BaseTimelineContent getContent() {
        return mContent;
    }

    /**
     * @see com.belbelio.streamline.widget.lightweight.IScrollableBlock#getHorizontalIncrement()
     */
    @Override
    public final int getHorizontalIncrement() {
        return 1;
    }

    /**
     * See if there is a job present at the specified region.
     *
     * @param where The location (in local coordinates).
     * @return The job or null.
     */
    public final @Nullable ICAMJob getJobAt(Point where) {
        Block block = findBlockAt(where, true);
        if (block instanceof CustomActivityMapRowDataPanel) {
            CustomActivityMapRowDataPanel camPanel = (CustomActivityMapRowDataPanel) block;
            // The local x is converted through root coordinates into the row panel's own x.
            return camPanel.getJobAt(camPanel.fromRootX(toRootX(where.x)));
        }

        return null;
    }

    /**
     * Get the current job filter.
     *
     * @return The filter text.
     */
    public final String getJobFilter() {
        return mJobFilterRegex;
    }

    /**
     * Test is the filter is a valid pattern.
     *
     * @return The pattern, or null is the filter is blank,
     * 		   whitespace, or regular expression is invalid.
     */
    public final Pattern getJobFilterPattern() {
        // A blank or whitespace filter means no filtering and returns null, as does an invalid
        // expression. The pattern is compiled on every call.
        if (mJobFilterRegex.trim().isEmpty()) {
            return null;
        }

        String regex = TextFilter.enableCaseInsensitivityIfNoDirectivesPresent(mJobFilterRegex);

        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            // Fall through
        }

        return null;
    }

    /**
     * @see com.belbelio.streamline.widget.lightweight.IBlockLayout#getMinimumSize(com.belbelio.streamline.widget.lightweight.Block, int, int)
     */
    @Override
    public final Point getMinimumSize(Block target, int widthHint, int heightHint) {
        int width = 0;
        int height = 0;
        int i = getChildCount();
        while (--i >= 0) {
            // Width is the widest child and height is the sum of the children, as layout stacks
            // them. A height hint of -1 is SWT.DEFAULT, leaving the height unconstrained.
            Point size = getChild(i).getMinimumSize(widthHint, SWT.DEFAULT);
            if (width < size.x) {
                width = size.x;
            }
            height += size.y;
        }
        return new Point(width, height);
    }

    /**
     * Get the position of the jobs view (i.e. chart area).
     *
     * @return The position.
     */
    public final long getPosition() {
        return mContent.getDividerPanel().getPosition();
    }

    /**
     * @see com.belbelio.streamline.widget.lightweight.IBlockLayout#getPreferredSize(com.belbelio.streamline.widget.lightweight.Block, int, int)
     */
    @Override
    public final Point getPreferredSize(Block target, int widthHint, int heightHint) {
        int width = 0;
        int height = 0;
        int i = getChildCount();
        while (--i >= 0) {
            Point size = getChild(i).getPreferredSize(widthHint, SWT.DEFAULT);
            if (width < size.x) {
                width = size.x;
            }
            height += size.y;
        }
        return new Point(width, height);
    }

    /**
     * Get the set of "associated" jobs to the selected job.
     *
     * @return The jobs or null.
     */
    public final Set<ICAMJob> getSelectedJobAssociations() {
        return mSelectedJobAssociations;
    }

    /**
     * Get the selected job.
     *
     * @return The empty set if there is no existing job selection.
     */
    public final @NonNull Set<@NonNull ICAMJob> getSelectedJobs() {
        return mSelectedJobs;
    }

    /**
     * Get the current connection lines.
     *
     * @return The lines.
     */
    public final List<ConnectionLine> getConnectionLines() {
        return mConnectionLines;
    }

    /**
     * Get the map of tracks to row UI panels.
     *
     * @return The map.
     */
    public final Map<ICAMTrack, CustomActivityMapRowDataPanel> getTrackToPanelMap() {
        return mTrackToPanelMap;
    }

    /**
     * @see com.belbelio.streamline.widget.lightweight.IScrollableBlock#getVerticalIncrement()
     */
    @Override
    public final int getVerticalIncrement() {
        // One scroll step is one single-line row, so a three-line row takes more than one step.
        return ROW_HEIGHT_ONE_LINE;
    }

    /**
     * @see com.belbelio.streamline.editortabs.timeline.common.charts.IHandleAreaListener#handleAreaWidthChanged()
     */
    @Override
    public final void handleAreaWidthChanged() {
        layoutAll();
    }

    /**
     * @see com.belbelio.streamline.widget.lightweight.IBlockLayout#layout(com.belbelio.streamline.widget.lightweight.Block)
     */
    @Override
    public final void layout(Block target) {
        Rectangle bounds = getLocalBounds();
        int count = getChildCount();
        int y = bounds.y;
        // Children are stacked top to bottom in child order, each at full width and preferred
        // height. This matches the sums in getPreferredSize and getMinimumSize.
        for (int i = 0; i < count; i++) {
            Block child = getChild(i);
            int height = child.getPreferredSize(bounds.width, SWT.DEFAULT).y;
            child.setBounds(bounds.x, y, bounds.width, height);
            y += height;
        }
    }

    /**
     * @see com.belbelio.streamline.common.model.IScaleListener#scaleChanged(com.belbelio.streamline.common.model.Scales)
     */
    @Override
    public final void scaleChanged(Scales scales) {
        repaint();
    }

    /**
     * Set the job filter.
     *
     * @param regex The regular expression.
     */
    public final void setJobFilter(String regex) {
        // A repaint happens only when the text changes.
        if (!mJobFilterRegex.equals(regex)) {
            mJobFilterRegex = regex;
            repaint();
        }
    }

    /**
     * @return whether all of the CAM connections should be showed in the view.
     */
    public final boolean showAllCAMConnections() {
        return mShowAllCAMConnections;
    }

    /**
     * @return a set of disabled tracks of this panel's {@link ICAMTrackEnabledState}.
     */
    public final @NonNull Set<@NonNull Integer> getDisabledTracks() {
        // This is a read-only view, so later enable or disable changes show through.
        return Collections.unmodifiableSet(mTrackEnabledState.getDisabled());
    }

    /**
     * Set whether all of the CAM connections should be showed or not.
     *
     * @param show True if all CAM connections should be showed.
     */
    public final void setShowAllCAMConnections(boolean show) {
        if (show != mShowAllCAMConnections) {
            mShowAllCAMConnections = show;
            updateJobInfo();
            repaint();
        }
    }

    /**
     * Set the selected job.
     *
     * @param jobs The job.  If this is an empty collection, the selection is cleared.
     * @param toggle If the selection operation is a toggle, in which case the selection
     * of each specified job is flipped.
     */
    public final <@NonNull T extends ICAMJob> void setSelectedJobs(@NonNull Collection<@NonNull T> jobs, boolean toggle) {
        if(toggle) {
            // Toggling with an empty collection changes nothing.
            if(!(jobs.isEmpty())){
                for(ICAMJob job : jobs) {
                    if(mSelectedJobs.contains(job)) {
                        mSelectedJobs.remove(job);
                    } else {
                        mSelectedJobs.add(job);
                    }
                }

                updateJobInfo();
                repaint();
            }
        } else if(jobs.isEmpty()){
            if(!(mSelectedJobs.isEmpty())){
                mSelectedJobs.clear();

                updateJobInfo();
                repaint();
            }
        } else {
            // An unchanged selection skips the rebuild and the repaint.
            boolean selectionsContainsExactlyThoseJobsAlready = (mSelectedJobs.size() == jobs.size()) && mSelectedJobs.containsAll(jobs);

            if(!(selectionsContainsExactlyThoseJobsAlready)) {
                // This branch replaces the set, while the toggle and clear branches mutate it in
                // place. A set obtained earlier from getSelectedJobs stops tracking the selection
                // after this branch.
                mSelectedJobs = jobs.stream().collect(Collectors.toSet());

                updateJobInfo();
                repaint();
            }
        }

        //notify all the listeners that the job selection model has changed.
        mCamJobSelectionModel.setSelectedJobs(mSelectedJobs);
    }

    public final <@NonNull T extends ICAMJob> void
                 setSelectedJobs(@NonNull T @NonNull [] jobs, boolean toggle) {
        setSelectedJobs(Arrays.asList(jobs), toggle);
    }

    /**
     * @see com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionListener#timelinePositionChanged()
     */
    @Override
    public void timelinePositionChanged() {
        repaint();
    }

    /**
     * Translate from the specified slot (converting to a local position).
     *
     * @param slot The absolute slot (corresponding to the parent chart's slot number).
     * @return The local position.
     */
    public final long translateFromSlot(long slot) {
        // Example: handle area 200, slot 10, slot width 5 and position 30 give 200 + 50 - 30 =
        // 220.
        return mContent.getHandleAreaWidth() + slot * mContent.getSlotWidth() - getPosition();
    }

    /**
     * Update the mouse position for connection line highlighting and return an updated tooltip.
     *
     * @param tooltip The default tooltip.
     * @param where The mouse position in local coordinates.
     * @return The new tooltip.
     */
    public final String updateForMouseOverConnectionLines(String tooltip, Point where) {
        ConnectionLine newLine = null;
        // Hit-testing uses the coordinates from the last routing, so it matches what was last
        // painted. The first hit in sorted order wins.
        for(ConnectionLine line : mConnectionLines) {
            if(line.isValid()) {
                if(line.isInHitArea(where.x, where.y)) {
                    newLine = line;
                    break;
                }
            }
        }

        // A repaint happens only when the hovered line changes.
        if(mHighlightedLine != newLine) {
            mHighlightedLine = newLine;
            repaint();
        }

        if(mHighlightedLine != null) {
            ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
            TimeUnit timeUnit = cdp.getTimeUnit();
            // The duration is the gap between source stop and destination start, made positive.
            // Stop 100 with start 130 gives 30, and stop 100 with start 90 gives 10.
            String time = String.format(CustomActivityMapMessages.LINK_DURATION,
                timeUnit.formatInBaseSymbolUnits(Math.abs(mHighlightedLine.getDestination().getStartTime() -
                mHighlightedLine.getSource().getStopTime())));
            if(tooltip == null) {
                tooltip = time;
            } else {
                // The duration comes first, separated from the default tooltip by a blank line.
                tooltip = time + "\n\n" + tooltip;
            }
        }

        return tooltip;
    }

    /**
     * Build up the job connections and set the job associations.
     */
    public final void updateJobInfo() {
        mConnectionLines = new ArrayList<>();

        // Keep track of the lines already added so that duplicates are avoided.
        Set<ConnectionLine> lines = new HashSet<>();
        if (!mSelectedJobs.isEmpty()) {
            mSelectedJobAssociations = new HashSet<>();
            for(ICAMJob one : mSelectedJobs) {
                // Now walk up the path of the primary dependencies.
                ICAMJob root = one;
                ICAMJob primary = one.getPrimaryDependency();
                // The walk continues until the chain ends or addConnectionLine rejects the link as
                // null or already in lines. A chain shared with an earlier selected job is
                // therefore not walked twice. root ends as the furthest ancestor reached.
                while(primary != null) {
                    if(addConnectionLine(ConnectionLineType.PRIMARY, primary, root, lines)) {
                        root = primary;
                        mSelectedJobAssociations.add(primary);
                        primary = primary.getPrimaryDependency();
                    } else {
                        primary = null;
                    }
                }

                // Now search for other paths.
                addNonPrimaryDependencies(one, root.getStartTime(), lines);

                // Now do the down the tree look for children.
                addConnectionLine(ConnectionLineType.CHILD, one, one.getPrimaryDependent(), lines);
                for(ICAMJob dependent : one.getDependents()) {
                    addConnectionLine(ConnectionLineType.CHILD, one, dependent, lines);
                }
            }
            // A selected job found as an ancestor or dependency of another selected job is not
            // reported as an association.
            mSelectedJobAssociations.removeAll(mSelectedJobs);
        } else {
            // With nothing selected the associations are null rather than empty, as
            // getSelectedJobAssociations documents.
            mSelectedJobAssociations = null;
            if(showAllCAMConnections()) {
                for(ICAMTrack track : mProvider.getTracks()) {
                    addTrackDependencies(track, lines);
                }
            }
        }
    }

    /**
     * @see com.belbelio.streamline.widget.lightweight.Block#mouseScrolled(org.eclipse.swt.graphics.Point, int, int, boolean)
     */
    @Override
    protected final boolean mouseScrolled(Point where, int stateMask, int amount, boolean vertical) {
        // Only horizontal scrolling is handled by this view.
        if (vertical) {
            return false;
        }

        DividerPanel dividerPanel = mContent.getDividerPanel();
        // Each scroll unit moves one scroll bar increment. Amount 3 with increment 10 moves the
        // position back by 30.
        dividerPanel.setPosition(dividerPanel.getPosition() - amount * dividerPanel.getScrollBar().getIncrement());
        return true;
    }

    /**
     * @see com.belbelio.streamline.widget.lightweight.Block#paintSelfOver(com.belbelio.streamline.gcwrapper.GC)
     */
    @Override
    protected final void paintSelfOver(GC gc) {
        super.paintSelfOver(gc);

        // If there are no jobs selected and not all connections are shown, don't bother drawing or routing lines.
        if(!(mSelectedJobs.isEmpty()) || showAllCAMConnections()) {
            // Set the clipping so that we don't draw over the handle panel.
            Rectangle bounds = getLocalBounds();
            int handleAreaWidth = mContent.getHandleAreaWidth();
            // The handle area on the left is clipped out.
            bounds.x += handleAreaWidth;
            bounds.width -= handleAreaWidth;
            Rectangle clipping = gc.getClipping();
            clipping.intersect(bounds);
            if (!clipping.isEmpty()) {
                gc.setClipping(new Rectangle(clipping.x, clipping.y, clipping.width, clipping.height));
                // Lines are routed on every paint because row positions follow scrolling and
                // layout. Routing must come before drawing since it sets the coordinates that are
                // drawn.
                routeConnectionLines();
                drawConnectionLines(gc);
            }
        }
    }

    /**
     * Add a Connection Line to a set of connection lines, ensuring no duplicates.
     *
     * @param type The type.
     * @param src The source.
     * @param dst The destination.
     * @param lines The existing connection lines.
     * @return true if the line was added.
     */
    private final boolean addConnectionLine(@NonNull ConnectionLineType type, ICAMJob src, ICAMJob dst, Set<ConnectionLine> lines) {
        if(src != null && dst != null) {
            ConnectionLine line = new ConnectionLine(type, src, dst);
            if(lines.add(line)) {
                mConnectionLines.add(line);
                return true;
            }
        }
        return false;
    }

    /**
     * Add a job extra (i.e. non-primary) dependencies to the specified set.
     *
     * @param job The job.
     * @param earliest The earliest time to match.  Dependencies stopping before this
     * 		  point are not followed further.
     * @param lines The existing connection lines.
     */
    private final void addNonPrimaryDependencies(ICAMJob job, long earliest, Set<ConnectionLine> lines) {
        for(ICAMJob one : job.getDependencies()) {
            if(addConnectionLine(ConnectionLineType.STANDARD, one, job, lines)) {
                // A dependency is followed only when its line is new, so each link is walked at
                // most once, and only when it stops at or after earliest. The line to an earlier
                // dependency is still added.
                if(one.getStopTime() >= earliest) {
                    mSelectedJobAssociations.add(one);
                    addNonPrimaryDependencies(one, earliest, lines);
                }
            }
        }
    }

    /**
     * Add job dependencies for a track and all of its children.
     *
     * @param track The track.
     * @param lines The set of connection lines.
     */
    private final void addTrackDependencies(ICAMTrack track, Set<ConnectionLine> lines) {
        for(ICAMJob one : track.getAllJobs()) {
            addConnectionLine(ConnectionLineType.STANDARD, one.getPrimaryDependency(), one, lines);
            for(ICAMJob dependency : one.getDependencies()) {
                addConnectionLine(ConnectionLineType.STANDARD, dependency, one, lines);
            }
            addConnectionLine(ConnectionLineType.STANDARD, one, one.getPrimaryDependent(), lines);
            for(ICAMJob dependent : one.getDependents()) {
                addConnectionLine(ConnectionLineType.STANDARD, one, dependent, lines);
            }
        }
        for(ICAMTrack child : track.getChildren()) {
            addTrackDependencies(child, lines);
        }
    }

    /**
     * Draw a connection line.
     *
     * @param gc The graphics context.
     * @param theme The current theme.
     * @param line The line.
     */
    private final void drawLine(GC gc, StreamlineTheme theme, ConnectionLine line) {
        // Determine the color based on the line type.
        Color color = (mHighlightedLine == line) ? Colors.getRed() : line.getType().getColor(theme);

        // Convert to actual coordinates.
        long sx = line.getStartX();
        int sy = line.getStartY();
        long dx = line.getEndX();
        int dy = line.getEndY();

        // Now draw the line.
        gc.setForeground(color);
        gc.drawLine((int) sx, sy, (int) dx, dy);

        // Draw an oval covering the end of the line and one at the start.
        // The start oval is filled with the color of the source job.
        gc.setBackground(Colors.create(line.getSource().getColor()));
        // The ovals are centred on the line ends: with size 4 and outdent 2 the box runs from 2
        // before the end to 2 after it. The fill box is one pixel larger than the outline.
        gc.fillOval((int) (sx - OVAL_OUTDENT), sy - OVAL_OUTDENT, OVAL_FILL_SIZE, OVAL_FILL_SIZE);
        gc.drawOval((int) (sx - OVAL_OUTDENT), sy - OVAL_OUTDENT, OVAL_SIZE, OVAL_SIZE);
        gc.setBackground(color);
        // The destination oval is only filled, in the line colour, so it is red when highlighted.
        gc.fillOval((int) (dx - OVAL_OUTDENT), dy - OVAL_OUTDENT, OVAL_FILL_SIZE, OVAL_FILL_SIZE);
    }

    /**
     * Draw all of the connection lines.
     *
     * @param gc The graphics context.
     */
    private final void drawConnectionLines(GC gc) {
        StreamlineTheme theme = StreamlinePreferences.getTheme();

        // Ensure antialiasing is on while drawing the lines, restoring it afterwards.
        int savedAA = gc.getAntialias();

        gc.setAntialias(SWT.ON);

        // First draw all of the non-hover lines.
        for(ConnectionLine line : mConnectionLines) {
            if(line.isValid() && mHighlightedLine != line) {
                drawLine(gc, theme, line);
            }
        }

        // Now draw the hilighted line (if valid) last
        // so that it is drawn over the non-hovered lines.
        if(mHighlightedLine != null && mHighlightedLine.isValid()) {
            drawLine(gc, theme, mHighlightedLine);
        }

        gc.setAntialias(savedAA);
    }

    /**
     * Layout the connection lines.
     */
    private final void routeConnectionLines() {
        // First, reset all of the lines.
        for(ConnectionLine line : mConnectionLines) {
            line.reset();
        }

        // Now sort them.
        Collections.sort(mConnectionLines);

        // With more than 1000 lines, the vertical offsets are only applied to
        // primary lines and to lines whose ends are horizontally apart.
        boolean limitConnections = mConnectionLines.size() > 1000;

        for(ConnectionLine line : mConnectionLines) {
            // The source row of the line.
            @NonNull ICAMJob srcJob = line.getSource();
            @Nullable CustomActivityMapRowDataPanel srcRow = mTrackToPanelMap.get(srcJob.getTrack());
            if (srcRow != null) {
                // Lines sit at mid-row, half the row height less one pixel. With a 14-pixel font a
                // one-line row is 18 pixels, so the line is 8 pixels below the row top. The value
                // kept in srcThirdHeight is a quarter of the row height, 4 here.
                int srcHalfHeight = (computeRowHeight(srcJob.getTrack()) / 2) - 1;
                int srcThirdHeight = (computeRowHeight(srcJob.getTrack()) / 4);

                // The destination row of the line.
                @NonNull ICAMJob dstJob = line.getDestination();
                @Nullable CustomActivityMapRowDataPanel dstRow = mTrackToPanelMap.get(dstJob.getTrack());
                if (dstRow != null) {
                    int dstHalfHeight = (computeRowHeight(dstJob.getTrack()) / 2) - 1;
                    int dstThirdHeight = (computeRowHeight(dstJob.getTrack()) / 4);

                    // The y coordinates in local coordinates will be the half the height of the
                    // both rows of the source and destination. This ensures the line starts and
                    // ends in the middle of each row.
                    int sy = fromRootY(srcRow.toRootY(srcRow.getY())) + srcHalfHeight;
                    int dy = fromRootY(dstRow.toRootY(dstRow.getY())) + dstHalfHeight;

                    // Fetch every time in case it changes.
                    int areaWidth = mContent.getHandleAreaWidth();
                    int slotWidth = mContent.getSlotWidth();

                    // The point packs two x values: x for the source stop time and y for the
                    // destination start time. areaWidth is added to each below.
                    Point sxdx = srcRow.getRenderedPosition(srcJob.getStopTime(), dstJob.getStartTime());
                    if (sxdx != null) {
                        long sx = sxdx.x + areaWidth;
                        long dx = sxdx.y + areaWidth;

                        // If there is any space between elements and we are still going "up" or "down" on the .y axis...
                        if (!limitConnections || line.getType() == ConnectionLineType.PRIMARY ||
                             (limitConnections && sx != dx)) {
                            // A line that changes rows is pulled a quarter row height toward the
                            // other row at each end. In the 18-pixel example a downward line
                            // starts at 12 and ends at 4 in its destination row. A line within one
                            // row keeps both ends at mid-height.
                            if (dy > sy) {
                                sy += srcThirdHeight;
                                dy -= dstThirdHeight;
                            } else if (dy < sy) {
                                sy -= srcThirdHeight;
                                dy += dstThirdHeight;
                            }
                        }

                        // If this line has no height and width, don't bother trying to add it.
                        if ((sy == dy) && (Math.abs(dx - sx) <= slotWidth)) {
                            continue;
                        }

                        line.setCoordinates(sx, sy, dx, dy);
                    }
                }
            }
        }
    }

    public int getPreferredHandlePanelsWidth() {
        // Only direct children are measured, giving 0 when there are none.
        return Arrays.stream(getChildren())
            .filter(block -> block instanceof CustomActivityMapRowHandlePanel)
            .map(block -> (CustomActivityMapRowHandlePanel) block)
            .mapToInt(handlePanel -> handlePanel.getPreferredWidth())
            .max()
            .orElse(0);
    }

    protected void setExpansionStateForAll(boolean expandedState) {
        Arrays.stream(getChildren())
            .filter(b -> b instanceof CustomActivityMapRowHandlePanel)
            .map(b -> (CustomActivityMapRowHandlePanel) b)
            .forEach(handlePanel -> handlePanel.setOpen(expandedState, false));
        // Layout starts at the root, so every block is re-laid out with the new row heights.
        getRoot().layoutAll();
    }

    private @NonNull Stream<CustomActivityMapRowHandlePanel> getFlattenedHandlePanels() {
        return getFlattenedChildren()
            .filter(b -> b instanceof CustomActivityMapRowHandlePanel)
            .map(b -> (CustomActivityMapRowHandlePanel) b);
    }

    private void buildPanels() {
        clear();

        createHandlePanels();
        getRoot().layoutAll();
    }

    private void disablePanel(@NonNull CustomActivityMapRowHandlePanel panel) {
        mTrackEnabledState.disable(panel.getRow());

        // Removing the row and its descendants from the map leaves lines to their jobs without a
        // row, so routing skips them.
        mTrackToPanelMap.remove(panel.getRow());

        panel.forEachChildRecursive(r -> mTrackToPanelMap.remove(r));
    }

    public void showHandlePanelsContextMenu(Point locationInDisplayCoords, @NonNull CustomActivityMapRowHandlePanel panel) {
        Menu menu = new Menu(getOwner());

        // Collapse all is enabled only if some panel in the flattened tree is open with row
        // children. Expand all is enabled only if some closed panel has children.
        boolean isCollapseAllEnabled = getFlattenedHandlePanels()
            .filter(h -> h.isOpen() && h.getRowChildren().size() > 0)
            .findAny()
            .isPresent();

        // Collapse all
        MenuItem collapseAllItem = new MenuItem(menu, SWT.NONE);
        collapseAllItem.setText(DocumentsMessages.COLLAPSE_ALL);
        collapseAllItem.setEnabled(isCollapseAllEnabled);
        collapseAllItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setExpansionStateForAll(false);
            }
        });

        // Expand all
        boolean isExpandAllEnabled = getFlattenedHandlePanels()
            .filter(h -> !h.isOpen() && h.getChildCount() > 0)
            .findAny()
            .isPresent();

        MenuItem expandAllItem = new MenuItem(menu, SWT.NONE);
        expandAllItem.setText(DocumentsMessages.EXPAND_ALL);
        expandAllItem.setEnabled(isExpandAllEnabled);
        expandAllItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setExpansionStateForAll(true);
            }
        });

        ContextMenu.createSeparator(menu);

        // Hide track
        MenuItem removeTrack = new MenuItem(menu, SWT.NONE);
        removeTrack.setText(DocumentsMessages.REMOVE_TRACK);
        removeTrack.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                disablePanel(panel);
                // The panels are rebuilt from the tracks, so the disabled track no longer gets a
                // handle panel.
                buildPanels();
            }
        });

        // Restore all tracks
        MenuItem resetTracks = new MenuItem(menu, SWT.NONE);
        resetTracks.setText(DocumentsMessages.RESET_TRACKS);
        resetTracks.setEnabled(!mTrackEnabledState.allEnabled());
        // The listener is attached only if some track was disabled when the menu was built.
        if (resetTracks.isEnabled()) {
            resetTracks.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    mTrackEnabledState.reset();
                    // Map entries are dropped before the panels are recreated.
                    mTrackToPanelMap.clear();
                    buildPanels();
                }
            });
        }

        showContextMenuInDisplayCoords(menu, locationInDisplayCoords);
    }

    /**
     * Remember the last mouse position on a CAM row.
     *
     * @param where The mouse position on a CAM row.
     */
    public void setLastSelectedMousePosition(@NonNull Point where) {
        this.lastSelectedMousePositionOnCamRow = where;
    }

    public @Nullable Point getLastSelectedMousePosition() {
        return lastSelectedMousePositionOnCamRow;
    }

     /**
      * Get the bounds of a CAM row panel.  This just grabs the bounds
      * of the first row panel in the track map.
      *
      * @return The bounds of a CAM row, or null if no row panel exists.
      */
    public @Nullable Rectangle getCAMRowBounds() {
        // HashMap iteration order is unspecified, so any row panel may be the one picked.
        CustomActivityMapRowDataPanel camRow = mTrackToPanelMap.values().stream().findFirst().orElse(null);
        if (camRow != null) {
            return camRow.getBounds();
        }
        return null;
    }
}
