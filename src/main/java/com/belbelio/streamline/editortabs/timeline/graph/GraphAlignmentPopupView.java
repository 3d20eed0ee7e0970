/*
 * Draws a popup with three 12-pixel sprite buttons that shift, reset or shift back the chart
 * alignment offset of the timeline's graph containers. The mouse handlers track which button is
 * pressed (mMouseDownId) and which is hovered (mMouseHoverId), and draw picks each button's sprite
 * from those two ids. The offsets change only in mouseClick. The constructor also registers the
 * view for the scene's mouse-down events, so modified sees presses anywhere and hides the popup
 * when a press lands outside it.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.genericviews.PopupView;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class GraphAlignmentPopupView extends PopupView implements ViModifyListener {
  
  private static final int SPRITE_WIDTH = 12;
  private static final int SPRITE_HEIGHT = 12;
  
  /**
   * Hit areas in local coordinates on the row y=20, with left at x=20, center at 42 and right at
   * 64; at width 12 each pair has a 10-pixel gap (20+12=32 to 42, 42+12=54 to 64).
   */
  private ViRect leftRect = new ViRect(20, 20, SPRITE_WIDTH, SPRITE_HEIGHT);
  private ViRect rightRect = new ViRect(64, 20, SPRITE_WIDTH, SPRITE_HEIGHT);
  private ViRect centerRect = new ViRect(42, 20, SPRITE_WIDTH, SPRITE_HEIGHT);
  
  private ViSpriteAtlas mSprites;

  private TimelineScene mScene;
  
  /**
   * 0 means no button, and 1, 2 and 3 mean the left, center and right rects. Handlers compare each
   * id with its old value, so the view repaints only when the id changes.
   */
  private int mMouseDownId = 0;
  private int mMouseHoverId = 0;

  public GraphAlignmentPopupView(ViView parentView, ViRect frame) {
    super(parentView, frame);
    mScene = (TimelineScene) getScene();
    // This registration sends scene-wide mouse-down events to modified below, which is how presses
    // outside the popup are seen.
    mScene.registerMouseDownListener(this);
    
    mSprites = new ViSpriteAtlas(StreamlinePlugin.getImage("TimelineOffsetAdjustmentSprites.png"), //$NON-NLS-1$
        SPRITE_WIDTH, SPRITE_HEIGHT, 0);
  }
  
  @Override
  public void draw(GC gc, ViRect inRect) {
    super.draw(gc, inRect);
    
    // Pressed wins over hovered. Left uses sprite column 2 when pressed, 1 when hovered and 0
    // otherwise; center uses 8, 7 and 6, and right uses 3, 4 and 5 in the same order.
    if(mMouseDownId == 1) {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(2, 0), leftRect);
    } else if(mMouseHoverId == 1) {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(1, 0), leftRect);
    } else {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(0, 0), leftRect);
    }
    
    if(mMouseDownId == 2) {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(8, 0), centerRect);
    } else if(mMouseHoverId == 2) {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(7, 0), centerRect);
    } else {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(6, 0), centerRect);
    }
    
    if(mMouseDownId == 3) {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(3, 0), rightRect);
    } else if(mMouseHoverId == 3) {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(4, 0), rightRect);
    } else {
      drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(5, 0), rightRect);
    }
  }
  
  @Override
  public void mouseDown(ViMouseEvent event) {
    // A press outside all three rects resets the id to 0.
    int preiousMouseDownId = mMouseDownId;
    if(ViRect.isPointInRect(event.localPoint(), leftRect)) {
      mMouseDownId = 1;
    } else if(ViRect.isPointInRect(event.localPoint(), centerRect)) {
      mMouseDownId = 2;
    } else if(ViRect.isPointInRect(event.localPoint(), rightRect)) {
      mMouseDownId = 3;
    } else {
      mMouseDownId = 0;
    }
    
    if(preiousMouseDownId != mMouseDownId) {
      setNeedsRedraw(true);
      mScene.redraw();
    }
  }
  
  @Override
  public void mouseUp(ViMouseEvent event) {
    // Releasing only clears the pressed look; the offset change is done separately in mouseClick.
    if(mMouseDownId != 0) {
      mMouseDownId = 0;
      setNeedsRedraw(true);
      mScene.redraw();
    }
  }
  
  @Override
  public void mouseMove(ViMouseEvent event) {
    int previousHoverId = mMouseHoverId;
    if(ViRect.isPointInRect(event.localPoint(), leftRect)) {
      mMouseHoverId = 1;
      
      // The tooltip embeds the current zoom scale as formatted by Common.formatResolution, so its
      // text changes as the user zooms.
      mScene.setToolTip(String.format(GraphAlignmentPopupView_LS.OFFSET_LEFT_TOOLTIP,
          Common.formatResolution(mScene.getZoomController().getScale(), false)));
      setMouseCursor(SWT.CURSOR_HAND);
    } else if(ViRect.isPointInRect(event.localPoint(), centerRect)) {
      mMouseHoverId = 2;

      mScene.setToolTip(GraphAlignmentPopupView_LS.OFFSET_RESET_TOOLTIP);
      setMouseCursor(SWT.CURSOR_HAND);
    } else if(ViRect.isPointInRect(event.localPoint(), rightRect)) {
      mMouseHoverId = 3;

      mScene.setToolTip(String.format(GraphAlignmentPopupView_LS.OFFSET_RIGHT_TOOLTIP,
          Common.formatResolution(mScene.getZoomController().getScale(), false)));
      setMouseCursor(SWT.CURSOR_HAND);
    } else {
      // Off the buttons, the tooltip is cleared and the arrow cursor is set on every move, even
      // when nothing changed.
      mMouseHoverId = 0;
      
      mScene.setToolTip(""); //$NON-NLS-1$
      setMouseCursor(SWT.CURSOR_ARROW);
    }
    
    if(previousHoverId != mMouseHoverId) {
      setNeedsRedraw(true);
      mScene.redraw();
    }
  }
  
  @Override
  public void mouseLeave(ViMouseEvent event) {
    // Clears the hover state and tooltip, repainting only if a button was hovered.
    int previousHoverId = mMouseHoverId;
    mMouseHoverId = 0;
    mScene.setToolTip(""); //$NON-NLS-1$
    if(previousHoverId != 0) {
      setNeedsRedraw(true);
      mScene.redraw();
    }
  }
  
  @Override
  public void mouseClick(ViMouseEvent event) {
    
    // Only containers of type 1 are touched, and the cast assumes type 1 is always a
    // GraphContainerView. Containers without chart data, or whose chart has no alignment, are
    // skipped. Left adds one getScaleFactor() step, so the step size follows the zoom level.
    if(ViRect.isPointInRect(event.localPoint(), leftRect)) {
      for(ContainerView container : mScene.getContainerCollectionController().getContainerViews()) {
        if(container.getType() == 1) {
          GraphContainerView graphContainer = (GraphContainerView) container;
          if(graphContainer.getModel().getChartData() != null && 
              graphContainer.getModel().getChartData().getChart().getAlignment() != null) {
            graphContainer.setAlignmentOffset(graphContainer.getAlignmentOffset() + 1 * mScene.getZoomController().getScaleFactor());
            graphContainer.update(false);
          }
        }
      }
      // Analytics count once per click, not once per container, and all three buttons use the same
      // key.
      AnalyticsCollector.incrementCount("streamline", "timeline_adjust_power_chart_alignment"); //$NON-NLS-1$ //$NON-NLS-2$
    } else if(ViRect.isPointInRect(event.localPoint(), centerRect)) {
      for(ContainerView container : mScene.getContainerCollectionController().getContainerViews()) {
        if(container.getType() == 1) {
          GraphContainerView graphContainer = (GraphContainerView) container;
          if(graphContainer.getModel().getChartData() != null && 
              graphContainer.getModel().getChartData().getChart().getAlignment() != null) {
            // The center button sets each matching chart's offset straight to 0 instead of
            // stepping it.
            graphContainer.setAlignmentOffset(0);
            graphContainer.update(false);
          }
        }
      }
      AnalyticsCollector.incrementCount("streamline", "timeline_adjust_power_chart_alignment"); //$NON-NLS-1$ //$NON-NLS-2$
    } else if(ViRect.isPointInRect(event.localPoint(), rightRect)) {      
      for(ContainerView container : mScene.getContainerCollectionController().getContainerViews()) {
        if(container.getType() == 1) {
          GraphContainerView graphContainer = (GraphContainerView) container;
          if(graphContainer.getModel().getChartData() != null && 
              graphContainer.getModel().getChartData().getChart().getAlignment() != null) {
           // Right subtracts the same step. For example, with a scale factor of 5 and an offset of
           // 10, a right click gives 5 and a left click gives 15.
           graphContainer.setAlignmentOffset(graphContainer.getAlignmentOffset() - 1 * mScene.getZoomController().getScaleFactor());
           graphContainer.update(false);
          }
        }
      }
      AnalyticsCollector.incrementCount("streamline", "timeline_adjust_power_chart_alignment"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    // The scene is redrawn after every click, even one that hits no button.
    mScene.redraw();
  }

  @Override
  public void modified(ViEvent event) {
    // Events with no event object, or whose descriptor is not "mouse_down", are ignored.
    if (event.eventObject == null || event.eventObject.getDescriptor() != "mouse_down") { //$NON-NLS-1$
      return;
    }
    
    
    List<ViView> subviews = getAllSubviews();

    // hide the popup when the mouse goes down outside of it and its toggle button
    boolean result = false;
    // A press on the scene's offset popup button counts as inside, so this handler never hides the
    // popup for it.
    if (event.view == mScene.getOffsetPopupButton()) { 
      result = true;
    }
    if (!result) {
      // Otherwise a press is inside only when its view is one of the popup's subviews; the loop
      // stops at the first match.
      for (ViView view : subviews) {
        if (event.view == view) {
          result = true;
          break;
        }
      }
    }
    
    // Hiding means setting the background opacity to 0, and the check skips this when the popup is
    // already hidden.
    if (!result && getBackgroundOpacity() > 0){
      setBackgroundOpacity(0);
    }
  }

  @Override
  public void setFrame(ViRect frame) {
    super.setFrame(frame);
  }

}
