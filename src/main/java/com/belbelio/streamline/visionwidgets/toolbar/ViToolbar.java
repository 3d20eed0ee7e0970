package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViWidget;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

/**
 * Draws a toolbar. The toolbar size must be set in the setFrame() method. The toolbar can deal with left, right
 * and centered items. The left margin is 5 and the space between items is 3.
 */
public class ViToolbar extends ViWidget
{
    private static final ViColor BG_HIGHLIGHT = new ViColor(0.86, 0.86, 0.86);
    private static final ViColor BG_SHADOW = new ViColor(0.15, 0.15, 0.15);
    private ViColor mBgColorBottom;
    private ViColor mBgColorTop;
    private static final double H_MARGIN = 5.0;
    private static final double H_GAP = 3.0;
    /**
     * Alignment flags; addItem switches on them, and any other value, including 0, is laid out
     * with the left items.
     */
    public static final int LEFT = SWT.LEFT;
    public static final int RIGHT = SWT.RIGHT;
    public static final int CENTER = SWT.CENTER;
    public static final int DEFAULT_HEIGHT = 45;
    private ViRect mBackgroundRect;
    private ViRect mBackgroundHighlightRect;
    private ViRect mBackgroundShadowRect;
    private ArrayList<ViToolbarItem> mItemsLeft;
    private ArrayList<ViToolbarItem> mItemsRight;
    private ArrayList<ViToolbarItem> mItemsCenter;
    private double mItemsCenterWidth;
    private double mItemsRightWidth;
    private double mCenterMinLeft;
    private int mItemIndex;

    /**
     * Constructor, initializing the item lists and the background colors.
     *
     * @param inParent is the parent of the toolbar.
     * @param inFrame is the frame of the toolbar.
     */
    public ViToolbar(ViView inParent, ViRect inFrame)
    {
        super(inParent, inFrame);
        mItemsLeft = new ArrayList<ViToolbarItem>();
        mItemsRight = new ArrayList<ViToolbarItem>();
        mItemsCenter = new ArrayList<ViToolbarItem>();
        mItemsCenterWidth = 0.0;
        mItemsRightWidth = 0.0;
        mCenterMinLeft = 0.0;
        mItemIndex = 0;

        Color background = Colors.getSystemWidgetBackground();
        mBgColorBottom = ViColor.darkenColor(new ViColor(background), 0.2);
        mBgColorTop = new ViColor(background);

        registerForMouseEvents();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        for (ViToolbarItem item : mItemsLeft)
        {
            item.dispose();
        }
        mItemsLeft.clear();

        for (ViToolbarItem item : mItemsCenter)
        {
            item.dispose();
        }
        mItemsCenter.clear();

        for (ViToolbarItem item : mItemsRight)
        {
            item.dispose();
        }
        mItemsRight.clear();

        super.dispose();
    }

    /**
     * Used for adding items. The item is appended to its alignment area.
     *
     * @param inItem is the item that is added.
     * @return the item id counter after the item was added.
     */
    public int addItem(ViToolbarItem inItem)
    {
        return addItem(inItem, -1);
    }

    /**
     * Used for adding items with a defined offset.
     *
     * @param inItem is the item that is added.
     * @param inIndex is the offset for the item, -1 for automatically appending.
     * @return the item id counter after the item was added.
     */
    public int addItem(ViToolbarItem inItem, int inIndex)
    {
        switch(inItem.getAlignment())
        {
        case RIGHT:
            if(inIndex == -1)
            {
                inIndex = mItemsRight.size();
            }
            // Offsets past the end are clamped so they append. A negative offset other than -1
            // reaches ArrayList.add and throws IndexOutOfBoundsException.
            inIndex = Math.min(inIndex, mItemsRight.size());
            mItemsRight.add(inIndex, inItem);
            // Running total of default widths plus gaps; arrangeItems uses it to push the right
            // items outward. For example, two 36-wide buttons add 78.
            mItemsRightWidth += inItem.defaultSize().width + H_GAP;
            break;
        case CENTER:
            if(inIndex == -1)
            {
                inIndex = mItemsCenter.size();
            }
            inIndex = Math.min(inIndex, mItemsCenter.size());
            mItemsCenter.add(inIndex, inItem);
            mItemsCenterWidth += inItem.defaultSize().width + H_GAP;
            break;
        case LEFT:
        default:
            if(inIndex == -1)
            {
                inIndex = mItemsLeft.size();
            }
            inIndex = Math.min(inIndex, mItemsLeft.size());
            mItemsLeft.add(inIndex, inItem);
            break;
        }
        addSubview(inItem);
        // arrangeItems runs before setUp, so setUp receives the position just assigned, sized to
        // defaultSize().
        arrangeItems();
        // Ids count additions, not positions. The return value is the new id plus one: the first
        // item gets id 0 and the call returns 1.
        inItem.setToolbarItemId(mItemIndex++);
        inItem.setUp(new ViRect(inItem.getFrame().point.x, inItem.getFrame().point.y, inItem.defaultSize().width,
                                inItem.defaultSize().height));
        return mItemIndex;
    }

