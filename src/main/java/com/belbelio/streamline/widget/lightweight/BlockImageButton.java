/*
 * Draws its image centred in the block, shifted one pixel right and down while pressed, and swaps
 * in a greyed copy while disabled. A left press sets the pressed state, drags flip it as the
 * pointer leaves or re-enters the bounds, and a release that still finds it pressed and inside
 * tells every listener. The greyed copy is made on the first disabled paint and freed when the
 * block is removed from its parent.
 */
package com.belbelio.streamline.widget.lightweight;

import com.belbelio.streamline.gcwrapper.GC;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A block showing an image that acts as a button: a left click inside it tells the click
 * listeners. Disabled, it shows the image greyed and ignores clicks.
 */
public class BlockImageButton extends Block
{
    /**
     * Told when the button is clicked.
     */
    public interface IClickListener
    {
        void buttonClicked(BlockImageButton _button);
    }

    private final Image mImage;
    /**
     * Null until the block is first painted disabled; made from mImage in paintSelf and disposed
     * in wasRemoved.
     */
    private Image mDisabledImage;
    private final List<IClickListener> mListeners = new ArrayList<>();
    private String mToolTip;
    private boolean mPressed;

    public BlockImageButton(Image _image)
    {
        mImage = _image;
    }

    public void addClickListener(IClickListener _listener)
    {
        // Adding the same listener twice keeps one entry, so it is told once per click.
        if (!mListeners.contains(_listener))
        {
            mListeners.add(_listener);
        }
    }

    /**
     * @return the tool tip set on the button, or null
     */
    public String getToolTip()
    {
        return mToolTip;
    }

    @Override
    public void setToolTip(String _toolTip)
    {
        mToolTip = _toolTip;
        super.setToolTip(_toolTip);
    }

    @Override
    public Point getPreferredSize(int _widthHint, int _heightHint)
    {
        Rectangle bounds = mImage.getBounds();
        // A hint of -1 means no hint; for example a 16x16 image with width hint 40 and no height
        // hint asks for 40x16.
        return new Point(_widthHint != -1 ? _widthHint : bounds.width, _heightHint != -1 ? _heightHint : bounds.height);
    }

    @Override
    protected void paintSelf(GC _gc)
    {
        super.paintSelf(_gc);
        Image image = mImage;
        if (!isEnabled())
        {
            if (mDisabledImage == null)
            {
                mDisabledImage = new Image(mImage.getDevice(), mImage, SWT.IMAGE_DISABLE);
            }
            image = mDisabledImage;
        }
        Rectangle bounds = image.getBounds();
        // Integer centring; for example a block 24 wide with a 16-wide image draws at x 4, or 5
        // while pressed.
        int offset = mPressed ? 1 : 0;
        _gc.drawImage(image, (getWidth() - bounds.width) / 2 + offset, (getHeight() - bounds.height) / 2 + offset);
    }

    @Override
    protected void mouseDown(Point _where, int _button, int _stateMask, int _count)
    {
        if (_button == 1 && isEnabled())
        {
            mPressed = true;
            repaint();
        }
    }

    @Override
    protected void mouseDrag(Point _where, int _button, int _stateMask)
    {
        boolean inside = getLocalBounds().contains(_where);
        // Repaints only when the pressed state actually flips, so moving inside the button redraws
        // nothing.
        if (_button == 1 && isEnabled() && mPressed != inside)
        {
            mPressed = inside;
            repaint();
        }
    }

    @Override
    protected void mouseUp(Point _where, int _button, int _stateMask, int _count)
    {
        // Worked out before mPressed is cleared, since a release after dragging outside must not
        // count as a click.
        boolean clicked = mPressed && getLocalBounds().contains(_where);
        if (mPressed)
        {
            mPressed = false;
            repaint();
        }
        if (clicked)
        {
            // Iterates a copy so a listener may add listeners while being told.
            for (IClickListener listener : new ArrayList<>(mListeners))
            {
                listener.buttonClicked(this);
            }
        }
    }

    @Override
    protected void wasRemoved(Block _parent)
    {
        super.wasRemoved(_parent);
        if (mDisabledImage != null)
        {
            mDisabledImage.dispose();
            mDisabledImage = null;
        }
    }
}
