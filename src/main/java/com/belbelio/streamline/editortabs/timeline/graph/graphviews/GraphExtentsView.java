/*
 * Draws a small translucent dark rounded label with its text centred, placed relative to the
 * parent graph view. preferredSize measures the text in the small font plus padding, and update
 * uses it to set the frame 4 right of the graph's bounds x and scaleScreenHeight(18) below its
 * bounds height. setFrame derives local bounds. setValue asks both the view and the scene to
 * redraw; a null value draws nothing and shrinks the preferred size to 1 by 1.
 */
package com.belbelio.streamline.editortabs.timeline.graph.graphviews;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

public class GraphExtentsView extends ViView
{
    private GraphView mGraphView;

    private String mValue = null;

    public GraphExtentsView(GraphView parentView, ViRect frame, String value)
    {
        super(parentView);
        // setValue runs before mGraphView is assigned, and it does not use mGraphView.
        setValue(value);
        mGraphView = parentView;

        flipYCoordinateSystem();

        init(frame);
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        if (mValue != null)
        {
            // Draw transparent background
            setBackgroundColor(ViColor.blackColor(), gc);
            setForegroundColor(ViColor.whiteColor(), gc);
            setAntialiasing(true, gc);
            setDrawingOpacity(0.7, gc);

            // The rounded rectangle is one unit smaller than the bounds on each axis, with corner
            // radius 3.
            ViPath path = ViPath.roundedRect(this, new ViRect(getBounds().point.y, getBounds().point.y,
                    getBounds().size.width - 1, getBounds().size.height - 1), 3);
            fillPath(path, gc);
            path.dispose();

            setDrawingOpacity(1.0, gc);
            setAntialiasing(false, gc);
            setFont(Fonts.getSmall(), gc);
            drawStringInRect(gc, mValue, getBounds(), SWT.CENTER, false, false);
        }
    }

    @Override
    public void setFrame(ViRect frame)
    {
        super.setFrame(frame);

        ViRect bounds = new ViRect();
        bounds.point.x = 0;
        bounds.point.y = 0;
        bounds.size.width = mGraphView.scaleX(getFrame().size.width);
        bounds.size.height = mGraphView.scaleHeight(getFrame().size.height);
        setBounds(bounds);
    }

    public void update()
    {
        // Size comes from the current value, so call setValue before update when the text changes.
        ViSize size = preferredSize();

        setFrame(new ViRect(mGraphView.getBounds().point.x + 4,
                mGraphView.getBounds().size.height - mGraphView.scaleScreenHeight(18), size.width, size.height));
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;
        setNeedsRedraw(true);
        getScene().redraw();
    }

    public ViSize preferredSize()
    {
        double width = 1;
        double height = 1;

        if (mValue != null)
        {
            Point sizePoint = TextMeasurer.getExtent(Fonts.getSmall(), mValue);

            // Adds 6 across and 4 down before scaling, e.g. text of 40 by 12 becomes 46 by 16.
            width = mGraphView.scaleScreenWidth(sizePoint.x + 6);
            height = mGraphView.scaleScreenHeight(sizePoint.y + 4);
        }

        return new ViSize(width, height);
    }
}