    /**
     * Used for removing items.
     *
     * @param inIndex is the index of the item that is removed.
     */
    public void removeItem(int inIndex)
    {
        // Retrieve the index from the left items first, then the center items and then the right ones.
        if(inIndex < mItemsLeft.size())
        {
            removeSubview(mItemsLeft.get(inIndex));
            mItemsLeft.remove(inIndex);
        }
        else if(inIndex < mItemsLeft.size() + mItemsCenter.size())
        {
            // The index spans left, then center, then right items. With 2 left and 1 center item,
            // index 2 is the center item and index 3 is the first right item. An index beyond all
            // three removes nothing but still requests a redraw.
            removeSubview(mItemsCenter.get(inIndex - mItemsLeft.size()));
            mItemsCenterWidth -= mItemsCenter.get(inIndex - mItemsLeft.size()).defaultSize().width + H_GAP;
            mItemsCenter.remove(inIndex - mItemsLeft.size());
        }
        else if(inIndex < mItemsLeft.size() + mItemsCenter.size() + mItemsRight.size())
        {
            removeSubview(mItemsRight.get(inIndex - mItemsLeft.size() - mItemsCenter.size()));
            mItemsRightWidth -= mItemsRight.get(inIndex - mItemsLeft.size() - mItemsCenter.size()).defaultSize().width
                    + H_GAP;
            mItemsRight.remove(inIndex - mItemsLeft.size() - mItemsCenter.size());
        }
        arrangeItems();
        setNeedsRedraw(true);
    }

    /**
     * Used for removing items.
     *
     * @param inItem is the item that is removed.
     */
    public void removeItem(ViToolbarItem inItem)
    {
        // An item lives in only one list; ArrayList.remove leaves the other two unchanged.
        mItemsLeft.remove(inItem);
        if(mItemsCenter.remove(inItem))
        {
            mItemsCenterWidth -= inItem.defaultSize().width + H_GAP;
        }
        if(mItemsRight.remove(inItem))
        {
            mItemsRightWidth -= inItem.defaultSize().width + H_GAP;
        }
        removeSubview(inItem);
        arrangeItems();
        setNeedsRedraw(true);
    }

    /**
     * Arranges the items on the toolbar. Left items are placed from the left margin, right items from the right
     * border, and center items are centered but never overlap the left items.
     */
    private void arrangeItems()
    {
        // Set the left, right and centered offsets for the elements.
        ViToolbarItem mPreviousLeftItem = null;
        double xCenter = getBounds().point.x + getBounds().size.width / 2;
        double xLeft = H_MARGIN;
        // The +3 offsets the gap subtracted for the first static right item. That item's right
        // edge lands H_MARGIN (5) inside the border: right - 2 - (width + 3).
        double xRight = ViRect.right(getBounds()) - H_MARGIN + 3;
        double xRightStaticWidth = 0;

        // The lists are created only after super(...) returns, so an earlier call skips layout.
        if(mItemsLeft != null && mItemsRight != null && mItemsCenter != null)
        {
            // Left items without a left margin start at zero or directly after the previous such item.
            for(ViToolbarItem i : mItemsLeft)
            {
                if(i.usesLeftMargin() == false)
                {
                    // The first item without a margin starts at 0. Later ones start at the
                    // previous margin-less item's right edge with no gap. If no earlier item was
                    // margin-less, the running xLeft is kept.
                    if(mItemsLeft.isEmpty() || mItemsLeft.indexOf(i) == 0)
                    {
                        xLeft = 0;
                    }
                    else
                    {
                        if(mPreviousLeftItem != null)
                        {
                            xLeft = ViRect.right(mPreviousLeftItem.getFrame());
                        }
                    }
                    mPreviousLeftItem = i;
                }
                ViRect frame = i.getFrame().clone();
                frame.point.x = xLeft;
                // Centers vertically. A 29-high item in a 45-high bar gets y = 22.5 - 14.5 = 8.
                frame.point.y = getBounds().size.height / 2f - i.defaultSize().height / 2f;
                frame.size.width = i.defaultSize().width;
                i.setFrame(frame);
                xLeft += frame.size.width + H_GAP;
            }
            // Includes the trailing gap of the last left item; center items never start before
            // this.
            mCenterMinLeft = xLeft;

            // If the items do not fit, move the right items further right.
            if(mItemsCenterWidth + mCenterMinLeft > xRight - mItemsRightWidth)
            {
                // Shifts xRight by the overlap so right items start after the center items,
                // possibly past the border. With left end 100, center width 78, xRight 150 and
                // right width 39, xRight becomes 217.
                xRight += (mItemsCenterWidth + mCenterMinLeft) - (xRight - mItemsRightWidth);
            }
            // The right items are placed from the right border towards the left.
            for(ViToolbarItem i : mItemsRight)
            {
                ViRect frame = i.getFrame();
                // Items that fill space do not move xRight; they get the current xRight here and
                // are placed again below.
                if(i.getFillAvailableSpace() == false)
                {
                    xRight -= frame.size.width + H_GAP;
                    xRightStaticWidth += frame.size.width + H_GAP;
                }
                frame.point.x = xRight;
                frame.point.y = getBounds().size.height / 2f - i.defaultSize().height / 2f;
                frame.size.width = i.defaultSize().width;
                i.setFrame(frame);
            }

            // Center the center items.
            double width = 0.0;
            for(ViToolbarItem i : mItemsCenter)
            {
                width += i.getFrame().size.width;
            }
            xCenter -= (width / 2);

            if(mItemsCenter.size() > 0)
            {
                // Adds the gaps between center items. Two 36-wide items move xCenter left by 36 +
                // 1.5.
                xCenter -= H_GAP * (mItemsCenter.size() - 1) / 2;
            }

            xCenter = Math.max(xCenter, mCenterMinLeft);

            for(ViToolbarItem i : mItemsCenter)
            {
                ViRect frame = i.getFrame();
                frame.point.x = xCenter;
                frame.point.y = getBounds().size.height / 2f - i.defaultSize().height / 2f;
                frame.size.width = i.defaultSize().width;
                i.setFrame(frame);
                xCenter += frame.size.width + H_GAP;
            }

            // The right items that should fill the available space stretch from the end of the center items (or the
            // left items) up to the static right items.
            for(ViToolbarItem i : mItemsRight)
            {
                if(i.getFillAvailableSpace())
                {
                    ViRect frame = i.getFrame();
                    if(mItemsCenter.size() > 0)
                    {
                        frame.point.x = xCenter;
                        // Stretches up to H_MARGIN before the border minus the static right items,
                        // but never below the default width.
                        frame.size.width = Math.max(i.defaultSize().width, (ViRect.right(getBounds()) - H_MARGIN)
                                - xCenter - xRightStaticWidth);
                    }
                    else
                    {
                        frame.point.x = mCenterMinLeft;
                        frame.size.width = Math.max(i.defaultSize().width, (ViRect.right(getBounds()) - H_MARGIN)
                                - mCenterMinLeft - xRightStaticWidth);
                    }
                    i.setFrame(frame);
                }
            }
        }
    }

