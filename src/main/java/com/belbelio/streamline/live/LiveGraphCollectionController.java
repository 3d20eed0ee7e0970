/*
 * Keeps the ordered list of live graph containers in the scroll view and stacks them top to
 * bottom, each starting where the previous one ends. loadGraphViews creates them, and updateFrames
 * and updateScrollPosition pass layout changes on once the scene is ready. Drag reordering runs
 * through adjustGraphContainerViewOrder and moveGraphContainerViewIndex into
 * setContainerPositions, which animates frames. Removal takes two animations: removeChart slides a
 * container off to the left, then animationCycleComplete first collapses it upward and on the next
 * call detaches, disposes and restacks.
 */
package com.belbelio.streamline.live;

import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView;
import com.belbelio.streamline.vision.ViRect;

import java.util.ArrayList;

public class LiveGraphCollectionController
{

  private LiveScene mScene;

  private LiveScrollView mScrollView;

  private ArrayList<LiveGraphContainerView> mContainerViews = new ArrayList<>();

  public static final double GRAPH_VIEW_GAP = 1;

  public double mSlotWidth = 5;

  private boolean mAddingNewGraph = false;

  /**
   * Non-null while a removal is in progress across animation callbacks.
   */
  private ContainerView mRemovingGraph = null;

  public LiveGraphCollectionController(LiveScene scene, LiveScrollView scrollView)
  {
    mScene = scene;
    mScrollView = scrollView;
  }

  /////////////////////////////////////////////////////////
  //
  // Graph views
  //
  //////////////////////////////////////////////////////////

  public double loadGraphViews(int numGraphs)
  {
    LiveGraphContainerView container;
    double y = 0;

    for (int i = 0; i < numGraphs; i++)
    {
      container = new LiveGraphContainerView(mScene, mScrollView, this, i, mScene.getLiveData().getTitle(i));
      // Each container starts 59 high, so three graphs return a total height of 177.
      container.setFrame(new ViRect(0, y, mScrollView.getBounds().size.width, 59));
      mContainerViews.add(container);

      y += container.getFrame().size.height;
    }

    return y;
  }

  public int containerCount()
  {
    return mContainerViews.size();
  }

  public double calculateGraphViewCollectionHeight()
  {
    double collectionHeight = 0;

    // Returns 0 until the scene is ready; otherwise it is the bottom of the lowest container.
    if (mScene.isReady())
    {
      for (LiveGraphContainerView containerView : mContainerViews)
      {
        collectionHeight = Math.max(collectionHeight, ViRect.bottom(containerView.getFrame()));
      }
    }

    return collectionHeight;
  }

  public void updateFrames()
  {
    if (mScene.isReady())
    {
      double width = mScene.frame().size.width;
      ViRect frame;

      for (LiveGraphContainerView view : mContainerViews)
      {
        // The width is changed on a copy and applied only when it differs, but vertices are
        // refreshed for every view.
        frame = view.getFrame().clone();

        if (frame.size.width != width)
        {
          frame.size.width = width;
          view.setFrame(frame);
        }

        view.updateVertices();
      }
    }
  }

  public void updateScrollPosition()
  {
    if (mScene.isReady())
    {
      for (LiveGraphContainerView view : mContainerViews)
      {
        view.updateScrollPosition();
      }
    }
  }

  public void removeChart(GraphContainerView container)
  {
    mRemovingGraph = container;

    ViRect frame = container.getFrame().clone();
    // A negative x equal to the scene width moves the container fully past the left edge.
    frame.point.x = -mScene.frame().size.width;

    container.animator().setFrame(frame);

    mScene.animate(250);
  }

