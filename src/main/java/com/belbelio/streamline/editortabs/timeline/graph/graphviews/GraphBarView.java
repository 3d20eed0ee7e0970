/*
 * Draws a graph as filled bar paths, one per vertex row, using striped image patterns per source
 * colour and an optional filtered mode that greys out everything outside the caliper selection.
 * setSourceColors and drawGraph both decide when the cached pattern images must be rebuilt. A
 * colour change or a new scene frame height triggers a rebuild from setSourceColors, while a moved
 * or resized translated bounds rectangle triggers one from drawGraph. createFillPatterns creates
 * the SWT images, and dispose frees them before the superclass is torn down.
 */
package com.belbelio.streamline.editortabs.timeline.graph.graphviews;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;

import java.util.ArrayList;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public class GraphBarView extends GraphView
{
    /**
     * Grey used for the parts of the bars outside the caliper selection, both as a flat fill and
     * as the base of the deselected stripe pattern.
     */
    protected static final ViColor DESELECTED_COLOR = new ViColor(0.3, 0.3, 0.3);

    protected static final ViColor LOW_CONTRAST_STROKE_COLOR = new ViColor(0.3, 0.3, 0.3);

    protected static final ViColor LOW_CONTRAST_FILL_COLOR = new ViColor(0.2, 0.2, 0.2);

    /**
     * Fill colour of the two selection bars drawn at the end of drawGraph.
     */
    protected static final ViColor CALIPER_COLOR = new ViColor(0.4, 0.4, 0.4);

    /**
     * One striped 20x20 image per source, indexed like mSourceColors; null until the first build
     * and again after dispose.
     */
    private ArrayList<Image> mFillPatterns = null;

    private Image mDeselectedPattern = null;

    /**
     * Translated bounds at the last pattern build; drawGraph rebuilds when the rounded y or height
     * differs from it. It stays null until setSourceColors first rebuilds, so drawGraph does not
     * rebuild before then.
     */
    private ViRect mOldBoundsRect = null;

    /**
     * Scene frame height at the last rebuild from setSourceColors; starting at 0.0 means the first
     * call rebuilds whenever the frame has a non-zero height.
     */
    private double mSceneFrameHeight = 0.0;

    public GraphBarView(TimelineScene scene, final GraphContainerView container, final ChartType chartType)
    {
        super(scene, container, chartType);

        // With 0.2 as the bounds offset, drawGraph shifts its clip edges and selection bars by 0.5
        // - 0.2 = 0.3 units.
        setBoundsOffset(0.2);
    }

    public GraphBarView(TimelineScene scene, final GraphContainerView container, final ChartType chartType, ViColor coreColor, int coreId)
    {
        super(scene, container, chartType, coreColor, coreId);

        setBoundsOffset(0.2);
    }

    @Override
    public void dispose()
    {
        if (mFillPatterns != null)
        {
            disposeOfPatterns();
            mFillPatterns = null;
        }

        super.dispose();
    }

    /**
     * Frees every cached image and empties the list but keeps the list object, and is called first
     * by createFillPatterns so old images are released before new ones replace them.
     */
    private void disposeOfPatterns()
    {
        if (mFillPatterns != null)
        {
            for (Image image : mFillPatterns)
            {
                image.dispose();
            }

            mFillPatterns.clear();
        }

        if (mDeselectedPattern != null)
        {
            mDeselectedPattern.dispose();
            mDeselectedPattern = null;
        }
    }

    private void createFillPatterns(boolean sceneChanged)
    {
        // lOffset and dOffset pick which row of each two-row period gets the light and the dark
        // stripe; they start as light on odd rows and dark on even rows, and swap when the parity
        // test below matches.
        int lOffset = 1;
        int dOffset = 0;

        disposeOfPatterns();

        mFillPatterns = new ArrayList<Image>();

        // On a scene change the parity comes from the scene frame (its bottom edge on Macintosh,
        // its top elsewhere); otherwise it comes from the rounded translated top of this view,
        // with the Macintosh and other branches testing opposite parities.
        if (sceneChanged)
        {
            if (Platform.isMacintosh())
            {
                if ((int) Math.round(ViRect.bottom(mScene.frame())) % 2 == 0)
                {
                    lOffset = 0;
                    dOffset = 1;
                }
            }
            else
            {
                if ((int) Math.round(mScene.frame().point.y) % 2 == 0)
                {
                    lOffset = 0;
                    dOffset = 1;
                }
            }
        }
        else
        {
            if (Platform.isMacintosh())
            {
                if ((int) Math.round(translateY(getBounds().point.y)) % 2 == 0)
                {
                    lOffset = 0;
                    dOffset = 1;
                }
            }
            else
            {
                if ((int) Math.round(translateY(getBounds().point.y)) % 2 != 0)
                {
                    lOffset = 0;
                    dOffset = 1;
                }
            }
        }

        for (int s = 0; s < mContainer.getModel().getSourceCount(); s++)
        {
            Image patternImage = new Image(mScene.getDisplay(), 20, 20);

            GC patternGC = new GC(patternImage);

            patternGC.setBackground(Colors.COLORS.create(new RGB(mSourceColors[s].red8(), mSourceColors[s].green8(),
                    mSourceColors[s].blue8())));

            // Light rows go at i + lOffset for i = 0, 2, ..., 18; with lOffset 1 and dOffset 0
            // that makes rows 1, 3, ..., 19 light and rows 0, 2, ..., 18 the colour darkened by
            // 0.65.
            for (int i = 0; i < 20; i += 2)
            {
                patternGC.fillRectangle(new Rectangle(0, i + lOffset, 20, 1));
            }

            ViColor darkColor = ViColor.darkenColor(mSourceColors[s], 0.65);

            patternGC.setBackground(Colors.COLORS.create(new RGB(darkColor.red8(), darkColor.green8(), darkColor.blue8())));

            for (int i = 0; i < 20; i += 2)
            {
                patternGC.fillRectangle(new Rectangle(0, i + dOffset, 20, 1));
            }

            // The image is kept in the list; only its GC is released here.
            mFillPatterns.add(patternImage);

            patternGC.dispose();
        }

        if (mDeselectedPattern != null)
        {
            mDeselectedPattern.dispose();
        }

        // The deselected pattern is one slot wide and two rows tall, so of the rows filled below
        // only rows 0 and 1 land inside it, using the same stripe phase as the source patterns.
        mDeselectedPattern = new Image(mScene.getDisplay(), (int) mScene.getSlotWidth(), 2);

        GC deselectedPatternGC = new GC(mDeselectedPattern);

        deselectedPatternGC.setBackground(Colors.COLORS.create(new RGB(DESELECTED_COLOR.red8(), DESELECTED_COLOR.green8(), DESELECTED_COLOR.blue8())));

        for (int i = 0; i < 20; i += 2)
        {
            deselectedPatternGC.fillRectangle(new Rectangle(0, i + lOffset, 20, 1));
        }

        ViColor darkColor = ViColor.darkenColor(DESELECTED_COLOR, 0.65);

        deselectedPatternGC.setBackground(Colors.COLORS.create(new RGB(darkColor.red8(), darkColor.green8(), darkColor.blue8())));

        for (int i = 0; i < 20; i += 2)
        {
            deselectedPatternGC.fillRectangle(new Rectangle(0, i + dOffset, 20, 1));
        }

        deselectedPatternGC.dispose();
    }

    @Override
    public void setSourceColors(ViColor[] colors)
    {
        // Colours count as changed when the lengths differ or any pair at the same index is not
        // equal; with no previous array the flag stays false, and only a height change can trigger
        // a rebuild.
        ViColor[] oldColors = getSourceColors();

        boolean colorsChanged = false;

        if (oldColors != null)
        {
            if (colors.length == oldColors.length)
            {
                for (int i = 0; i < oldColors.length; i++)
                {
                    if (! oldColors[i].equals(colors[i]))
                    {
                        colorsChanged = true;
                        break;
                    }
                }
            }
            else
            {
                colorsChanged = true;
            }
        }

        super.setSourceColors(colors);

        // Stores the height and translated bounds that later checks compare against, then rebuilds
        // with the scene-frame parity rule.
        if ((mSceneFrameHeight != mScene.frame().size.height) || colorsChanged)
        {
            mSceneFrameHeight = mScene.frame().size.height;
            mOldBoundsRect = translateRect(getBounds());

            createFillPatterns(true);
        }
    }

    @Override
    protected void drawGraph(GC gc)
    {
        if (mVertices == null)
        {
            return;
        }

        ArrayList<ViPath> paths = new ArrayList<ViPath>();

        int factor = mScene.getZoomController().getScaleFactor();

        double x = getBounds().point.x;
        double selectionOffsetLeft = 0.0;
        double selectionOffsetRight = 0.0;
        double offsetAdjustment = mOffset / factor;
        double fractionalOffset = 0.0;

        ViRect clipping = new ViRect(gc.getClipping());

        // Rebuilds with the view-bounds parity rule when the translated bounds have moved
        // vertically or changed height by at least a rounded pixel, so the stripe phase follows
        // the view.
        if (mOldBoundsRect != null)
        {
            ViRect bRect = translateRect(getBounds());

            if (((int) Math.round(bRect.point.y) != (int) Math.round(mOldBoundsRect.point.y))
                    || ((int) Math.round(bRect.size.height) != (int) Math.round(mOldBoundsRect.size.height)))
            {
                createFillPatterns(false);
                mOldBoundsRect = bRect;
            }
        }

        setAntialiasing(false, gc);

        // account for extra offset
        if (animatorProxy() != null)
        {
            Object o = animatorProxy().getTargetValue("setBounds");

            if (o != null)
            {
                // The gap between the animation's target x and the current x is subtracted from
                // each clip edge below.
                fractionalOffset = ((ViRect) o).point.x - x;
            }
        }

        if (mMagnified)
        {
            setLineWidth(1.5, gc);
        }
        else
        {
            setLineWidth(1.0, gc);
        }

        // The selection offsets stay 0.0 when the filtered effect is off, yet they are still used
        // for the selection bars at the end.
        if (mDrawFilteredEffect)
        {
            selectionOffsetLeft = calculateFilterSelectionOffset(mScene.getCaliperController().getSelectionOffsetLeft());
            selectionOffsetRight = calculateFilterSelectionOffset(mScene.getCaliperController().getSelectionOffsetRight());
        }

        for (int s = 0; s < mVertices.length; s++)
        {
            ViPath path = new ViPath(this);

            // Each vertex row is a flat x, y list: {0, 0, 1, 5, 2, 5} moves to (0, 0) and adds
            // lines to (1, 5) and (2, 5); a row with fewer than two values gives an empty path.
            if (mVertices[s].length > 1)
            {
                path.moveToPoint(new ViPoint(mVertices[s][0], mVertices[s][1]));

                for (int i = 2; i < mVertices[s].length; i += 2)
                {
                    path.addLineToPoint(new ViPoint(mVertices[s][i], mVertices[s][i + 1]));
                }
            }

            paths.add(path);
        }

        setDrawingOpacity(1.0, gc);

        // First pass: clip to the area from the view's left edge up to the left selection offset
        // and fill every path in grey, so the part left of the selection looks deselected.
        if (mDrawFilteredEffect)
        {
            setForegroundColor(ViColor.blackColor(), gc);
            setBackgroundColor(DESELECTED_COLOR, gc);

            setClipping(
                    gc,
                    ViRect.intersectionRect(
                            clipping,
                            new ViRect(
                                    translateX(x + (0.5 - getBoundsOffset())),
                                    clipping.point.y,
                                    translateX(selectionOffsetLeft + offsetAdjustment - fractionalOffset) - translateX(x)
                                            + 1.0,
                                    clipping.size.height)));

            if (StreamlinePreferences.useAdvancedGraphics())
            {
                // Paths are filled from last to first so path 0 ends up on top; every pass uses
                // this order.
                for (int i = paths.size() - 1; i >= 0; i--)
                {
                    fillPathWithImagePattern(paths.get(i), gc, mDeselectedPattern);
                }
            }
            else
            {
                setBackgroundColor(DESELECTED_COLOR, gc);

                for (int i = paths.size() - 1; i >= 0; i--)
                {
                    fillPath(paths.get(i), gc);
                }
            }
        }

        // The second pass is clipped to the selection between the left and right offsets, starting
        // one pixel right of the left edge; without the filtered effect the clip is left as is,
        // and the source colours cover the whole area.
        if (mDrawFilteredEffect)
        {
            double clippingX = translateX(selectionOffsetLeft + offsetAdjustment - fractionalOffset
                    + (0.5 - getBoundsOffset())) + 1.0;
            double clippingWidth = translateX(selectionOffsetRight + offsetAdjustment - fractionalOffset) - clippingX
                    + 2.0;

            setClipping(gc,
                    ViRect.intersectionRect(clipping,
                            new ViRect(clippingX, clipping.point.y, clippingWidth, clipping.size.height)));
        }

        // min keeps indices valid if the pattern or colour count lags the path count.
        int max = (mFillPatterns != null) ? Math.min(paths.size(), mFillPatterns.size()) - 1
                : ((mSourceColors != null) ? Math.min(paths.size(), mSourceColors.length) - 1 : -1);

        for (int i = max; i >= 0; i--)
        {
            // Advanced graphics draws the striped pattern and then a gradient from 25% black to
            // transparent over it; otherwise, or before any patterns exist, each path is filled
            // flat with its source colour.
            if (StreamlinePreferences.useAdvancedGraphics() && (mFillPatterns != null))
            {
                fillPathWithImagePattern(paths.get(i), gc, mFillPatterns.get(i));

                ViColor color1 = new ViColor(0.0, 0.0, 0.0, 0.25);
                ViColor color2 = new ViColor(0.0, 0.0, 0.0, 0.0);

                fillPathWithGradient(paths.get(i), gc, true, color1, color2);
            }
            else
            {
                setBackgroundColor(mSourceColors[i], gc);

                fillPath(paths.get(i), gc);
            }
        }

        // Third pass greys out everything from two pixels right of the right selection offset to
        // one pixel past the frame's right edge, then restores the original clip.
        if (mDrawFilteredEffect)
        {
            setForegroundColor(ViColor.blackColor(), gc);
            setBackgroundColor(DESELECTED_COLOR, gc);

            double clippingX = translateX(selectionOffsetRight + offsetAdjustment - fractionalOffset) + 2.0;
            double clippingWidth = getFrame().point.x + getFrame().size.width - clippingX + 1.0;

            setClipping(gc,
                    ViRect.intersectionRect(clipping,
                            new ViRect(clippingX, clipping.point.y, clippingWidth, clipping.size.height)));

            if (StreamlinePreferences.useAdvancedGraphics())
            {
                for (int i = paths.size() - 1; i >= 0; i--)
                {
                    fillPathWithImagePattern(paths.get(i), gc, mDeselectedPattern);
                }
            }
            else
            {
                setBackgroundColor(DESELECTED_COLOR, gc);

                for (int i = paths.size() - 1; i >= 0; i--)
                {
                    fillPath(paths.get(i), gc);
                }
            }

            setClipping(gc, clipping);
        }

        // Paths are disposed only after all passes, since each pass reuses them.
        for (ViPath path : paths)
        {
            path.dispose();
        }

        paths.clear();

        setDrawingOpacity(1.0, gc);
        setBackgroundColor(CALIPER_COLOR, gc);

        // Each selection bar is 1 / slot width units wide; with a slot width of 10, pixelRatio is
        // 0.1 and the left bar starts at the left offset + 0.05 + 0.3 when the bounds offset is
        // 0.2.
        double pixelRatio = 1.0 / mScene.getSlotWidth();

        double left = selectionOffsetLeft + pixelRatio * 0.5 + (0.5 - getBoundsOffset());
        double right = selectionOffsetRight + pixelRatio * 0.5 + (0.5 - getBoundsOffset());

        // Both bars are drawn whether or not the filtered effect is on; when it is off both
        // offsets are 0.0 and the bars coincide.
        fillRectangle(left, -getBounds().point.y, 1.0 / mScene.getSlotWidth(), getBounds().size.height, gc);
        fillRectangle(right, -getBounds().point.y, 1.0 / mScene.getSlotWidth(), getBounds().size.height, gc);

    	setDrawingOpacity(1.0, gc);
    }
}
