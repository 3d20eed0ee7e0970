/*
 * Lays out its visible children in one row from the left, each at its own preferred width or a
 * PrecisionLayoutData width hint, spaced by GAP and centred vertically below a one-pixel divider
 * painted along the top. The block is its own layout, so preferred size and placement share
 * sizeOf.
 */
package com.belbelio.streamline.widget.lightweight;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.graphics.Point;

/**
 * A strip of blocks placed left to right, each at its preferred width (or the width hint of its
 * PrecisionLayoutData) and centred vertically, with a divider line along the top.
 */
public class BlockToolbar extends Block implements IBlockLayout
{
    private static final int H_MARGIN = 4;
    private static final int V_MARGIN = 2;
    private static final int GAP = 4;

    public BlockToolbar()
    {
        setBackgroundColor(Colors.getWidgetBackground());
        setLayout(this);
    }

    @Override
    public Point getPreferredSize(Block _target, int _widthHint, int _heightHint)
    {
        int width = 2 * H_MARGIN;
        int height = 0;
        int count = 0;
        for (Block child : getChildren())
        {
            if (child.isVisible())
            {
                Point size = sizeOf(child);
                // GAP goes only between children: widths 30 and 40 give 2 * 4 + 30 + 4 + 40 = 82.
                width += size.x + (count++ > 0 ? GAP : 0);
                height = Math.max(height, size.y);
            }
        }
        // The extra pixel is the divider row.
        return new Point(_widthHint != -1 ? _widthHint : width, _heightHint != -1 ? _heightHint : height + 2 * V_MARGIN + 1);
    }

    @Override
    public Point getMinimumSize(Block _target, int _widthHint, int _heightHint)
    {
        return getPreferredSize(_target, _widthHint, _heightHint);
    }

    @Override
    public void layout(Block _target)
    {
        int x = H_MARGIN;
        // Height left below the divider row.
        int height = getHeight() - 1;
        for (Block child : getChildren())
        {
            if (child.isVisible())
            {
                Point size = sizeOf(child);
                // Children taller than the space inside the margins are cut to it.
                int h = Math.min(size.y, Math.max(0, height - 2 * V_MARGIN));
                // Centres below the divider: toolbar height 29 leaves 28, so a 20-pixel child gets
                // y = 1 + 4 = 5.
                child.setBounds(x, 1 + (height - h) / 2, size.x, h);
                x += size.x + GAP;
            }
        }
    }

    /** A child's preferred size, but for the width a {@link PrecisionLayoutData} width hint gives it. */
    private static Point sizeOf(Block _child)
    {
        Point size = _child.getPreferredSize(-1, -1);
        if (_child.getLayoutData() instanceof PrecisionLayoutData data && data.getWidthHint() != -1)
        {
            size.x = data.getWidthHint();
        }
        return size;
    }

    @Override
    protected void paintSelf(GC _gc)
    {
        super.paintSelf(_gc);
        _gc.setForeground(Colors.getWidgetNormalShadow());
        _gc.drawLine(0, 0, getWidth(), 0);
    }
}