  public void animationCycleComplete()
  {
    if (mAddingNewGraph)
    {
      setContainerPositions(-1, true);

      mAddingNewGraph = false;
    }

    if (mRemovingGraph != null)
    {
      // Header has collapsed - remove the container
      if (mRemovingGraph.isOkayToRemove())
      {
        mContainerViews.remove(mRemovingGraph);

        mScrollView.removeSubview(mRemovingGraph);
        mRemovingGraph.dispose();

        mRemovingGraph = null;

        // -1 excludes no container, so all the rest are restacked to close the gap.
        setContainerPositions(-1, true);
      }
      else
      // Now the chart has scrolled off-screen, collapse the header
      {
        ViRect frame = mRemovingGraph.getFrame().clone();
        // Moves the container up by its own height.
        frame.point.y -= frame.size.height;

        mRemovingGraph.setFrame(frame);
        // Makes the next animation callback take the removal branch.
        mRemovingGraph.setOkayToRemove(true);

        mScene.animate(250);
      }
    }

    // Scroll updates resume only when no container is being dragged.
    boolean allowUpdate = true;

    for (LiveGraphContainerView container : mContainerViews)
    {
      if (container.isBeingDragged())
      {
        allowUpdate = false;

        break;
      }
    }

    if (allowUpdate)
    {
      mScrollView.setUpdateWithSubviewChanges(true);
    }
  }

  public void adjustGraphContainerViewOrder(LiveGraphContainerView anchorView)
  {
    int index;
    int newIndex = -1;
    int anchorIndex = mContainerViews.indexOf(anchorView);

    // Get bounding frame of anchor view
    ViRect anchorFrame = anchorView.translateRect(anchorView.getBounds());

    for (index = 0; index < mContainerViews.size(); index++)
    {
      LiveGraphContainerView view = mContainerViews.get(index);

      ViRect viewFrame = view.translateRect(view.getBounds());

      // Candidates must be another view, not animating, that overlaps the anchor.
      if (!view.equals(anchorView) && !view.isAnimating() && ViRect.intersects(viewFrame, anchorFrame))
      {
        double viewTop = viewFrame.point.y;
        double viewBottom = ViRect.bottom(viewFrame);

        // Dragging down past a later view whose bottom is above the anchor's bottom, or up past an
        // earlier view whose top is below the anchor's top, takes that view's index.
        if (index > anchorIndex && viewBottom < ViRect.bottom(anchorFrame))
        {
          newIndex = index;

          break;
        }
        else if (index < anchorIndex && viewTop > anchorFrame.point.y)
        {
          newIndex = index;

          break;
        }
      }
    }

    if (newIndex > -1)
    {
      moveGraphContainerViewIndex(anchorView, newIndex, false);
    }
    else
    {
      // No position change, so only a redraw is needed.
      mScene.redraw();
    }
  }

  public void moveGraphContainerViewIndex(LiveGraphContainerView view, int index, boolean force)
  {
    // force re-inserts and restacks even when the index is unchanged.
    if ((mContainerViews.indexOf(view) != index) || force)
    {
      // Put the container in its new place
      mContainerViews.remove(view);
      mContainerViews.add(index, view);

      // The moved view is excluded so the dragged container keeps its place while the others
      // animate.
      setContainerPositions(index, true);
    }
  }

  public void setContainerPositions(int indexToExclude, boolean animated)
  {
    boolean update = false;
    double y = 0;
    double width = mScrollView.getFrame().size.width;

    for (int index = 0; index < mContainerViews.size(); index++)
    {
      LiveGraphContainerView container = mContainerViews.get(index);
      ViRect frame = new ViRect(0, y, width, container.getFrame().size.height);

      // Views already at their target frame are left alone and do not trigger animation.
      if ((index != indexToExclude) && !frame.equals(container.getFrame()))
      {
        if (!animated)
        {
          container.setFrame(frame);
        }
        else
        {
          container.animator().setFrame(frame);

          update = true;
        }
      }

      y += container.getFrame().size.height;
    }

    if (update)
    {
      // The animation is started only when at least one animated frame changed.
      mScene.animate(250);
    }
  }

  public ArrayList<LiveGraphContainerView> getContainerViews()
  {
    // Returns the controller's own list, so changes to it change the stacking order.
    return mContainerViews;
  }

  public void redrawAllContainers()
  {
    for (LiveGraphContainerView containerView : mContainerViews)
    {
      containerView.setNeedsRedraw(true);
    }
  }
}
