/*
 * Adds a drop-down menu to a toolbar button. The parent class draws the button, then a small
 * triangle is filled on top of it, and a left click opens the SWT menu that the action's menu
 * creator supplies, placed just below the button. The triangle path is rebuilt when the button
 * state changes, so it sits one pixel lower while the button is pressed. In dual mode the area
 * left of x = 30 acts as the plain button and only the part from x = 30 rightwards opens the menu,
 * with a faint separator line drawn at that position.
 */
package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;

public class ViToolbarMenu extends ViToolbarButton implements MenuListener
{
    private ViPath mPath; // path to draw the menu triangle
    /**
     * When true, the item is split at x = 30 into a button part and a menu part; mouseDown,
     * mouseMove and draw all test it.
     */
    private boolean mDualMode = false;

    /**
     * Set by menuShown and cleared by menuHidden; mouseDown checks it so a click while the menu is
     * up does not open a second one.
     */
    private boolean mMenuVisible = false; // flag for a shown menu

    public ViToolbarMenu()
    {
        super();
    }

    public ViToolbarMenu(ImageDescriptor imageDescriptor)
    {
        super(imageDescriptor);
    }

    public ViToolbarMenu(ImageDescriptor imageDescriptor, int alignment)
    {
        super(imageDescriptor, alignment);
    }

    public ViToolbarMenu(Action actionValue)
    {
        super(actionValue);
    }

    public ViToolbarMenu(Action actionValue, int alignment)
    {
        super(actionValue, alignment);
    }

    private void createPath()
    {
        int offset = 0;

        if (mPath == null)
            mPath = new ViPath(this);
        else
            mPath.clear();

        // shift the triangle down while the button is depressed
        if (mState == DEPRESSED) offset = 1;

        // The triangle has fixed item-local points: a base from x 35 to 43 at y 12 and its tip at
        // (39, 18), each plus the offset.
        mPath.moveToPoint(new ViPoint(35.0, 12 + offset));
        mPath.addLineToPoint(new ViPoint(43.0, 12 + offset));
        mPath.addLineToPoint(new ViPoint(39.0, 18 + offset));
        mPath.closePath();
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        super.draw(gc, inRect);

        // The path is built lazily on the first draw; after that only mouseDown and menuHidden
        // rebuild it, which is how the pressed offset is applied and then undone.
        if (mPath == null) createPath();

        // fill in the menu triangle
        if (mEnabled)
            setBackgroundColor(ViColor.blackColor(), gc);
        else
            setBackgroundColor(ViColor.midGrayColor(), gc);

        setAntialiasing(true, gc);
        fillPath(mPath, gc);
        setAntialiasing(false, gc);

        // in dual mode, draw a vertical separator
        if (isDualMode()) {
            setDrawingOpacity(0.25, gc);
            // A one-pixel-wide line at x = 30, inset 5 pixels from the top and bottom, drawn at
            // 25% opacity and then reset to full.
            fillRectangle(new ViRect(30.0, 5.0, 1, getBounds().size.height - 10.0), gc);
            setDrawingOpacity(1.0, gc);
        }
    }

    /**
     * Shows an appropriate menu for this toolbar button.
     */
    private void showMenu()
    {
        // Without an action there is no menu creator, so nothing opens.
        if (mAction == null) {
            return;
        }

        Menu menu = mAction.getMenuCreator().getMenu(getScene().getCanvas());

        // The canvas origin in display coordinates is added to the item's translated left and
        // bottom edges, so the menu's top-left corner lands directly under the button on screen.
        Point canvasPoint = getScene().getCanvas().toDisplay(new Point(0, 0));
        Point pos = new Point((int)translateX(getBounds().point.x) + canvasPoint.x, (int)translateY(ViRect
                .bottom(getBounds())) + canvasPoint.y);

        menu.setLocation(pos);
        menu.setVisible(true);
        // menuHidden is what returns the button to NORMAL and lowers mMenuVisible once the menu
        // closes.
        menu.addMenuListener(this);
    }

    public void menuHidden(MenuEvent e)
    {
        getScene().resetMouseTarget();
        setButtonState(NORMAL);
        createPath();
        mMenuVisible = false;
    }

    public void menuShown(MenuEvent e)
    {
        mMenuVisible = true;
    }

    @Override
    public void mouseDown(ViMouseEvent event)
    {
        super.mouseDown(event);

        if (mEnabled && event.button1()) {
            if (isDualMode()) {
                // in dual mode, only the area right of the separator opens the menu
                if (ViRect.isPointInRect(event.localPoint(), new ViRect(30.0, 0.0,
                        getBounds().size.width - 30.0, getBounds().size.height))) {
                    if (!mMenuVisible)
                        showMenu();
                }
            }
            else {
                if (ViRect.isPointInRect(event.localPoint(), getBounds())) {
                    if (!mMenuVisible)
                        showMenu();
                }
            }

            // These steps run for every enabled left click, whether or not a menu opened, so the
            // button and the lowered triangle stay pressed until menuHidden resets them.
            setButtonState(DEPRESSED);
            calculateIconDestRect();
            createPath();
            setNeedsRedraw(true);
            getScene().redraw();
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event)
    {
        // react just like the normal button in a single button mode
        if (!isDualMode())
            super.mouseMove(event);
        else {
            super.mouseMove(event);

            // Over the menu part the cursor becomes an arrow, and over the button part a hand,
            // which marks where the split lies.
            if (ViRect.isPointInRect(event.localPoint(), new ViRect(30.0, 0.0,
                    getBounds().size.width - 30.0, getBounds().size.height))) {
                setMouseCursor(SWT.CURSOR_ARROW);
            }
            else {
                setMouseCursor(SWT.CURSOR_HAND);
            }
        }
    }

    @Override
    public ViSize defaultSize()
    {
        return new ViSize(48.0, 29.0);
    }

    public boolean isDualMode()
    {
        return mDualMode;
    }

    public void setDualMode(boolean dualMode)
    {
        this.mDualMode = dualMode;
    }
}
