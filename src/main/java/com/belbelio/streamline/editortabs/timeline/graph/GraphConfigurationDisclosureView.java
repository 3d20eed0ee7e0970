/*
 * Shows a 12-pixel configuration icon for one graph container. Hovering sets a hand cursor and a
 * tooltip, leaving clears the tooltip, and a click calls the container's toggleConfigUI with true.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class GraphConfigurationDisclosureView extends ViView {
  private GraphContainerView mContainerView;
  
  private static final int SPRITE_WIDTH = 12;
  private static final int SPRITE_HEIGHT = 12;

  /**
   * Both rects are at the origin, so draw copies the icon's top-left 12x12 area to the view's
   * top-left corner.
   */
  private static final ViRect INPUT_RECT =
      new ViRect(0.0d, 0.0d, SPRITE_WIDTH, SPRITE_HEIGHT);
  
  private static final ViRect OUTPUT_RECT =
      new ViRect(0.0d, 0.0d, SPRITE_WIDTH, SPRITE_HEIGHT);

  private Image mIcon;
  
  public GraphConfigurationDisclosureView(ViView parentView, ViRect frame, GraphContainerView containerView) {
    super(parentView);
    mContainerView = containerView;
    mIcon = StreamlinePlugin.getImage("TimelineChartConfigTimelineIcon.png"); //$NON-NLS-1$
    
    init(frame);
    registerForMouseEvents();
  }

  @Override
  public void draw(GC gc, ViRect inRect) {
    drawImage(gc, mIcon, INPUT_RECT, OUTPUT_RECT);
  }
  
  @Override
  public void setFrame(ViRect frame)
  {
    super.setFrame(frame);
    // Bounds are rebuilt by cloning every new frame, so they stay in step with the frame.
    setBounds(frame.clone(true, true, false, false));
  }
  
  @Override
  public void mouseMove(ViMouseEvent event) {
    // The cursor and tooltip are set again on every move, not only when the pointer enters.
    setMouseCursor(SWT.CURSOR_HAND);
    getScene().setToolTip(GraphConfigurationDisclosureView_LS.TOOLTIP);
  }

  @Override
  public void mouseLeave(ViMouseEvent event) {
    getScene().setToolTip(""); //$NON-NLS-1$
  }

  @Override
  public void mouseClick(ViMouseEvent event) {
    mContainerView.toggleConfigUI(true);
  }
}
