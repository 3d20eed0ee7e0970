/*
 * Draws a small rounded box showing the timeline's current time-per-pixel resolution; a left click
 * opens a menu of the zoom controller's scales and applies the chosen one. The constructor sizes
 * the view from the text extent of a sample string, then builds an outline path and a downward
 * arrow path. draw fills these paths on every repaint, CTMupdated rebuilds them and dispose
 * releases them. mMenuVisible records that showMenu opened the menu; mouseDown and widgetSelected
 * clear it. widgetSelected passes the chosen item's ID to the zoom controller as the new scale.
 */
package com.belbelio.streamline.editortabs.timeline.infopanel;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMenu;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The resolution display view shows the approximate temporal resolution of the timeline view as a
 * measurement, in time-per-pixel.
 * 
 */
public class ResolutionDisplayView extends ViView implements SelectionListener
{
    // ====================================
    // FIELDS
    // ========================================================
    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * Must stay twice CORNER_RADIUS so each quarter arc joins the straight edges, which
     * calculatePath starts and ends CORNER_RADIUS away from each corner.
     */
    private static final float CORNER_DIAMETER = 6.0f;

    private static final float CORNER_RADIUS = 3.0f;

    /**
     * Fill of the rounded box; the arrow is filled afterwards in the darker ARROW_COLOR on top of
     * it.
     */
    private static final ViColor BG_COLOR = new ViColor(0.45, 0.45, 0.45);

    private static final ViColor ARROW_COLOR = new ViColor(0.1, 0.1, 0.1);

    // ============================ NON-GENERATED, NON-FINAL FIELDS
    // ============================
    private TimelineScene mScene;

    /**
     * Box size in the view's own coordinates, assigned only in the constructor; calculatePath does
     * nothing while it is null.
     */
    private ViRect mBox;

    /**
     * Area for the resolution text, inset 3 px from the left and as tall as the box.
     */
    private ViRect mTextRect;

    private ViPath mPath;

    private ViPath mPathArrow;

    /**
     * Set when showMenu displays the menu and cleared by a selection or by the next mouseDown; a
     * left press opens the menu only while it is false.
     */
    private boolean mMenuVisible = false;

    // ============================== CONSTRUCTORS
    // ===============================
    /**
     * Creates a new ResolutionDisplayView.
     * 
     * @param parent
     *            parent view
     * @param frame
     *            view frame
     * @param scene
     *            timeline view that owns this view
     */
    public ResolutionDisplayView(ViView parent, ViRect frame, TimelineScene scene)
    {
        super(parent);
        init(frame);
        mScene = scene;

        // mBox is only assigned here, so this branch runs during construction. The frame is sized
        // to the small-font extent of "000ms" plus 18 px of width and 4 px of height. For example,
        // an extent of 30x12 gives a 48x16 frame and box, and a text area starting at x 3 that is
        // 38 px wide.
        if (mBox == null)
        {
            Point p = TextMeasurer.getExtent(Fonts.getSmall(), "000ms"); //$NON-NLS-1$
            // setFrame is overridden here, so this call also resets the bounds.
            setFrame(new ViRect(getFrame().point.x, getFrame().point.y, p.x + 18, p.y + 4));
            mBox = new ViRect(0, 0, p.x + 18, p.y + 4);
            mTextRect = new ViRect(3, 0, p.x + 8, p.y + 4);
        }

        // Called after mBox is set, because calculatePath returns early without a box.
        calculatePath();

        registerForMouseEvents();
        setRejectMouseTarget(true);
    }

    // ================================== METHODS
    // ==================================================

    // ViView overrides
    // --------------------------------------------------------------------------

    @Override
    public void dispose()
    {
        // The null checks cover paths that calculatePath never created; clearing the fields keeps
        // a repeated dispose from releasing them again.
        if (mPath != null)
        {
            mPath.dispose();
            mPath = null;
        }

        if (mPathArrow != null)
        {
            mPathArrow.dispose();
            mPathArrow = null;
        }
        super.dispose();
    }

