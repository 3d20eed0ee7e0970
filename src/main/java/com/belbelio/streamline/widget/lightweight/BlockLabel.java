/*
 * Draws its text on one line in the normal font, grey when disabled, centred vertically, and asks
 * for the text extent plus a 4-pixel margin on every side.
 */
package com.belbelio.streamline.widget.lightweight;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;

/**
 * A block showing one line of text.
 */
public class BlockLabel extends Block
{
    private static final int MARGIN = 4;

    private final String mText;
    private final int mAlignment;
    private final Font mFont = Fonts.getNormal();

    /**
     * @param _alignment SWT.LEFT, SWT.CENTER or SWT.RIGHT; the text is centred vertically
     */
    public BlockLabel(String _text, int _alignment)
    {
        // Null text is kept as an empty string so measuring and drawing never see null.
        mText = _text == null ? "" : _text; //$NON-NLS-1$
        mAlignment = _alignment;
    }

    @Override
    public Point getPreferredSize(int _widthHint, int _heightHint)
    {
        Point size = FontInfo.get(mFont).getExtent(mText);
        // For example text measuring 50x15 with no hints asks for 58x23.
        return new Point(_widthHint != -1 ? _widthHint : size.x + 2 * MARGIN,
                _heightHint != -1 ? _heightHint : size.y + 2 * MARGIN);
    }

    @Override
    protected void paintSelf(GC _gc)
    {
        super.paintSelf(_gc);
        FontInfo info = FontInfo.get(mFont);
        int width = info.getWidth(mText);
        int x;
        // CENTER ignores the margin and RIGHT keeps it; in a block 100 wide with text 50 wide,
        // CENTER draws at 25, RIGHT at 46 and any other alignment at 4.
        switch (mAlignment)
        {
            case SWT.CENTER:
                x = (getWidth() - width) / 2;
                break;
            case SWT.RIGHT:
                x = getWidth() - MARGIN - width;
                break;
            default:
                x = MARGIN;
                break;
        }
        _gc.setFont(mFont);
        _gc.setForeground(isEnabled() ? Colors.getWidgetForeground() : Colors.getGray());
        // Centres on the font height rather than this text's extent, so labels in the same font
        // line up.
        _gc.drawText(mText, x, (getHeight() - info.getHeight()) / 2, SWT.DRAW_TRANSPARENT);
    }
}
