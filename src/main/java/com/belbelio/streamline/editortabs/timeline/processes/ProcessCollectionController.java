/*
 * Builds one row view per process of the timeline's process data, stacks them in the scene's
 * bottom view and keeps their order, positions and visibility in step with user actions. Rows
 * start in model order, each 19 units high. Dragging a row ends in adjustGraphContainerViewOrder,
 * which reorders the shared mContainerViews list and restacks rows through setContainerPositions.
 * The two filter methods apply a regex search to process titles or thread names, hide rows or
 * cloak tree nodes, restack, and return the IDs left visible.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.AnnotatedCallPath;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericcontrollers.CollectionControllerInterface;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.model.process.ThreadHierarchy;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ProcessCollectionController implements CollectionControllerInterface {

    private TimelineScene mScene;
    /**
     * Display order of rows: a row's index here is its on-screen position, which can differ from
     * its load-time process index after reordering.
     */
    private ArrayList<ProcessContainerView> mContainerViews = new ArrayList<ProcessContainerView>();
    private ThreadSelectionManager mThreadSelectionManager;
    /**
     * IDs of threads whose names failed the last filterThreads search; cleared and rebuilt on each
     * call and exposed through getFilteredThreadIds.
     */
    private TIntHashSet mFilteredThreadIds = new TIntHashSet();

    public ProcessCollectionController(TimelineScene scene) {
        mScene = scene;
        setThreadSelectionManager(new ThreadSelectionManager(mScene));
        loadProcesses();
    }

    private void loadProcesses() {
        int processCount = mScene.getTimelineModelController().getProcessData().processCount();
        double top = 0.0;
        // Row i gets y = 19 * i and the bottom view's current width, so three processes get tops
        // of 0, 19 and 38.
        for (int i = 0; i < processCount; i++) {
            AnnotatedCallPath acp = mScene.getTimelineModelController().getProcessData().getAnnotatedCallPath(i);
            // The container keeps i as its process index, which containerForProcessIndex searches
            // by, and the call path ID as its process ID.
            ProcessContainerView container =
                new ProcessContainerView(mScene,
                                         mScene.getBottomView(),
                                         this,
                                         acp.getName(),
                                         i,
                                         mScene.getTimelineModelController().getProcessData().getAnnotatedCallPath(i).getCallPath().getID());

            ViRect frame = new ViRect(0.0, top, mScene.getBottomView().getFrame().size.width, 19.0);
            container.setFrame(frame);
            mContainerViews.add(container);
            top += 19.0;
        }
    }

    public void setUpThreadTrees() {
        for (ProcessContainerView container : mContainerViews) {
            container.setUpTreeView(this);
        }
    }

    /**
     * Stretches every row to the bottom view's bounds width; rows already at that width are left
     * alone unless updateWidth forces a setFrame.
     */
    public void updateFrames(boolean updateWidth) {
        double width = mScene.getBottomView().getBounds().size.width;
        for (ContainerView container : mContainerViews) {
            // The change is made on a cloned frame and applied through setFrame.
            ViRect frame = container.getFrame().clone();
            if ((frame.size.width != width) || updateWidth) {
                frame.size.width = width;
                container.setFrame(frame);
            }
        }
    }

    public void updateHandleWidths(double handleWidth) {
        for (ProcessContainerView container : mContainerViews) {
            container.updateHandleWidth(handleWidth, false);
        }
    }

    /**
     * Runs when a dragged row is released: compares rows in translated coordinates and picks the
     * first other, non-animating row that the released row overlaps and has moved past.
     */
    @Override
    public void adjustGraphContainerViewOrder(ContainerView releasedView) {
        int index = -1;
        int releasedViewIndex = mContainerViews.indexOf(releasedView);
        ViRect releasedViewFrame = releasedView.translateRect(releasedView.getBounds());
        for (int i = 0; i < mContainerViews.size(); i++) {
            ContainerView container = mContainerViews.get(i);
            ViRect containerFrame = container.translateRect(container.getBounds());
            if (!container.equals(releasedView) && !container.isAnimating()) {
                if (ViRect.intersects(containerFrame, releasedViewFrame)) {
                    double containerViewTop = containerFrame.point.y;
                    double containerViewBottom = ViRect.bottom(containerFrame);
                    // Moving down: a later row counts once the released row's bottom is lower than
                    // its bottom, e.g. a released frame spanning 30 to 49 against a later row
                    // spanning 19 to 38.
                    if (i > releasedViewIndex && (containerViewBottom < ViRect.bottom(releasedViewFrame))) {
                        index = i;
                        break;
                    }
                    // Moving up: an earlier row counts once its top lies below the released row's
                    // top.
                    if (i < releasedViewIndex && (containerViewTop > releasedViewFrame.point.y)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        // With no target the order stays as it was and the scene is only redrawn; the reorder
        // count is recorded either way.
        if (index > -1) {
            moveGraphContainerViewIndex((ProcessContainerView) releasedView, index, false);
        } else {
            mScene.redraw();
        }

        AnalyticsCollector.incrementCount("streamline", "timeline_process_reorder");
    }

    /**
     * Removes, then reinserts, so index is a position in the final list: moving A to 2 in [A, B,
     * C] gives [B, C, A]. forceAnimate restacks even when the index is unchanged.
     */
    public void moveGraphContainerViewIndex(ProcessContainerView processView, int index, boolean forceAnimate) {
        int oldIndex = mContainerViews.indexOf(processView);
        if (oldIndex != index || forceAnimate) {
            mContainerViews.remove(processView);
            mContainerViews.add(index, processView);
            // Passing the moved row's index as selectedIndex keeps its own frame from being reset
            // while the rest are repositioned.
            setContainerPositions(index, true);
        }
    }

    @Override
    public void setContainerPositions(int selectedIndex, boolean animated) {
        double yPos = 0.0;
        double width = mScene.getBottomView().getFrame().size.width;
        boolean animating = false;
        for (int i = 0; i < mContainerViews.size(); i++) {
            ProcessContainerView process = mContainerViews.get(i);
            if (!process.isFiltered()) {
                ViRect newFrame = new ViRect(0.0, yPos, width, process.getFrame().size.height);
                if (i != selectedIndex && !newFrame.equals(process.getFrame())) {
                    if (!animated) {
                        process.setFrame(newFrame);
                    } else {
                        process.animator().setFrame(newFrame);
                        animating = true;
                    }
                }
                // With heights 19, 40 and 19 and the second row filtered, the first stays at 0 and
                // the third moves to 19.
                yPos += process.getFrame().size.height + 0;
            }
        }
        // One scene animation is started only when some row got an animated frame; the scene is
        // redrawn regardless.
        if (animating) {
            mScene.animate(250);
        }
        mScene.redraw();
    }

    /**
     * Hides process rows whose titles don't match; an empty or blank search unhides every row and
     * returns an empty array.
     */
    public int[] filterProcesses(String searchString) {
        searchString = searchString.trim();
        TIntHashSet visibleThreadIds = new TIntHashSet();
        // Show all processes and stop
        if (searchString.length() <= 0) {
            for (ProcessContainerView container : getContainers()) {
                container.setFiltered(false);
            }
        } else {
            // Make search case insensitive unless the pattern sets its own flags
            if (!searchString.startsWith("(?")) {
                // "gpu" becomes "(?i)gpu", so the title "[GPU Driver]", stripped to "GPU Driver",
                // matches.
                searchString = "(?i)" + searchString;
            }
            // If the pattern does not compile, the loop never runs, no row changes and the search
            // box text turns red.
            try {
                Pattern pattern = Pattern.compile(searchString);
                for (ProcessContainerView container : getContainers()) {
                    String packageTitle = container.getHandleView().getTitle();
                    // Strip the surrounding square brackets
                    if (packageTitle.substring(0, 1).equals("[")) {
                        packageTitle = packageTitle.substring(1);
                    }
                    if (packageTitle.endsWith("]")) {
                        packageTitle = packageTitle.substring(0, packageTitle.length() - 1);
                    }

                    // Idle rows stay visible whatever the search; only rows left visible add their
                    // process ID to the result.
                    if (!pattern.matcher(packageTitle).find() && !container.isIdle()) {
                        container.setFiltered(true);
                    } else {
                        container.setFiltered(false);
                        visibleThreadIds.add(container.getProcessId());
                    }
                }
                mScene.getProcessSearchBox().setTextColor(ViColor.blackColor());
            } catch (Exception e) {
                mScene.getProcessSearchBox().setTextColor(ViColor.redColor());
            }
        }
        // Restacks with animation and no excluded row.
        setContainerPositions(-1, true);
        // reset scroll to 0 when filtering
        mScene.getBottomView().setScrollValue(0.0);
        return visibleThreadIds.toArray();
    }

    /**
     * Matches thread names against the search and cloaks non-matching thread nodes in each row's
     * tree; unlike filterProcesses, an empty search is compiled as is and matches every name.
     */
    public int[] filterThreads(String searchString) {
        searchString = searchString.trim();
        mFilteredThreadIds.clear();
        TIntHashSet visibleThreadIds = new TIntHashSet();
        if (searchString.length() > 0 && !searchString.startsWith("(?")) {
            searchString = "(?i)" + searchString;
        }
        try {
            Pattern pattern = Pattern.compile(searchString);
            for (ProcessContainerView container : getContainers()) {
                // Loop over all threads once!
                ThreadHierarchy th = mScene.getTimelineModelController()
                                           .getProcessData().getThreadHierarchy(container.getProcessId());

                // Only direct children of each process hierarchy that are threads are tested;
                // other children are neither hidden nor returned.
                for (int index = 0, subThreadCount = th.getChildren().size(); index < subThreadCount; index++) {
                    ThreadHierarchy thread = (ThreadHierarchy) th.getChildren().get(index);
                    if (thread.isThread()) {
                        String threadName = thread.getName();
                        // Remove curly braces
                        if (threadName.substring(0, 1).equals("{")) {
                            threadName = threadName.substring(1);
                        }
                        if (threadName.endsWith("}")) {
                            threadName = threadName.substring(0, threadName.length() - 1);
                        }
                        // Add it to the appropriate list based on the search string
                        if (!pattern.matcher(threadName).find()) {
                            mFilteredThreadIds.add(thread.getID());
                        } else {
                            visibleThreadIds.add(thread.getID());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // uncloak all
        for (ProcessContainerView container : getContainers()) {
            if (container.getTreeView() != null) {
                container.getTreeView().resetCloakedNodes();
            }
        }

        // cloak the tree nodes of all filtered threads
        int[] idsToHide = mFilteredThreadIds.toArray();
        for (int i = 0; i < idsToHide.length; i++) {
            for (ProcessContainerView container : getContainers()) {
                if (container.getTreeView() != null) {
                    int[] idPath = container.getTreeView().indexPathForID(idsToHide[i]);
                    if (idPath != null) {
                        container.getTreeView().setNodeCloaking(idPath);
                    }
                }
            }
        }

        // uncloak threads that should be kept open
        for (ProcessContainerView container : getContainers()) {
            container.uncloakThreads();
        }

        for (int i = 0; i < idsToHide.length; i++) {
            for (ProcessContainerView container : getContainers()) {
                container.cloakThreads(idsToHide);
            }
        }

        return visibleThreadIds.toArray();
    }

    /**
     * Finds the first row with this process ID and, if its threads are hidden, expands its tree
     * from the root (empty path) and animates its disclosure control when it has one.
     */
    public void showThreads(int thisProcessID) {
        for (ProcessContainerView container : mContainerViews) {
            if (container.getProcessId() != thisProcessID) {
                continue;
            }
            if (!container.threadVisibility()) {
                int[] path = new int[0];
                container.showChildren(path);
                ProcessHandleView handleView = (ProcessHandleView)container.getHandleView();
                ProcessAnimatedDisclosureControl disclosureControl = handleView.getDisclosureControl();
                if (disclosureControl != null) {
                    disclosureControl.animate(true);
                }
            }
            break;
        }

    }

    /**
     * Marks the handle selected only when the selection manager already reports the row selected;
     * it never clears a selection.
     */
    public void selectProcess(int thisProcessID) {
        for (ProcessContainerView container : mContainerViews) {
            if (container.getProcessId() != thisProcessID) {
                continue;
            }
            boolean selected = getThreadSelectionManager().isProcessSelected(container);
            if (selected) {
                container.getHandleView().setSelected(true);
            }
            break;
        }
    }

    public void deselectAllProcesses() {
        for (ProcessContainerView container : mContainerViews) {
            container.getHandleView().setSelected(false);
        }
    }

    public void deselectAllThreads() {
    }

    public void adjustScrollToSelectedProcesses() {
    }
    public void update() {
        for (ProcessContainerView process : mContainerViews) {
            process.update();
        }
    }
    public void updateCSM() {
        for (ProcessContainerView process : mContainerViews) {
            process.updateCSM();
        }
    }
    public void setXRay(boolean flag) {

    }
    public ThreadSelectionManager getThreadSelectionManager() {
        return mThreadSelectionManager;
    }

    public TIntHashSet getFilteredThreadIds() {
        return mFilteredThreadIds;
    }

    public void setThreadSelectionManager(ThreadSelectionManager threadSelectionManager) {
        mThreadSelectionManager = threadSelectionManager;
    }

    public void deselectAllThreadNodes(boolean selectBackup) {
        for (ProcessContainerView container : mContainerViews) {
            container.deselectAllThreadNodes(selectBackup);
        }
    }

    /**
     * Searches by load-time process index, not display position; returns null when no row has it.
     */
    public ProcessContainerView containerForProcessIndex(int processIndex) {
        for (ProcessContainerView container: mContainerViews) {
            if (container.getProcessIndex() == processIndex) {
                return container;
            }
        }
        return null;
    }

    public ArrayList<ProcessContainerView> getContainers() {
        return mContainerViews;
    }

    /**
     * Counts all direct children of each process's thread hierarchy, including ones that are not
     * threads; 0 when there are no rows.
     */
    public int getMaxNumberOfThreads() {
        int result = 0;
        for (ProcessContainerView container: getContainers()) {
            result = Math.max(result, mScene.getTimelineModelController().getProcessData()
                              .getThreadHierarchy(container.getProcessId()).getChildren().size());
        }
        return result;
    }

    /**
     * Takes the lowest bottom edge rather than summing heights, so filtered rows, whose frames
     * setContainerPositions leaves alone, still count; 0 when there are no rows.
     */
    public double calculcateProcessCollectionHeight() {
        double height = 0;
        for (ContainerView container : mContainerViews) {
            height = Math.max(height, ViRect.bottom(container.getFrame()));
        }
        return height;
    }
}