    /**
     * Generates an SWT path that describes the outline of this view.
     */
    private void calculatePath()
    {
        // Without a scene or a box there is nothing to build, and both paths may remain null.
        if (getScene() == null || mBox == null)
            return;

        // box
        if (mPath == null)
        {
            mPath = new ViPath(this);
        }
        else
        {
            // An existing path is cleared and reused rather than replaced.
            mPath.clear();
        }

        // Starting below the top-left corner, the outline alternates quarter arcs and straight
        // edges around the top-left, top-right, bottom-right and bottom-left corners. The arcs
        // start at 180, 90, 0 and 270 degrees, and each sweeps -90.
        mPath.moveToPoint(new ViPoint(0, CORNER_RADIUS));
        mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180, -90, false);
        mPath.addLineToPoint(new ViPoint(mBox.size.width - CORNER_RADIUS, 0));
        mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90, -90, false);
        mPath.addLineToPoint(new ViPoint(mBox.size.width, mBox.size.height - CORNER_RADIUS));
        mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0, -90, false);
        mPath.addLineToPoint(new ViPoint(CORNER_RADIUS, mBox.size.height));
        mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270, -90, false);
        mPath.closePath();

        // arrow
        if (mPathArrow == null)
        {
            mPathArrow = new ViPath(this);
        }
        else
        {
            mPathArrow.clear();
        }

        // A downward-pointing triangle 8 px wide and 6 px tall near the right edge; for a 48 px
        // wide box its corners are (37,5), (41,11) and (45,5).
        mPathArrow.moveToPoint(new ViPoint(mBox.size.width - 11, 5));
        mPathArrow.addLineToPoint(new ViPoint(mBox.size.width - 7, 11));
        mPathArrow.addLineToPoint(new ViPoint(mBox.size.width - 3, 5));
        mPathArrow.closePath();
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#draw(org.eclipse.swt.graphics.GC,
     * com.belbelio.streamline.vision.ViRect) */
    @Override
    public void draw(GC gc, ViRect inRect)
    {
        setFont(Fonts.getSmall(), gc);
        setBackgroundColor(BG_COLOR, gc);
        // Antialiasing is enabled only while filling the two paths and turned off again before the
        // text is drawn.
        setAntialiasing(true, gc);
        fillPath(mPath, gc);
        setBackgroundColor(ARROW_COLOR, gc);
        fillPath(mPathArrow, gc);
        setAntialiasing(false, gc);

        setForegroundColor(ViColor.blackColor(), gc);
        // The label shows the zoom controller's current scale, formatted the same way as the menu
        // items.
        drawStringInRect(gc,
                Common.formatResolution(mScene.getZoomController().getScale(), false),
                mTextRect, SWT.LEFT, true, true);
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#mouseDown(com.belbelio.streamline.vision.
     * ViMouseEvent) */
    @Override
    public void mouseDown(ViMouseEvent event)
    {
        // Any press other than a left press while the menu is closed, including a second left
        // press, only clears the flag, so the following left press opens the menu again.
        if (event.button1() && !mMenuVisible)
        {
            showMenu();
        }
        else
        {
            mMenuVisible = false;
        }
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#mouseMove(com.belbelio.streamline.vision.
     * ViMouseEvent) */
    @Override
    public void mouseMove(ViMouseEvent event)
    {
        getScene().setToolTip(ResolutionDisplayView_LS.TOOLTIP);

    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#mouseLeave(com.belbelio.streamline.vision.
     * ViMouseEvent) */
    @Override
    public void mouseLeave(ViMouseEvent event)
    {
        getScene().setToolTip(EMPTY);
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#setFrame(com.belbelio.streamline.vision.ViRect) */
    @Override
    public void setFrame(ViRect frame)
    {
        super.setFrame(frame);
        // The bounds are rebuilt from each new frame, so getBounds, used for placing the menu,
        // follows the frame.
        setBounds(frame.clone(true, true, false, false));
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#CTMupdated() */
    @Override
    protected void CTMupdated()
    {
        // Both paths are rebuilt every time CTMupdated is called.
        calculatePath();
    }

    // ------------------------------------------------------------------------------
    // ---------------------------

    /**
     * Signal that the model object has changed. The new scene reference is used to access shared
     * resources.
     * 
     * @param scene
     *            the new scene
     */
    public void setScene(TimelineScene scene)
    {
        mScene = scene;

    }

    // --------------------------------------------------------------------------------------------

    /**
     * Show the resolution menu.
     */
    private void showMenu()
    {
        ViMenu menu;
        try
        {
            // If the menu cannot be created, nothing opens and mMenuVisible stays unchanged.
            menu = new ViMenu(mScene);
        }
        catch (Exception e)
        {
            return;
        }

        int currentScale = mScene.getZoomController().getScale();
        // One checkable item per available scale; only the item equal to the current scale is
        // checked. Each item's ID holds its scale, which widgetSelected reads back.
        for (int i = 0; i < mScene.getZoomController().getScales().length; i++)
        {
            MenuItem scaleItem = new MenuItem(menu.getSWTMenu(), SWT.CHECK);
            int scale = mScene.getZoomController().getScales()[i];
            scaleItem.setSelection(scale == currentScale);
            scaleItem.setText(Common.formatResolution(scale, false));
            scaleItem.setID(scale);
            scaleItem.addSelectionListener(this);
        }

        // The menu opens at the view's left edge, 5 px below its bottom, in display coordinates.
        // For example, a canvas at display (100,200) with translateX(0) = 10 and a translated
        // bottom of 30 gives (110,235).
        ViPoint canvasPoint = getScene().getCanvas().toDisplay(new ViPoint(0, 0));
        ViPoint pos = new ViPoint(new ViPoint(translateX(0) + canvasPoint.x, translateY(ViRect
                .bottom(getBounds())) + canvasPoint.y + 5/* offset */));

        menu.setLocation(pos);
        menu.setVisible(true);
        mMenuVisible = true;
    }

    /**
     * @see SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        MenuItem item = (MenuItem)e.widget;
        // The ID set in showMenu is the scale value itself, so it can be passed straight to
        // setScale.
        mScene.getZoomController().setScale(item.getID());
        mMenuVisible = false;
        // Counts each scale chosen through this menu.
        AnalyticsCollector.addToCount("streamline", "timeline_toolbar_display_set_scale", 1); //$NON-NLS-1$
    }

    /**
     * @see SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }
}
