package com.belbelio.streamline.editortabs.timeline.genericcontrollers;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.genericviews.ScrollView2;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView_LS;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippet;
import com.belbelio.streamline.editortabs.timeline.visualannotation.VisualAnnotationContainer;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.model.chart.Chart;
import com.belbelio.streamline.model.chart.ChartData;
import com.belbelio.streamline.model.chart.Charts;
import com.belbelio.streamline.model.chart.CounterChart;
import com.belbelio.streamline.model.chart.CounterChartSource;
import com.belbelio.streamline.model.chart.ThreadChart;
import com.belbelio.streamline.model.timeline.ChartConfig;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.vision.ViRect;

import gnu.trove.TIntHashSet;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.ui.IEditorInput;

/**
 * This class controls all the non-process ContainerViews in the TimelineScene.
 */
public class ContainerCollectionController implements CollectionControllerInterface
{
	/**
	 * Several methods read this without a null check, so it must be set before any other member
	 * runs.
	 */
	private TimelineScene mScene;
	private boolean mFlipCSM = false;
	private boolean mAddingNewGraph = false;
	private ContainerView mRemovingGraph = null;
	
	/**
	 * After updateSelectedIds this is the caller's own set, so later add and remove calls change
	 * that set too.
	 */
	private TIntHashSet mSelectedIDs = new TIntHashSet(); 	// the Thread ids that are selected

    // Should never be null.
	private ArrayList<ContainerView> mContainerViews = new ArrayList<>();
	
