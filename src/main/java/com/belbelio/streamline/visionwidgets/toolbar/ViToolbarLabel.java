package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

/**
 * Toolbar item that draws a text value, optionally preceded by an icon, inside four margins. The
 * text goes in mLabelRect, which setBounds and setLabelMargins recompute from the bounds.
 */
public class ViToolbarLabel extends ViToolbarItem
{
    private String mValue; // value of the label
    private int mTextAlignment; // text alignment

    private double mMarginTop = 0.0; // margin around the label
    private double mMarginRight = 0.0;
    private double mMarginBottom = 0.0;
    private double mMarginLeft = 0.0;

    private Image mIcon = null; // optional icon for the label
    private ViRect mIconSourceRect = null; // icon source rect
    private ViRect mIconDestRect = null; // icon destination rect

    private ViColor mBackgroundColor; // background color
    private ViColor mForegroundColor; // foreground color

    private ViRect mLabelRect; // label rect

    /**
     * Constructor.
     */
    public ViToolbarLabel()
    {
        super();

        setValue(""); //$NON-NLS-1$

        // mLabelRect starts as the item bounds, so draw and defaultSize have a rect before
        // setBounds recomputes it.
        mLabelRect = getBounds();
    }

    /**
     * Constructor with a text alignment.
     * 
     * @param value text alignment
     */
    public ViToolbarLabel(int value)
    {
        super(value);

        setValue(""); //$NON-NLS-1$

        mLabelRect = getBounds();
    }

    /**
     * Constructor with an Action model element.
     * 
     * @param value action model element
     */
    public ViToolbarLabel(Action value)
    {
        // setValue is not called here, so mValue stays null and calculateLabelRect treats the
        // label as filling the available space.
        super(value);

        mLabelRect = getBounds();
    }

    /**
     * Constructor with an Action model element and a text alignment.
     * 
     * @param actionValue action model element
     * @param alignmentValue text alignment
     */
    public ViToolbarLabel(Action actionValue, int alignmentValue)
    {
        super(actionValue, alignmentValue);

        mLabelRect = getBounds();
    }

    /**
     * Constructor with a text value and a text alignment.
     * 
     * @param value text value
     * @param alignment text alignment
     */
    public ViToolbarLabel(String value, int alignment)
    {
        super(alignment);

        setValue(value);

        mLabelRect = getBounds();
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        // Fill the background rect with the background color
        if (mBackgroundColor != null) {
            setBackgroundColor(mBackgroundColor, gc);
            fillRectangle(getBounds(), gc);
        }

        // Draw the icon if present
        if (mIcon != null) {
            drawImage(gc, mIcon, mIconSourceRect, mIconDestRect);
        }

        // Draw the label text
        if (mForegroundColor != null) {
            setForegroundColor(mForegroundColor, gc);
        }
        else {
            setForegroundColor(ViColor.blackColor(), gc);
        }

        // Draw in the rect calculated in setBounds()
        drawStringInRect(gc, mValue, mLabelRect, mTextAlignment, true, true);
    }

    /**
     * Getter for the value of the text label.
     * 
     * @return text value
     */
    public String getValue()
    {
        return mValue;
    }

    /**
     * Setter for the value of the text label.
     * 
     * @param value text value
     */
    public void setValue(String value)
    {
        this.mValue = value;

        // The value is also the tooltip, so changing the text changes the hover tooltip too.
        super.mTooltip = value;
    }

    /**
     * Returns the text alignment of the text label.
     * 
     * @return text alignment
     */
    public int getTextAlignment()
    {
        return mTextAlignment;
    }

    /**
     * Sets the text alignment of the ViToolbarLabel.
     * 
     * @param value text alignment
     */
    public void setTextAlignment(int value)
    {
        mTextAlignment = value;
    }

    /**
     * Sets the icon of the ViToolbarLabel.
     * 
     * @param image the new icon of the label
     */
    public void setIcon(Image image)
    {
        // The image must not be null, because its data is read at once to size the source rect.
        mIcon = image;

        mIconSourceRect = new ViRect(0, 0, mIcon.getImageData().width, mIcon.getImageData().height);

        calculateIconRect();
    }

