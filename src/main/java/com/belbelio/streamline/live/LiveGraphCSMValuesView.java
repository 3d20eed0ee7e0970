/*
 * Draws a small rounded panel next to a selection in the owning graph view, listing for each
 * series a coloured dot and that series' formatted value at the selected bin. updateContents fills
 * the value and colour arrays from the scene's live data and returns the width the text needs.
 * update then places the frame beside the selection, keeps it clear of the handle area and unhides
 * it. setFrame derives the bounds, and setBounds rebuilds the background rectangle that draw fills
 * and outlines; the cursor flag swaps the two colours.
 */
package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class LiveGraphCSMValuesView extends ViView
{
  private LiveGraphView mGraphView;

  private LiveScene mScene;

  private String[] mValues;

  private ViColor[] mColors;

  private ViRect mBackgroundRect = new ViRect();

  private static final ViColor BACKGROUND_COLOR = new ViColor(0.15, 0.15, 0.15);

  private static final ViColor FOREGROUND_COLOR = new ViColor(1.0, 1.0, 1.0);

  /**
   * Starts hidden so nothing is drawn until update has given the panel a frame.
   */
  private boolean mHidden = true;

  private boolean mIsCursor = false;

  public LiveGraphCSMValuesView(LiveGraphView parentView, LiveScene scene)
  {
    super(parentView);

    mGraphView = parentView;
    mScene = scene;

    flipYCoordinateSystem();
  }

  @Override
  public void dispose()
  {
    mGraphView = null;

    super.dispose();
  }

  @Override
  public void draw(GC gc, ViRect rect)
  {
    // If there's nothing to show, don't bother drawing anything
    if (mHidden)
    {
      return;
    }

    // The arrays stay null until updateContents has run, so an unfilled panel draws nothing.
    if ((mValues == null) || (mColors == null))
    {
      setAntialiasing(false, gc);
      return;
    }

    // Set font
    setFont(Fonts.getSmall(), gc);

    // Cap lengths to ensure they're the same for values and colours
    int valuesCount = Math.min(mValues.length, mColors.length);

    // Don't proceed if there's no data
    if (valuesCount == 0)
    {
      return;
    }

    // Set antialiasing
    setAntialiasing(true, gc);

    // Draw frame and background
    if (!mIsCursor)
    {
      setBackgroundColor(BACKGROUND_COLOR, gc);
      setForegroundColor(FOREGROUND_COLOR, gc);
    }
    else
    {
      setBackgroundColor(FOREGROUND_COLOR, gc);
      setForegroundColor(BACKGROUND_COLOR, gc);;
    }

    // Corner radius is 7; the path is disposed right after use.
    ViPath path = ViPath.roundedRect(this, mBackgroundRect, 7.0f);

    // Fill at 80% opacity, then outline the same path at 23% in the foreground colour.
    setDrawingOpacity(0.80, gc);
    fillPath(path, gc);

    setDrawingOpacity(0.23, gc);
    drawPath(path, gc);

    path.dispose();

    // Draw indicators and text values
    setDrawingOpacity(1.0, gc);

    double thickness = 1;
    double offset = 2;
    double lineHeight = 15;

    // Rows start at y = 2 and step by 15, so row i = 2 sits at y = 32 with its dot at y = 34.
    double y = 2;

    for (int i = 0; i < valuesCount; i++)
    {
      double x = mBackgroundRect.point.x + 3;
      double width = 8;
      double height = 8;

      setBackgroundColor(mColors[i], gc);
      // The fill is inset by one thickness and the outline is one thickness larger, so the outline
      // rings the fill.
      fillOval(new ViRect(x + thickness, y + offset + thickness, width, height), gc);
      drawOval(new ViRect(x, y + offset, width + thickness, height + thickness), gc);

      // Text starts at x = 15, just past the dot, and is 20 narrower than the bounds.
      drawStringInRect(gc, mValues[i], new ViRect(15, y - 1, getBounds().size.width - 20, lineHeight),
          SWT.LEFT, false, true);

      y += lineHeight;
    }

    setAntialiasing(false, gc);
  }

  public double updateContents(CSMSelection selection)
  {
    getValues(selection);
    getColors();

    // Adds 20 beyond the widest text to leave room for the dot and margins.
    double maxWidth = getMaxValueWidth() + 20;

    return maxWidth;
  }

  public void update(CSMSelection selection)
  {
    // Depends on updateContents having run first; with no values the frame height is zero.
    int numItems = (mValues != null ? mValues.length : 0);

    double padding = 5;
    double x0 = mGraphView.translateX(selection.start());
    double x1 = mGraphView.translateX(selection.end());
    double width = getMaxValueWidth() + 20;
    ViRect frame = new ViRect();
    // First choice is 5 units to the right of the selection end.
    frame.point.x = mGraphView.translateScreenX(x1 + padding) + (1 - mGraphView.getBoundsOffset()) + mGraphView.getOffset();
    // If that would run past the allowed right edge, the panel flips to the left of the selection
    // start, so its right edge ends 5 before it.
    if ((frame.point.x + mGraphView.scaleScreenWidth(width)) > ViRect.right(mGraphView.getBounds()) - mGraphView.scaleScreenWidth(mScene.getGraphWidthInPixels()))
    {
      frame.point.x = mGraphView.translateScreenX(x0 - padding - width) + (1 - mGraphView.getBoundsOffset()) - 1 + mGraphView.getOffset();
    }
    frame.size.width = mGraphView.scaleScreenWidth(width);
    // Each row is given 17 units of height.
    frame.size.height = mGraphView.scaleScreenHeight(17 * numItems);
    double height = mGraphView.scaleHeight(frame.size.height);

    // Top of the graph viewport, in local coordinates
    double graphBounds = mGraphView.scaleHeight(mGraphView.getBounds().size.height);
    double graphTopLeftPoint = mGraphView.translateY(mGraphView.getBounds().size.height);

    // Simplifies to graphTopLeftPoint + height + 6; for a height of 30 the panel's y is 36 past
    // the top point.
    double y = graphTopLeftPoint + graphBounds - (graphBounds - height) + 6;
    frame.point.y = mGraphView.translateScreenY(y);

    // Keep the frame clear of the handle area
    ViRect translatedFrame = parent().translateRect(frame);

    // When the panel overlaps the handle area, it is pushed right by the overlap plus one.
    if (translatedFrame.point.x < mScene.getHandleWidth())
    {
      double diff = mScene.getHandleWidth() - translatedFrame.point.x;
      frame.point.x += parent().scaleScreenWidth(diff) + 1;
    }

    setFrame(frame);

    // The panel becomes visible only after its frame is set.
    mHidden = false;

    setNeedsRedraw(true);
  }

  private double getMaxValueWidth()
  {
    double result = 0;

    if (mValues != null)
    {
      for (int i = 0; i < mValues.length; i++)
      {
        String value = mValues[i];

        if (value != null)
        {
          result = Math.max(result, TextMeasurer.getExtent(Fonts.getSmall(), value).x);
        }
      }
    }

    return result;
  }

  private void getValues(CSMSelection selection)
  {
    int numItems = mGraphView.getVertices().length;
    // The bin is the selection start shifted by the graph offset and clamped at 0.
    int bin = Math.max(selection.start() + mGraphView.getOffset(), 0);

    mValues = new String[numItems];

    for (int i = numItems - 1; i >= 0; i--)
    {
      // Bins past the end of the data get an empty string, so both arrays keep one entry per
      // vertex.
      if (mScene.getLiveData().getNumberOfBins() > bin)
      {
        // A core id of -1 reads the container-wide value; any other id reads that core's value.
        if (mGraphView.getCoreId() == -1)
        {
          mValues[i] = mScene.getLiveData().getFormattedDataPoint(mGraphView.getContainer().getIndex(), i, bin);
        }
        else
        {
          mValues[i] = mScene.getLiveData().getFormattedDataPoint(mGraphView.getContainer().getIndex(), i,
              mGraphView.getCoreId(), bin);
        }
      }
      else
      {
        mValues[i] = "";
      }
    }
  }

  private void getColors()
  {
    int numItems = mGraphView.getVertices().length;

    mColors = new ViColor[numItems];
    for (int i = numItems - 1; i >= 0; i--)
    {
      mColors[i] = mScene.getLiveData().getColor(mGraphView.getContainer().getIndex(), i);
    }
  }

  @Override
  public void setFrame(ViRect rect)
  {
    super.setFrame(rect);

    ViRect boundsRect = new ViRect();

    boundsRect.point.x = 0;
    boundsRect.point.y = 0;
    // Width is scaled with scaleX while height uses scaleHeight.
    boundsRect.size.width = mGraphView.scaleX(getFrame().size.width);
    boundsRect.size.height = mGraphView.scaleHeight(getFrame().size.height);

    setBounds(boundsRect);
  }

  @Override
  public void setBounds(ViRect rect)
  {
    super.setBounds(rect);

    // One unit smaller than the bounds so the outline stays inside the view.
    mBackgroundRect = new ViRect(0, 0, getBounds().size.width - 1, getBounds().size.height - 1);
  }

  public boolean isHidden()
  {
    return mHidden;
  }

  public void setHidden(boolean value)
  {
    mHidden = value;
  }

  public boolean isCursor()
  {
    return mIsCursor;
  }

  public void setIsCursor(boolean value)
  {
    mIsCursor = value;
  }
}