	/**
	 * Starts at 0, so the first update() at any other scale reloads the chart data of every graph.
	 */
	private int mLastScale;

	
	/**
	 * Constructor that loads the views.
	 * @param pScene A TimelineScene reference.
	 */
	public ContainerCollectionController(TimelineScene pScene)
	{
		mLastScale = 0;
		mScene = pScene;
		
		// Annotation rows are stacked directly below the graphs, starting at their total height.
		loadVisualAnnotationViews(loadGraphViews());
	}
	
	
	/**
	 * Loads all the graph views.
	 * @return the total height of the loaded graph views.
	 */
	public double loadGraphViews()
	{
		double lHeight = 0;
		
		// load graph ContainerViews
		for (int i = 0; i < mScene.getTimelineModelController().getTimelineData().length; ++i)
		{
			boolean addGraph = true;
			// A chart that is not soloable is cast to CounterChart, and any other chart type here
			// throws ClassCastException.
			if (!mScene.getTimelineModelController().getTimelineData()[i].getChart().isSoloable())
			{
				CounterChart chart = (CounterChart) mScene.getTimelineModelController()
						.getTimelineData()[i].getChart();
				
				addGraph = isChartCompatible(chart);
			}
			
			if (addGraph)
			{
				ContainerView lContainerView = new GraphContainerView(mScene, mScene.getMidView(),
						mScene.getTimelineModelController().getTimelineData()[i], this);

				// Each graph starts 60 tall, stacked in load order; for example, the third graph
				// added gets y = 120.
				lContainerView.setFrame(new ViRect(0, lHeight, mScene.getMidView().getBounds().size.width, 60.0));

				mContainerViews.add(lContainerView);
				lHeight += lContainerView.getFrame().size.height;
			}
		}
		
		return lHeight;
	}
	
	
	/**
	 * Determines whether or not to add a chart to the timeline if it is
	 * dependent on counters found in another capture.
	 */
	private boolean isChartCompatible(Chart pChart)
	{
		boolean lResult = false;
		String lDetailMsg = null;
		String lWarningTooltip = null;

		// Sources are walked last to first, so tooltip messages are joined in reverse source
		// order, separated by a blank line.
		for (int i = pChart.getSources().size() - 1; i >= 0; --i)
		{
			CounterChartSource source = (CounterChartSource) pChart.getSources().get(i);
			// A source without an expression neither passes nor fails. A chart with no expressions
			// at all returns false without a warning and is left off the timeline.
			if (null != source.getExpression())
			{
				String msg = mScene.getTimelineModelController().getAnalysis()
						.getCharts().isExpressionValid(source.getExpression());
				if (null == msg)
				{
					// One valid expression is enough to keep the chart, even if other sources
					// failed.
					lResult = true;
				}
				else
				{
					if (null == lDetailMsg)
					{
						lDetailMsg = GraphContainerView_LS.WARNING_MESSAGE;
					}

					if (null == lWarningTooltip)
					{
						lWarningTooltip = msg;
					}
					else
					{
						lWarningTooltip += "\n\n" + msg;
					}
				}
			}
		}

		// Only show a warning if no source expression is valid.
		if (!lResult && null != lWarningTooltip && null != lDetailMsg)
		{
			WarningItem lWarningItem = new WarningItem(Warnings.WarningType.INCOMPATIBLE_SNIPPET,
					Warnings.WarningSeverity.LOW, pChart.getTitle(), lWarningTooltip);
			mScene.getTimelineModelController().getAnalysis().getWarnings().addWarningItem(lWarningItem);
			mScene.updateWarningsUI();
		}
		
		return lResult;
	}
	
	
	/**
	 * Loads all the visual annotation views.
	 */
	public void loadVisualAnnotationViews(double pHeight)
	{
		// Keep track of how many visual annotations a user has.
		if (mScene.getTimelineModelController().getVisualAnnotationData().length > 0)
		{
			// Recorded only when at least one annotation exists.
			AnalyticsCollector.setCount("streamline", "timeline_visual_annotation_has_visual_annotations",
					mScene.getTimelineModelController().getVisualAnnotationData().length);
		}
		
		for (int i = 0; i < mScene.getTimelineModelController().getVisualAnnotationData().length; i++)
		{
			// Annotation rows are 86 tall. With graphs totalling 120, the first annotation goes at
			// y = 120 and the next at y = 206.
			ViRect lContainerViewFrame =  new ViRect(0, pHeight, mScene.getMidView().getBounds().size.width,
					86.0);
			
			VisualAnnotationData lData = mScene.getTimelineModelController().getVisualAnnotationData()[i];
			VisualAnnotationContainer lContainerView = new VisualAnnotationContainer(mScene.getMidView(), mScene,
					lContainerViewFrame, lData, lData.getTitle(), this);
			
			mContainerViews.add(lContainerView);
			pHeight += lContainerViewFrame.size.height;
		}
	}
	
	
	/**
	 * Adds the specified view to the container and sets its frame.
	 * @param pView GraphContainerView to add.
	 */
	public void addGraphContainerView(GraphContainerView pView)
	{
		// Adding a view that is already listed does nothing.
		if (!mContainerViews.contains(pView))
		{
			// Measured before the add, so the new view goes under the lowest existing bottom edge.
			double lHeight = calculateGraphViewCollectionHeight();
			mScene.getMidView().addSubview(pView);
			pView.setFrame(
					new ViRect(0, lHeight, mScene.getMidView().getBounds().size.width, 60.0));
			mContainerViews.add(pView);
			pView.registerForMouseEvents();
		}
	}
	
	
	/**
	 * Removes the specified view from the container.
	 * @param pView ContainerView to remove.
	 */
	public void removeContainerView(ContainerView pView)
	{
		// The remaining views keep their frames, so any gap stays until setContainerPositions
		// runs.
		mContainerViews.remove(pView);
		mScene.getMidView().removeSubview(pView);
	}
	
	
	/**
	 * @return the number of ContainerViews in the current scene.
	 */
	public int containerCount()
	{
		return mContainerViews.size();
	}
	
	
	/**
	 * Calculates the height of the ContainerView collection.
	 * @return double height
	 */
	public double calculateGraphViewCollectionHeight()
	{
		// Uses the lowest bottom edge rather than a sum of heights. An empty list gives 0.
		double lMaxValue = 0;

		for (ContainerView view : mContainerViews)
		{
			lMaxValue = Math.max(lMaxValue, ViRect.bottom(view.getFrame()));
		}

		return lMaxValue;
	}
	
	
	/**
	 * Updates the frames of all the ContainerView elements in the scene.
	 */
	public void updateFrames(boolean pRedraw)
	{
		double lWidth = mScene.getMidView().getFrame().size.width;

		for (ContainerView view : mContainerViews)
		{
			// Works on a clone so the view's frame changes only through setFrame, and only when
			// the width differs or a redraw is forced.
			ViRect lBounds = view.getFrame().clone();
			if (lBounds.size.width != lWidth || pRedraw)
			{
				lBounds.size.width = lWidth;
				view.setFrame(lBounds);
			}
		}
	}


