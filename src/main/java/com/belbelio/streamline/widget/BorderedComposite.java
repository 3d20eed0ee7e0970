package com.belbelio.streamline.widget;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.text.TextDrawing;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite which draws a border around its contents
 */
public class BorderedComposite extends Composite implements PaintListener
{
  /**
   * Gap in pixels between the title text and the top edge of the border.
   */
  private final int TITLE_PADDING = 2;

  /** The color of the border framing the widget */
  private Color mBorderColor;

  /** The padding inside of the window region */
  private int mHPadding;
  private int mVPadding;

  /** The rounded corner value */
  private int mHCornerRadius;
  private int mVCornerRadius;

  /**
   * The title assigned to this composite, or {@code null}
   * if no title is needed
   */
  private String mTitle;

  /**
   * Creates a new composite
   *  @param parent
   *            the parent composite
   */
  public BorderedComposite(Composite parent)
  {
    // Defaults are padding 5 and corner radius 8.
    this(parent, 5, 8);
  }

  /**
   * Creates a new composite
   * @param parent
   *            the parent composite
   * @param padding
   *            the padding inset from the border
   * @param cornerRadius
   *            the corner radius, or {@code 0} for no rounding
   */
  public BorderedComposite(Composite parent, int padding, int cornerRadius)
  {
    this(parent, padding, padding, cornerRadius, cornerRadius);
  }

  /**
   * Creates a new composite
   *
   * @param parent parent
   * @param hPadding horizontal padding
   * @param vPadding vertical padding
   * @param hCornerRadius horizontal corner radius, or {@code 0} for no rounding
   * @param vCornerRadius vertical corner radius, or {@code 0} for no rounding
   */
  public BorderedComposite(Composite parent, int hPadding, int vPadding, int hCornerRadius, int vCornerRadius)
  {
    this(parent, null, hPadding, vPadding, hCornerRadius, vCornerRadius);
  }

  /**
   * Creates a new composite with title
   *
   * @param parent parent
   * @param title border title
   */
  public BorderedComposite(Composite parent, String title)
  {
    this(parent, title, 5, 8);
  }

  /**
   * Creates a new composite with title, top offset and corner radius
   *
   * @param parent parent
   * @param title border title
   * @param padding padding
   * @param cornerRadius corner radius
   */
  public BorderedComposite(Composite parent, String title, int padding, int cornerRadius)
  {
    this(parent, title, padding, padding, cornerRadius, cornerRadius);
  }

  /**
   * Creates a new composite
   *
   * @param parent parent
   * @param title title
   * @param hPadding horizontal padding
   * @param vPadding vertical padding
   * @param hCornerRadius horizontal corner radius, or {@code 0} for no rounding
   * @param vCornerRadius vertical corner radius, or {@code 0} for no rounding
   */
  public BorderedComposite(Composite parent, String title, int hPadding, int vPadding,
                           int hCornerRadius, int vCornerRadius)
  {
    // Double buffering avoids flicker while the border is repainted.
    super(parent, SWT.DOUBLE_BUFFERED);
    mTitle = title;

    mHPadding = hPadding;
    mVPadding = vPadding;
    mHCornerRadius = hCornerRadius;
    mVCornerRadius = vCornerRadius;

    mBorderColor = Colors.getWidgetNormalShadow();

    setFont(Fonts.getNormal());

    addPaintListener(this);
  }

  /**
   * {@inheritDoc}
   *
   * @see Composite#computeTrim(int, int, int, int)
   */
  @Override
  public Rectangle computeTrim(int x, int y, int width, int height)
  {
    // Must mirror getClientArea: padding on every side, plus one font line and the title padding at
    // the top when a title is set, so that packed children get the client size they asked for.
    Rectangle bounds = super.computeTrim(x, y, width, height);

    bounds.x -= mHPadding;
    bounds.y -= mVPadding;
    bounds.width += 2 * mHPadding;
    bounds.height += 2 * mVPadding;

    if (mTitle != null && !mTitle.isEmpty())
    {
      int height1 = FontInfo.get(getFont()).getHeight() + TITLE_PADDING;
      bounds.y -= height1;
      bounds.height += height1;
    }

    return bounds;
  }

  /**
   * @return the borderColor
   */
  public Color getBorderColor()
  {
    return mBorderColor;
  }