    /**
     * Sets the top, right, bottom and left margins around the icon and eventual text label.
     * 
     * @param top margin top
     * @param right margin right
     * @param bottom margin bottom
     * @param left margin left
     */
    public void setLabelMargins(double top, double right, double bottom, double left)
    {
        mMarginTop = top;
        mMarginRight = right;
        mMarginBottom = bottom;
        mMarginLeft = left;

        // Only the label rect is recomputed here. The icon rect keeps its previous left margin
        // until setBounds runs.
        calculateLabelRect();
    }

    /**
     * Returns the background color of the toolbar label.
     * 
     * @return background color
     */
    public ViColor getBackgroundColor()
    {
        return mBackgroundColor;
    }

    /**
     * Sets the background color of the toolbar label.
     * 
     * @param color backgound color
     */
    public void setBackgroundColor(ViColor color)
    {
        mBackgroundColor = color;
    }

    /**
     * Returns the foreground color of the toolbar label.
     * 
     * @return foreground color
     */
    public ViColor getForegroundColor()
    {
        return mForegroundColor;
    }

    /**
     * Sets the foreground color of the text label of the item.
     * 
     * @param value foreground color
     */
    public void setForegroundColor(ViColor value)
    {
        mForegroundColor = value;
    }

    /**
     * With an icon, the text starts 5 units right of it: left margin 4 and a 16-wide icon give x =
     * 25. When filling, the width is the bounds width minus both margins. Otherwise the width
     * follows the text as measured in the normal font.
     */
    private void calculateLabelRect()
    {
        // The label has to fill up all available space
        if (getFillAvailableSpace() || mValue == null) {
            if (mIconDestRect != null)
                mLabelRect = new ViRect(mMarginLeft + mIconDestRect.size.width + 5.0, mMarginTop, getBounds().size.width
                        - mMarginLeft - mMarginRight, getBounds().size.height - mMarginTop - mMarginBottom);
            else
                mLabelRect = new ViRect(mMarginLeft, mMarginTop, getBounds().size.width - mMarginLeft - mMarginRight,
                        getBounds().size.height - mMarginTop - mMarginBottom);
        }
        else {
            if (mIconDestRect != null)
                mLabelRect = new ViRect(mMarginLeft + mIconDestRect.size.width + 5.0, mMarginTop, TextMeasurer
                        .getExtent(Fonts.getNormal(), mValue).x, getBounds().size.height - mMarginTop
                        - mMarginBottom);
            else
                mLabelRect = new ViRect(mMarginLeft, mMarginTop, TextMeasurer.getExtent(Fonts.getNormal(), mValue).x,
                        getBounds().size.height - mMarginTop - mMarginBottom);
        }
    }

    /**
     * Centres the icon vertically in the bounds. A height of 20 and a 16-high icon give y = 2.
     * Without an icon the previous rect is kept.
     */
    private void calculateIconRect()
    {
        if (mIcon != null)
            mIconDestRect = new ViRect(mMarginLeft, (getBounds().size.height / 2.0) - (mIconSourceRect.size.height / 2.0),
                    mIconSourceRect.size.width, mIconSourceRect.size.height);
    }

    @Override
    public void setBounds(ViRect value)
    {
        super.setBounds(value);

        // The label rect reads only the icon width from mIconDestRect, and that width does not
        // change with the bounds, so the label rect can be computed first.
        calculateLabelRect();
        calculateIconRect();
    }

    @Override
    public ViSize defaultSize()
    {
        // The width is the text rect plus both margins. The height is fixed at 20.
        return new ViSize(mLabelRect.size.width + mMarginLeft + mMarginRight, 20.0);
    }

    /**
     * The margin setters only store the value. Nothing is recomputed until setBounds or
     * setLabelMargins.
     */
    public void setMarginLeft(double value)
    {
        mMarginLeft = value;
    }

    public void setMarginRight(double value)
    {
        mMarginRight = value;
    }

    public void setMarginTop(double value)
    {
        mMarginTop = value;
    }

    public void setMarginBottom(double value)
    {
        mMarginBottom = value;
    }
}