	/**
	 * Updates the state of all the ContainerViews.  In the case of GraphContainers, this method
	 * updates their models (data contents).
	 */
	public void update()
	{
		for (ContainerView container : mContainerViews)
		{
			// Type 1 containers are treated as GraphContainerView. Type 2 only gets update(false),
			// and any other type is skipped.
			if (container.getType() == 1)
			{
				GraphContainerView lGraph = (GraphContainerView) container;
				
				// After a zoom change, each graph's chart data is fetched again for the new scale.
				// A graph with null chart data is not updated in that pass.
				if (mScene.getZoomController().getScale() != mLastScale)
				{
					ChartData lChartData = lGraph.getModel().getChartData();
					if (null != lChartData)
					{
						lGraph.getModel().setChartData(
								mScene.getTimelineModelController().getTimelineData(lChartData.getChart()));

						boolean lSnap = false;

						lGraph.update(lSnap);
					}
				}
				else
				{
					lGraph.update(false);
				}
			}
			else if (container.getType() == 2)
			{
				container.update(false);
			}
		}
	
		// Stored only after the loop, so every graph is compared against the same previous scale.
		mLastScale = mScene.getZoomController().getScale();
	}


	/**
	 * Removes a graph by sliding it off the screen to the left and deleting it after the animation
	 * completes.
	 * @param pView GraphContainerView to remove.
	 */
	public void removeChart(GraphContainerView pView)
	{
		// Only one removal can be pending. A second call before the animation ends replaces the
		// first view, which is then never removed here.
		mRemovingGraph = pView;
		
		// offset off the left side
		ViRect lFrame = pView.getFrame().clone();
		// A negative x equal to the visible width puts the view entirely past the left edge.
		lFrame.point.x = -mScene.getMidView().getBounds().size.width;
		pView.animator().setFrame(lFrame);
		
		// The actual removal happens in animationCycleComplete once this animation ends.
		mScene.animate(250);
	}
	
	
	/**
	 * Creates a new GraphContainerView and slides it onto the screen from the left.
	 */
	public void addBlankChart()
	{
		ScrollView2 lView = mScene.getMidView();
		mAddingNewGraph = true;
		
		// Null timeline data gives a graph with no chart.
		GraphContainerView lGraph = new GraphContainerView(mScene, lView, null, this);

		// off the left side
		mContainerViews.add(0, lGraph);
		lGraph.showConfigUI(false);
		ViRect lFrame = lGraph.getFrame().clone();
		lFrame.point.x = -lView.getBounds().size.width;
		lGraph.setFrame(lFrame);

		// Scroll to the top so the new graph at index 0 is in view.
		mScene.getMidView().setScrollValue(0);
		setContainerPositions(0, true);
		
		mScene.animate(200);
	}
	
	
	/**
	 * Slides a new graph onto the screen from the left using a snippet as its configuration data.
	 */
	public void addSnippetChart(GraphConfigSnippet pSnippet)
	{
		ScrollView2 lView = mScene.getMidView();
		mAddingNewGraph = true;

		Chart lChart = null;
		ChartConfig config = new ChartConfig();
		pSnippet.save(config);
		Charts charts = mScene.getTimelineModelController().getAnalysis().getCharts();
		IEditorInput input = mScene.getTimelineModelController().getAnalysis().getInput();
		
		if (!pSnippet.isThreadChart())
		{
			// Counter data is read from "timeline/counters" under the capture's location.
			lChart = new CounterChart(charts, config, new File(new File(EditorInputUtils.getURI(input)),
					"timeline/counters"));
		}
		else
		{
			try
			{
				lChart = new ThreadChart(mScene.getTimelineModelController().getAnalysis(), charts, pSnippet.getFile());
			}
			catch (Exception e)
			{
				// malformed snippet - eat exception
			}
		}

		if (null != lChart)
		{
			charts.addChart(lChart);
			// Must follow addChart so that getTimelineData(lChart) finds the new chart.
			mScene.getTimelineModelController().updateTimelineModel();
			
			ViRect lFrame;
			GraphContainerView lGraph = new GraphContainerView(mScene, lView,
					mScene.getTimelineModelController().getTimelineData(lChart), this);
			lGraph.update(false);

			// off the left side
			mContainerViews.add(0, lGraph);
			lFrame = lGraph.getFrame().clone();
			lFrame.point.x = -lView.getBounds().size.width;
			lGraph.setFrame(lFrame);

			mScene.getMidView().setScrollValue(0);
			setContainerPositions(0, true);
			
			// A new chart takes on the thread selection already in effect.
			if (mScene.getContainerCollectionController().getSelectedIDs().size() > 0)
			{
				lChart.setSelection(mScene.getContainerCollectionController().getSelectedIDs().toArray());
				lGraph.update(false);
				lGraph.updateCSMContents();
				lGraph.updateCSM();
			}
			
			mScene.getProcessCollectionController().getThreadSelectionManager().reselectThreads();
		}
	}
	
	
	/**
	 * This method is called by the timeline animator and handles manipulating the state of the
	 * ContainerViews post-animation. This method handles cleaning up adding or removing views.
	 */
	public void animationCycleComplete()
	{
		// The graph inserted by addBlankChart or addSnippetChart is moved from off-screen into its
		// slot.
		if (mAddingNewGraph)
		{
			// put it in the right slot
			setContainerPositions(-1, true);
			
			mAddingNewGraph = false;
			
			mScene.updateSnippetStatuses();
		}
		
		if (null != mRemovingGraph)
		{
			// Removal takes two animation cycles. The first completion moves the view up by its
			// own height and marks it removable, and the next completion removes and disposes it.
			if (mRemovingGraph.isOkayToRemove())
			{
				// remove the warning
				if (null != mRemovingGraph.getWarningItem())
				{
					mScene.getTimelineModelController().getAnalysis().getWarnings().removeWarningItem(mRemovingGraph.getWarningItem());
					mScene.updateWarningsUI();
				}
				
				mContainerViews.remove(mRemovingGraph);
				mScene.getMidView().removeSubview(mRemovingGraph);
				// Disposed only after it has left both the list and the mid view.
				mRemovingGraph.dispose();
				mRemovingGraph = null;
				
				mScene.getSnippetPopupView().refresh(false, false);
				
				// Closes the gap left by the removed view.
				setContainerPositions(-1, true);
			}
			else
			{
				// move down
				ViRect lFrame = mRemovingGraph.getFrame().clone();
				lFrame.point.y -= lFrame.size.height;
				mRemovingGraph.setFrame(lFrame);
				
				mRemovingGraph.setOkayToRemove(true);
				
				mScene.animate(250);
			}
		}
		
		// re-enable updates on subview changes unless a container is still being dragged
		boolean lAllowUpdate = true;
		for (ContainerView lGraph : mContainerViews)
		{
			if (lGraph.isBeingDragged())
			{
				lAllowUpdate = false;
				break;
			}
		}
		
		if (lAllowUpdate)
		{
			mScene.getMidView().setUpdateWithSubviewChanges(true);
		}
	}
	
	
	/**
	 * Tells all ContainerViews to update their cross-section marker views.
	 */
	public void updateCSM()
	{
		// tell each container to design their views
		double lCSMContentWidth = 0;
		
		for (ContainerView view : mContainerViews)
		{
			lCSMContentWidth = Math.max(lCSMContentWidth, view.updateCSMContents());
		}
		
		// 20 units of padding beside the widest CSM content.
		lCSMContentWidth += 20;
	
		int lFactor = mScene.getZoomController().getScaleFactor();		
		CSMSelection lSelection = mScene.getCrossSectionMarkerController().getSelection();
		// Pixel x of the selection end. For example, handle 10, end 400, factor 4 (giving 100),
		// start index 20 and slot width 5 give 10 + 80 × 5 = 410.
		double x = mScene.getHandleWidth() + ((lSelection.end() / lFactor) - mScene.getDataRange().getStartIndex())
				* mScene.getSlotWidth();
		
		// The CSM is drawn to the right only when the space right of x, less the scrollbar margin,
		// is wider than the content; otherwise it flips left.
		if (((ViRect.right(mScene.frame())) - x - mScene.getRightScrollBarMargin()) > lCSMContentWidth)
		{
			mFlipCSM = false;
		}
		else
		{
			mFlipCSM = true;
		}
		
		for (ContainerView view : mContainerViews)
		{
			view.updateCSM();
		}
	}
	
	
	/**
	 * Tells the caller whether or not to flip the CSM structure to the left side of the CSM lines.
	 * @return Boolean flipCSM
	 */
	public boolean flipCSM()
	{
		return mFlipCSM;
	}
	
	
	/**
	 * This method handles moving/sorting the ContainerViews after one  is dragged. If the 
	 * graph being dragged intersects an existing view frame, its order index is updated
	 * and the views are animated into their new correct relevant order. It is called
	 * when the user is drag-and-dropping a GraphContainerView to move its location in the 
	 * TimelineScene.
	 * @param pView GraphContainerView to check
	 */
	@Override
	public void adjustGraphContainerViewOrder(ContainerView pView)
	{
		int lIndex = -1;
		// This is -1 if the view is not in the list.
		int lGraphIndex = mContainerViews.indexOf(pView);
		ViRect lViewFrame = pView.translateRect(pView.getBounds());
		
		// see if the frame intersects another graph; if so, move the view to that index
		for (int i = 0; i < mContainerViews.size(); ++i)
		{
			ContainerView lSiblingView = mContainerViews.get(i);
			ViRect lSiblingViewFrame = lSiblingView.translateRect(lSiblingView.getBounds());
			
			// Siblings that are still animating are ignored, so a view mid-slide cannot set off
			// another swap.
			if (!lSiblingView.equals(pView) && !lSiblingView.isAnimating())
			{
				if (ViRect.intersects(lSiblingViewFrame, lViewFrame))
				{
					double lFrontOfSibling = lSiblingViewFrame.point.y;
					double lBackOfSibling = ViRect.bottom(lSiblingViewFrame);
					
					// Moving down requires the dragged view's bottom to pass the sibling's bottom,
					// and moving up requires its top to pass above the sibling's top. The first
					// match wins.
					if (i > lGraphIndex && lBackOfSibling < ViRect.bottom(lViewFrame))
					{
						lIndex = i;
						break;
					}
					else if (i < lGraphIndex && lFrontOfSibling > lViewFrame.point.y)
					{
						lIndex = i;
						break;
					}
				}
			}
		}

		if (lIndex > -1)
		{
			moveGraphContainerViewIndex(pView, lIndex, false);
		}
		else
		{
			mScene.redraw();
		}
		
		// Counted on every drop, including when the order does not change.
		AnalyticsCollector.incrementCount("streamline", "timeline_chart_reorder");
	}
	
	
	/**
	 * Moves the index of the specified ContainerView to the specified index.
	 * @param pContainerView ContainerView to move.
	 * @param pIndex New GraphContainerView index.
	 * @param pForce Boolean set to move regardless of current location.
	 */
	public void moveGraphContainerViewIndex(ContainerView pContainerView, int pIndex, boolean pForce)
	{
		if (mContainerViews.indexOf(pContainerView) != pIndex || pForce)
		{
			// pIndex applies to the list after removal, so it must be between 0 and the new size.
			// A view that is not listed is simply inserted.
			mContainerViews.remove(pContainerView);
			mContainerViews.add(pIndex, pContainerView);

			// The moved view is left where it is, so it stays under the pointer.
			setContainerPositions(pIndex, true);
		}
	}
	
	
	/**
	 * Sets the y position of all the ContainerViews based on their order in the 
	 * mContainerViews list and animates them if necessary.
	 * @param pExclude Render Y position to ignore - used when reordering. A value of -1 is all.
	 * @param pAnimation Whether or not to animate (on mouse up only, off during drag).
	 */
	@Override
	public void setContainerPositions(int pExclude, boolean pAnimation)
	{
		double lHeight = 0;
		double lWidth = mScene.getMidView().getFrame().size.width;
		
		boolean lChanged = false;
		for (int i = 0; i < mContainerViews.size(); ++i)
		{
			ContainerView lContainer = mContainerViews.get(i);
			
			// Each y is the sum of the heights above it, and each view keeps its own height. For
			// example, heights 60, 86 and 60 give y = 0, 60 and 146.
			ViRect lCorrectFrame = new ViRect(0, lHeight, lWidth, lContainer.getFrame().size.height);
			
			if (i != pExclude && !lCorrectFrame.equals(lContainer.getFrame()))
			{
				if (!pAnimation)
				{
					lContainer.setFrame(lCorrectFrame);
				}
				else
				{
					lContainer.animator().setFrame(lCorrectFrame);
					lChanged = true;
				}
			}

			// An excluded view still takes up its height in the layout.
			lHeight += lContainer.getFrame().size.height;
		}
		
		if (lChanged)
		{
			mScene.animate(250);
		}
	}
	
	
	/**
	 * Filters the contents of the ContainerViews in the scene by the contents of the 
	 * specified array.
	 * @param pFiltered array of specified thread ids.
	 */
	public void filterProcesses(int[] pFiltered)
	{
		for (ContainerView container : mContainerViews)
		{
			if (container.getType() == 1)
			{
				GraphContainerView graph = (GraphContainerView) container;
				ChartData lChartData = graph.getModel().getChartData();
				
				if (null != lChartData)
				{
					boolean lSnap = true;
					Chart chart = lChartData.getChart();

					// A null or empty array clears the filter.
					if (null != pFiltered && pFiltered.length > 0)
					{
						chart.setFiltered(pFiltered);
					}
					else
					{
						chart.clearFiltered();
					}

					graph.update(lSnap);
				}
			}
		}
		
		mScene.animate(150);
	}
	
	
	/**
	 * Selects the items specified in the array.
	 * @param pSelected array of specified thread ids.
	 */
	public void selectThread(int[] pSelected)
	{
		for (ContainerView container : mContainerViews)
		{
			if (container.getType() == 1)
			{
				GraphContainerView graph = (GraphContainerView) container;
				ChartData lChartData = graph.getModel().getChartData();
				
				if (null != lChartData)
				{
					Chart chart = lChartData.getChart();

					// Only null clears the selection; an empty array is passed on as a selection.
					if (null != pSelected)
					{
						chart.setSelection(pSelected);
						if (chart.isFilterable())
						{
							graph.setFilterHighlight(true);
						}
					}
					else
					{
						chart.clearSelection();
						graph.setFilterHighlight(false);
					}

					graph.update(true);
					graph.updateCSMContents();
					graph.updateCSM();
				}
			}
		}

		mScene.animate(150);
	}
	
	
	/**
	 * Adds the contents of the specified set to the selected Thread ids.
	 * @param pSelected TIntHashSet ids
	 */
	public void addSelectedIds(TIntHashSet pSelected)
	{
		mSelectedIDs.addAll(pSelected.toArray());
		selectThread(mSelectedIDs.toArray());
	}
	
	
	/**
	 * Sets the specified set to the new container for selected ids.
	 * @param pSelected TIntHashSet ids
	 */
	public void updateSelectedIds(TIntHashSet pSelected)
	{
		// The caller's set is kept by reference, not copied.
		mSelectedIDs = pSelected;
		selectThread(pSelected.toArray());
	}
	
	
	/**
	 * Removes the contents of the specified set from the set of selected ids.
	 * @param pSelected TIntHashSet ids
	 */
	public void removeSelectedIds(TIntHashSet pSelected)
	{
		mSelectedIDs.removeAll(pSelected.toArray());
		selectThread(mSelectedIDs.toArray());
	}
	
	
	/**
	 * Deselects all the threads.
	 */
	public void deselectAllThreads()
	{
		mSelectedIDs.clear();
		selectThread(null);
	}
	
	
	/**
	 * @return TIntHashSet list of selected thread ids.
	 */
	public TIntHashSet getSelectedIDs()
	{
		// Returns the live set, so callers' changes affect the selection.
		return mSelectedIDs;
	}
	
	
	/**
	 * @return ArrayList of ContainerViews.
	 */
	public ArrayList<ContainerView> getContainerViews()
	{
		// Returns the live list that positioning and removal work on.
		return mContainerViews;
	}


	/**
	 * Redraws all the ContainerViews.
	 */
	public void redrawAllContainers()
	{
		for (ContainerView lContainerView : mContainerViews)
		{
			lContainerView.update(false);
			lContainerView.setNeedsRedraw(true);
		}
	}
}