    /**
     * Draws the toolbar.
     *
     * @param inGC is the graphics context that is used for drawing.
     * @param inRectangle specifies the rectangle that needs to be redrawn.
     */
    @Override
    public void draw(GC inGC, ViRect inRectangle)
    {
        setForegroundColor(mBgColorTop, inGC);
        setBackgroundColor(mBgColorBottom, inGC);
        // Gradient body first, then the 1-pixel highlight and shadow lines over it.
        fillRectangleWithGradient(mBackgroundRect, inGC, true);
        setBackgroundColor(BG_HIGHLIGHT, inGC);
        fillRectangle(mBackgroundHighlightRect, inGC);
        setBackgroundColor(BG_SHADOW, inGC);
        fillRectangle(mBackgroundShadowRect, inGC);
    }

    /**
     * Used for setting the frame. Initializes the bounds with the controls frame and arranges the items.
     *
     * @param inFrame is the frame of the control.
     */
    @Override
    public void setFrame(ViRect inFrame)
    {
        super.setFrame(inFrame);
        setBounds(inFrame.clone(true, true, false, false));
        setNeedsRedraw(true);
    }

    /**
     * Used for setting the bounds. Calculates the background rectangles and arranges the items.
     *
     * @param inBounds is the bounds of the control.
     */
    @Override
    public void setBounds(ViRect inBounds)
    {
        super.setBounds(inBounds);
        // The body is inset by 1 at the top and bottom to leave room for the highlight and shadow
        // lines.
        mBackgroundRect = new ViRect(0.0, 1.0, inBounds.size.width, inBounds.size.height - 2.0);
        mBackgroundHighlightRect = new ViRect(0.0, 0.0, inBounds.size.width, 1.0);
        mBackgroundShadowRect = new ViRect(0.0, inBounds.size.height - 1.0, inBounds.size.width, 1.0);
        arrangeItems();
    }

    /**
     * Not used.
     *
     * @param inFrame is the frame of the control.
     */
    @Override
    public void setUp(ViRect inFrame)
    {
    }

    /** {@inheritDoc} */
    @Override
    public ViSize defaultSize()
    {
        // The toolbar has no default size; its size comes only from setFrame.
        return null;
    }

    @Override
    public void mouseClick(ViMouseEvent event)
    {
        // Switch the focus back to the parent canvas.
        if (event.button1() == true)
        {
            // Only the first button returns focus to the canvas.
            getScene().getCanvas().setFocus();
        }
    }
}
