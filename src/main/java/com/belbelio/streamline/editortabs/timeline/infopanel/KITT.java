package com.belbelio.streamline.editortabs.timeline.infopanel;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.graphics.GC;

/**
 * A strip of lights with one bright light sweeping back and forth, one step on each update, with
 * a fading trail: it shows that live data is arriving. It can be hidden, and its colour changed
 * (for example while the capture is buffering).
 */
public class KITT extends ViView
{
    private static final int ELEMENT_WIDTH = 6;
    private static final int ELEMENT_GAP = 2;
    /** How many lights the trail fades over. */
    private static final double TRAIL = 3.0;
    private static final String EMPTY = ""; //$NON-NLS-1$

    private static ViColor defaultColor()
    {
        return new ViColor(0, 170, 255);
    }

    private ViColor mElementColor = defaultColor();
    private String mTooltip = EMPTY;
    private boolean mHidden;
    private int mPosition;
    private int mDirection = 1;

    public KITT(final ViView _parent, final ViRect _frame)
    {
        super(_parent);
        registerForMouseEvents();
        init(_frame);
    }

    private int elementCount()
    {
        return Math.max(1, (int) ((getBounds().size.width + ELEMENT_GAP) / (ELEMENT_WIDTH + ELEMENT_GAP)));
    }

    public void setTooltip(final String _tooltip)
    {
        mTooltip = (_tooltip != null) ? _tooltip : EMPTY;
    }

    public void setHidden(final boolean _hidden)
    {
        if (mHidden != _hidden)
        {
            mHidden = _hidden;
            setNeedsRedraw(true);
        }
    }

    public void setElementColor(final ViColor _color)
    {
        mElementColor = _color;
        setNeedsRedraw(true);
    }

    public void setElementColorToDefault()
    {
        setElementColor(defaultColor());
    }

    /** Moves the bright light one step, turning at the ends. */
    public void update()
    {
        final int count = elementCount();
        if (count > 1)
        {
            if (((mPosition + mDirection) < 0) || ((mPosition + mDirection) >= count))
            {
                mDirection = -mDirection;
            }
            mPosition += mDirection;
        }
        setNeedsRedraw(true);
    }

    @Override
    public void draw(final GC _gc, final ViRect _inRect)
    {
        if (mHidden)
        {
            return;
        }
        final ViRect bounds = getBounds();
        final int count = elementCount();
        final int height = (int) bounds.size.height;
        for (int i = 0; i < count; i++)
        {
            // Lights behind the sweep fade out; the lights ahead of it stay dark.
            final int behind = (mPosition - i) * mDirection;
            final double level = ((behind >= 0) && (behind < TRAIL)) ? (1.0 - (behind / TRAIL)) : 0.0;
            final ViColor color = ViColor.darkenColor(mElementColor, 0.8 * (1.0 - level));
            _gc.setBackground(Colors.create(color.toSWTRGB()));
            _gc.fillRectangle((int) bounds.point.x + i * (ELEMENT_WIDTH + ELEMENT_GAP), (int) bounds.point.y, ELEMENT_WIDTH, height);
        }
    }

    @Override
    public void mouseMove(final ViMouseEvent _event)
    {
        getScene().setToolTip(mTooltip);
    }

    @Override
    public void mouseLeave(final ViMouseEvent _event)
    {
        getScene().setToolTip(EMPTY);
    }
}
