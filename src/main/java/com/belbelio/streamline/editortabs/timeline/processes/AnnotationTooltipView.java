/*
 * Tooltip that lists annotation summaries as rows, each a small colour swatch next to its label,
 * inside a rounded white box with a layered translucent shadow. setUp moves the frame to the given
 * point, swaps in the data and calls autoSize. autoSize sizes the frame to the widest label and to
 * the row count, capped at ENTRIES_MAX. It flips the frame left or up when it would cross the
 * parent's right edge or the scene's bottom. Each draw rebuilds the outline and shadow paths from
 * the current bounds. When there are more than eleven entries, the middle rows collapse into one
 * "more" line.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.AnnotationSummary;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;

public class AnnotationTooltipView extends ViView
{
    /**
     * Rows are read by index at draw time, so the list must not change between autoSize and draw
     * if the height is to match.
     */
    private List<AnnotationSummary> mData = new ArrayList<AnnotationSummary>();
    private double LABEL_HEIGHT = 15;
    private ViPath mPath;
    private List<ViPath> mShadowPaths = new ArrayList<ViPath>();
    private float CORNER_DIAMETER = 10;
    private float CORNER_RADIUS = CORNER_DIAMETER / 2;
    private float SHADOW_SIZE = 6;

    /**
     * The three limits fit together: 5 leading rows, 1 "more" line and (11-5)-1 = 5 trailing rows
     * make 11 lines. That equals the height cap in autoSize.
     */
    private int ENTRIES_MAX = 11;
    private int ENTRIES_SIZE_FIRST = 5;
    private int ENTRIES_SIZE_SECOND = (ENTRIES_MAX - ENTRIES_SIZE_FIRST) - 1;

    private static final String MORE_LABEL = "...%d more...";

    public AnnotationTooltipView(ViView parent)
    {
        super(parent);
        init();
        setRestrictedClipping(false);
    }

    public AnnotationTooltipView(ViView parent, List<AnnotationSummary> data)
    {
        super(parent);
        init();
        setRestrictedClipping(false);
        mData = data;
        // mData must be assigned before autoSize, which measures its labels and counts its rows.
        autoSize();
    }

    public AnnotationTooltipView(ViView parent, ViRect frame, List<AnnotationSummary> data)
    {
        super(parent);
        init(frame);
        setRestrictedClipping(false);
        mData = data;
        autoSize();
    }

    @Override
    public void dispose()
    {
        // Both the outline path and the shadow paths hold resources that are released here. The
        // shadow list is only cleared, so a later draw can refill it.
        if(mPath != null)
        {
            mPath.dispose();
            mPath = null;
        }
        if(mShadowPaths != null)
        {
            for(ViPath shadowPath : mShadowPaths)
            {
                shadowPath.dispose();
            }
            mShadowPaths.clear();
        }
        super.dispose();
    }

    private void configurePaths()
    {
        if(mPath == null)
        {
            mPath = new ViPath(this);
        }
        else
        {
            mPath.clear();
        }

        // The outline is inset by SHADOW_SIZE on the right and bottom, leaving room for the offset
        // shadows. For example, with a bounds width of 100 the top edge ends at x=100-5-6=89,
        // before the top-right arc.
        mPath.moveToPoint(new ViPoint(1, CORNER_RADIUS));
        // top left
        mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180f, -90f, false);
        // top right
        mPath.addLineToPoint(
                new ViPoint(ViRect.right(getBounds()) - CORNER_RADIUS - SHADOW_SIZE, 0));
        mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90f, -90f, false);
        // bottom right
        mPath.addLineToPoint(new ViPoint(
                ViRect.right(getBounds()) - SHADOW_SIZE, ViRect.bottom(getBounds()) - CORNER_RADIUS - SHADOW_SIZE));
        mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0f, -90f, false);
        mPath.addLineToPoint(new ViPoint(CORNER_RADIUS + 1,
            ViRect.bottom(getBounds()) - SHADOW_SIZE));
        mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270f, -90f, false);
        mPath.closePath();

        if(mShadowPaths == null)
        {
            mShadowPaths = new ArrayList<ViPath>();
        }
        else
        {
            for(ViPath oldPath : mShadowPaths)
            {
                oldPath.dispose();
            }
            mShadowPaths.clear();
        }
        // shadow outlines offset by 1..5 pixels
        for(int i = 1; i < 6; i++)
        {
            ViPath path = new ViPath(this);

            path.moveToPoint(new ViPoint(1 + i, SHADOW_SIZE * 0.5));
            // top left
            path.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180f, -90f, false);
            // top right
            path.addLineToPoint(
                    new ViPoint(ViRect.right(getBounds()) - CORNER_RADIUS - SHADOW_SIZE + i, SHADOW_SIZE  * 0.5));
            path.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90f, -90f, false);
            // bottom right
            path.addLineToPoint(new ViPoint(
                    ViRect.right(getBounds()) - SHADOW_SIZE + i, ViRect.bottom(getBounds()) - CORNER_RADIUS - SHADOW_SIZE + i));
            path.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0f, -90f, false);
            path.addLineToPoint(new ViPoint(CORNER_RADIUS + 1 + i,
                ViRect.bottom(getBounds()) - SHADOW_SIZE + i));
            path.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270f, -90f, false);
            path.closePath();

            mShadowPaths.add( path );
        }
    }

    @Override
    public void redraw(GC context, GC buffer, ViRect rect)
    {
        super.redraw(context, buffer, rect);
    }

    @Override
    public void draw(GC context, ViRect rect)
    {
        // The paths are rebuilt on every draw because autoSize or setFrame may have changed the
        // bounds since the last draw.
        configurePaths();

        if(StreamlinePreferences.useAdvancedGraphics())
            setAntialiasing(true, context);
        else
            setAntialiasing(false, context);

        // The shadow goes down first, so the opaque white background covers the part of the shadow
        // under the box.
        drawShadow(context);
        drawBackground(context);

        // Antialiasing is turned off again for the swatches and text, which are drawn on
        // whole-pixel rectangles.
        if(StreamlinePreferences.useAdvancedGraphics())
            setAntialiasing(false, context);

        setForegroundColor(ViColor.blackColor(), context);

        double drawY = 5;
        int count = mData.size();
        int firstRange = count > ENTRIES_SIZE_FIRST ? ENTRIES_SIZE_FIRST : count;
        boolean showMore = count > ENTRIES_MAX;
        // Traces: 3 entries draw rows 0-2 and the second loop is empty. 8 entries draw rows 0-4,
        // then rows 5-7. 14 entries draw rows 0-4, then "...4 more...", then rows 14-5=9 through
        // 13, which hides rows 5-8.
        int secondRange = count > ENTRIES_MAX ? ( count - ENTRIES_SIZE_SECOND ) : ( count > ENTRIES_SIZE_FIRST ? ENTRIES_SIZE_FIRST : count );

        for(int i = 0; i < firstRange; i++)
        {
            AnnotationSummary label = mData.get(i);

            drawColor(drawY, label.color, context);
            // Text is placed 4 pixels above the swatch top so that it lines up vertically with the
            // 10-pixel swatch.
            drawLabel(drawY - 4, label.label, context);

            drawY+= LABEL_HEIGHT;
        }

        if(showMore)
        {
            // The count is count-11+1, not count-11, because the "more" line uses one of the
            // eleven slots. It therefore reports exactly the count-10 rows that are skipped.
            drawLabel(drawY - 4, String.format(MORE_LABEL, (mData.size() - ENTRIES_MAX) + 1), context);
            drawY+= LABEL_HEIGHT;
        }

        for(int i = secondRange; i < count; i++)
        {
            AnnotationSummary label = mData.get(i);

            drawColor(drawY, label.color, context);
            drawLabel(drawY - 4, label.label, context);

            drawY+= LABEL_HEIGHT;
        }
    }

    private void drawBackground(GC context)
    {
        setDrawingOpacity(1,context);

        setBackgroundColor(ViColor.whiteColor(), context);
        fillPath(mPath, context);

        setForegroundColor(new ViColor(0.04, 0.48, 0.74), context);
        drawPath(mPath, context);
    }

    private void drawShadow(GC context)
    {
        setBackgroundColor( ViColor.blackColor(), context);

        // Shadows are painted from the widest outline (index 4, opacity 0.05) to the narrowest
        // (index 0, opacity 0.25), so the darker inner layers stack on top of the lighter outer
        // ones.
        for(int i = mShadowPaths.size()-1; i >=0; i--)
        {
            setDrawingOpacity(0.25 - ( i * 0.05 ),context);
            ViPath path = mShadowPaths.get(i);
            fillPath(path, context);
        }
    }

    /**
     * Paints a 10 by 10 swatch at x=5 with a bevel: light top and left edges, a lighter gradient
     * upper half, a darker gradient lower half, and dark right and bottom edges.
     */
    private void drawColor(double y, ViColor color, GC context)
    {

        ViColor lightColor = ViColor.lightenColor(color, 0.45);
        setBackgroundColor(lightColor, context);
        fillRectangle(new ViRect(5, y, 10, 1), context);

        setBackgroundColor(ViColor.lightenColor(color, 0.45), context);
        fillRectangle(new ViRect(5, y, 1, 10), context);

        setForegroundColor(color, context);
        setBackgroundColor(ViColor.darkenColor(color, 0.25), context);
        fillRectangleWithGradient( new ViRect( 6, y + 5, 8, 4 ), context, true );

        setBackgroundColor(ViColor.lightenColor(color, 0.25), context);
        setForegroundColor(ViColor.lightenColor(color, 0.1), context);
        fillRectangleWithGradient( new ViRect( 6, y + 1, 8, 4 ), context, true );

        ViColor darkColor = ViColor.darkenColor(color, 0.3);
        setBackgroundColor(darkColor, context);
        fillRectangle(new ViRect(14, y + 1, 1, 9), context);

        darkColor = ViColor.darkenColor(color, 0.3);
        setBackgroundColor(darkColor, context);
        fillRectangle(new ViRect(6, y + 9, 9, 1), context);
    }

    private void drawLabel(double y, String text, GC context)
    {
        setForegroundColor(ViColor.blackColor(), context);
        // The text column starts at x=20, just past the swatch, which ends at x=15.
        drawStringInRect( context, text, new ViRect(20, y, getBounds().size.width - 10, LABEL_HEIGHT ));
    }

    /**
     * If the new list is a different object, the previously held list is emptied in place first,
     * so any caller still holding it sees it empty. Passing the same list again keeps its
     * contents.
     */
    public void setData(List<AnnotationSummary> data)
    {
        if(mData != data)
        {
            mData.clear();
        }
        mData = data;
    }

    public void setUp(List<AnnotationSummary> data, ViPoint loc)
    {
        // The frame's point is replaced by the caller's point object itself, before autoSize reads
        // the frame.
        getFrame().point = loc;
        setData(data);
        autoSize();
    }

    private void autoSize()
    {
        ViRect rect = getFrame().clone(false, false, true, true);

        for(AnnotationSummary label : mData)
        {
            // Width grows to the widest label measured in the small font and never drops below the
            // width the cloned rectangle starts with.
            int width = TextMeasurer.getExtent(Fonts.getSmall(), label.label).x;
            if(width > rect.size.width)
            {
                rect.size.width = width;
            }
        }
        // The extra 35 pixels make room for the swatch column, the margins and the shadow.
        rect.size.width+= 35.0;
        // Height is 10 plus 15 per row, capped at eleven rows. For example, 3 entries give 55, and
        // 20 entries give 10+165=175.
        rect.size.height = Math.min(10 + (LABEL_HEIGHT * mData.size()), 10 + (LABEL_HEIGHT * ENTRIES_MAX));

        double max = ViRect.right( rect );
        double max_x = ViRect.right( parent().getBounds() ) - 15.0;
        // If the right edge would come within 15 pixels of the parent's right edge, the box jumps
        // to the left of the anchor point by its width plus a 10-pixel gap.
        if(max > max_x)
        {
            rect.point.x-= rect.size.width + 10.0;
        }

        // The bottom is translated to scene coordinates before being compared with the scene
        // height. On overflow, the box moves above the anchor by its height plus 10.
        if( translateY(ViRect.bottom(rect)) > getScene().frame().size.height )
        {
            rect.point.y-= rect.size.height + 10.0;
        }

        setFrame(rect);
        setZOrder(0);
        // The frame changed, so the view is marked dirty and the whole scene is redrawn to remove
        // the tooltip's old position.
        setNeedsRedraw(true);
        getScene().redraw();
    }

    @Override
    public void setFrame(ViRect rect)
    {
        super.setFrame(rect);
        super.setBounds( rect.clone(true,true,false,false) );
    }
}
