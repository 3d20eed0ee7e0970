/*
 * Draws a filled, stacked graph as one polygon per data source. Each polygon is filled, with a
 * gradient when advanced graphics are on, then outlined in its source colour. Near-black greys are
 * swapped for lighter greys so they stay visible on the dark background. While a bounds animation
 * runs, the offset between current and target x shifts the optional filter clip.
 */
package com.belbelio.streamline.live;

import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;

import org.eclipse.swt.graphics.GC;

public class LiveGraphFilledView extends LiveGraphView
{
    protected static final ViColor DESELECTED_COLOR = new ViColor(0.3D, 0.3D, 0.3D);
    protected static final ViColor LOW_CONTRAST_STROKE_COLOR = new ViColor(0.3D, 0.3D, 0.3D);
    protected static final ViColor LOW_CONTRAST_FILL_COLOR = new ViColor(0.2D, 0.2D, 0.2D);

    public LiveGraphFilledView(LiveScene scene, LiveGraphContainerView containerView, ChartType chartType)
    {
        super(scene, containerView, chartType);
        setBoundsOffset(0.5D);
    }

    public LiveGraphFilledView(LiveScene scene, LiveGraphContainerView containerView, ChartType chartType, int coreId)
    {
        super(scene, containerView, chartType, coreId);
        setBoundsOffset(0.5D);
    }

    protected void drawGraph(GC gc)
    {
        double selectionOffsetLeft = 0.0D;
        double selectionOffsetRight = 0.0D;
        // Vertices stay null until updateVertices finds a non-empty bin range for this view, and
        // nothing is drawn until then.
        if (this.mVertices == null)
        {
            setDrawingOpacity(1.0D, gc);
            return;
        }
        int max = this.mVertices.length;
        double x = getBounds().point.x;
        double fractionalOffset = 0.0D;
        double offsetAdjustment = getOffset();
        ViRect clipping = new ViRect(gc.getClipping());
        if (animatorProxy() != null)
        {
            // fractionalOffset is how far the current x still lags the animation's target x.
            ViRect targetBounds = (ViRect)animatorProxy().getTargetValue("setBounds");
            if (targetBounds != null) {
                fractionalOffset = targetBounds.point.x - x;
            }
        }
        if (StreamlinePreferences.useAdvancedGraphics()) {
            setAntialiasing(true, gc);
        } else {
            setAntialiasing(false, gc);
        }
        // A magnified view draws thicker 1.5-pixel outlines.
        if (this.mMagnified) {
            setLineWidth(1.5D, gc);
        } else {
            setLineWidth(1.0D, gc);
        }
        setDrawingOpacity(1.0D, gc);
        if (this.mDrawFilteredEffect)
        {
            // The clip runs between the translated selection offsets and is intersected with the
            // existing clip, so it can only narrow the drawn area.
            double clippingX = translateX(selectionOffsetLeft + offsetAdjustment - fractionalOffset) + 1.0D;
            double clippingWidth = translateX(selectionOffsetRight + offsetAdjustment - fractionalOffset) - clippingX + 1.0D;
            setClipping(gc, ViRect.intersectionRect(clipping, new ViRect(clippingX, clipping.point.y, clippingWidth, clipping.size.height)));
        }
        // Polygon j uses source colour j; both arrays are sized from the series' number of
        // sources.
        for (int j = 0; j < max; j++)
        {
            if (StreamlinePreferences.useAdvancedGraphics())
            {
                // The gradient runs from the colour darkened by 0.35 to the same colour at 0.7
                // alpha; the simple path uses one solid fill darkened by 0.45.
                ViColor color1 = ViColor.darkenColor(adjustFillColorForContrast(this.mSourceColors[j]), 0.35D);
                ViColor color2 = new ViColor(color1.red(), color1.green(), color1.blue(), 0.7D);
                fillPolygonWithGradient(this.mVertices[j], gc, true, true, color1, color2);
            }
            else
            {
                setBackgroundColor(ViColor.darkenColor(adjustFillColorForContrast(this.mSourceColors[j]), 0.45D), gc);
                fillPolygon(this.mVertices[j], gc);
            }
            // The outline is drawn after the fill, in the undarkened colour, so it stays on top.
            setForegroundColor(adjustStrokeColorForContrast(this.mSourceColors[j]), gc);
            drawPolygon(this.mVertices[j], gc);
        }
        setDrawingOpacity(1.0D, gc);
        setDrawingOpacity(1.0D, gc);
    }


    private ViColor adjustStrokeColorForContrast(ViColor color)
    {

        // Only pure greys (saturation 0) with a value below 0.1 are replaced: black strokes become
        // 0.3 grey, while a dark red is kept.
        if ((ViColor.getSaturation(color) == 0.0D) && (ViColor.getValue(color) < 0.1D)) {
            color = LOW_CONTRAST_STROKE_COLOR;
        }
        return color;
    }

    private ViColor adjustFillColorForContrast(ViColor color)
    {

        // Same test as the stroke version, but black fills become a darker 0.2 grey so the outline
        // still stands out.
        if ((ViColor.getSaturation(color) == 0.0D) && (ViColor.getValue(color) < 0.1D)) {
            color = LOW_CONTRAST_FILL_COLOR;
        }
        return color;
    }
}