  /**
   * {@inheritDoc}
   *
   * @see Composite#getClientArea()
   */
  @Override
  public Rectangle getClientArea()
  {
    // Insets the area by the padding on each side. With a non-empty title it also moves the top
    // down by one font height plus the title padding to leave room for the title.
    Rectangle bounds = super.getClientArea();

    bounds.x += mHPadding;
    bounds.y += mVPadding;
    bounds.width -= 2 * mHPadding;
    bounds.height -= 2 * mVPadding;

    if (mTitle != null && !mTitle.isEmpty())
    {
      int height = FontInfo.get(getFont()).getHeight() + TITLE_PADDING;
      bounds.y += height;
      bounds.height -= height;
    }

    return bounds;
  }

  /**
   * @return the hCornerRadius
   */
  public int getHCornerRadius()
  {
    return mHCornerRadius;
  }

  /**
   * @return the hPadding
   */
  public int getHPadding()
  {
    return mHPadding;
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return mTitle;
  }

  /**
   * @return the vCornerRadius
   */
  public int getVCornerRadius()
  {
    return mVCornerRadius;
  }

  /**
   * @return the vPadding
   */
  public int getVPadding()
  {
    return mVPadding;
  }

  /**
   * @return {@code true} if there is a title set
   */
  public boolean hasTitle()
  {
    // An empty title counts as no title, the same as in the layout checks.
    return mTitle != null && !mTitle.isEmpty();
  }

  /**
   * {@inheritDoc}
   *
   * @see PaintListener#paintControl(PaintEvent)
   */
  @Override
  public void paintControl(PaintEvent e)
  {
    // Undoing only the padding gives the border rectangle, whose top sits below the strip kept for
    // the title. The -1 keeps the right and bottom edges inside the area, since SWT strokes a
    // rectangle one pixel wider and taller than the size given.
    Rectangle bounds = getClientArea();
    int x = bounds.x - mHPadding;
    int y = bounds.y - mVPadding;
    int width = bounds.width + 2 * mHPadding - 1;
    int height = bounds.height + 2 * mVPadding - 1;

    // the font used for drawing the title
    Font font = getFont();

    // turn on anti-aliasing
    GC gc = new GC(e.gc);
    int antialias = gc.getAntialias();
    gc.setAntialias(SWT.ON);

    // draw the border
    gc.setForeground(mBorderColor);

    // Corners are rounded only when both radii are positive. The title is then inset by half the
    // horizontal radius so it clears the curved corner.
    if (mHCornerRadius > 0 && mVCornerRadius > 0) {
      gc.drawRoundRectangle(x, y, width, height, mHCornerRadius, mVCornerRadius);

      int inset = mHCornerRadius / 2;

      x += inset;
      width -= 2 * inset;
    } else
      gc.drawRectangle(x, y, width, height);

    // restore the anti-aliasing
    gc.setAntialias(antialias);

    // draw the title
    if (hasTitle()) {
      gc.setForeground(Colors.getWidgetForeground());

      // Leaves a one-pixel margin on each side of the title within the border width.
      String string = TextDrawing.truncateString(font, mTitle, width - 2, SWT.RIGHT);

      // The title's top is one font height plus TITLE_PADDING above the border's top edge.
      TextDrawing.drawString(gc,
                             string,
                             x + 1,
                             (y - FontInfo.get(font).getHeight()) - TITLE_PADDING,
                             SWT.LEFT,
                             true);
    }
  }

  /**
   * @param borderColor
   *            the borderColor to set
   */
  public void setBorderColor(Color borderColor)
  {
    // Only stores the color; it takes effect on the next paint.
    mBorderColor = borderColor;
  }

  /**
   * @param hCornerRadius
   *            the hCornerRadius to set
   */
  public void setHCornerRadius(int hCornerRadius)
  {
    mHCornerRadius = hCornerRadius;
  }

  /**
   * @param padding
   *            the hPadding to set
   */
  public void setHPadding(int padding)
  {
    mHPadding = padding;
  }

  /**
   * @param title
   *            the title to set
   */
  public void setTitle(String title)
  {
    // Switching between an empty and a non-empty title changes the client area, so the parent
    // needs a new layout and a redraw.
    mTitle = title;
    getParent().layout(true, true);
    redraw();
  }

  /**
   * @param cornerRadius
   *            the vCornerRadius to set
   */
  public void setVCornerRadius(int cornerRadius)
  {
    mVCornerRadius = cornerRadius;
  }

  /**
   * @param padding
   *            the vPadding to set
   */
  public void setVPadding(int padding)
  {
    mVPadding = padding;
  }
}
