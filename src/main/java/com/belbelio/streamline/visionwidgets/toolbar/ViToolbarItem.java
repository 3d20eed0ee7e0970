package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViScene;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.visionwidgets.ViWidget;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;

/**
 * The base item used in toolbars. It can be aligned and can be set to fill the available space.
 */
public class ViToolbarItem extends ViWidget implements IPropertyChangeListener
{
    /**
     * Expected to be ViToolbar.LEFT, RIGHT or CENTER; the toolbar lays out anything else as left.
     */
    private int mAlignment;
    /**
     * Set by ViToolbar.addItem in order of addition.
     */
    private int mToolbarItemId;
    protected Action mAction = null;
    protected boolean mEnabled = true;
    protected boolean mFillAvailableSpace = false;
    /**
     * When false, the toolbar starts the item at 0 or right after the previous such item, with no
     * gap.
     */
    protected boolean mUseLeftMargin = true;
    /**
     * These match the property names JFace actions use in their change events.
     */
    protected static final String PROPERTY_CHECKED = "checked";
    protected static final String PROPERTY_ENABLED = "enabled";
    protected static final String EMPTY = "";

    /**
     * Default constructor.
     */
    public ViToolbarItem()
    {
        super();
        setAlignment(ViToolbar.LEFT);
    }

    /**
     * Default constructor, with initializing the alignment.
     *
     * @param inAlignment is the alignment of the toolbar item.
     */
    public ViToolbarItem(int inAlignment)
    {
        super();
        setAlignment(inAlignment);
    }

    /**
     * Default constructor, with initializing the action.
     *
     * @param inAction is the action that will be used for the toolbar item.
     */
    public ViToolbarItem(Action inAction)
    {
        // Alignment stays 0 here, which matches no constant, so the toolbar places the item with
        // the left items.
        super();
        setAction(inAction);
    }

    /**
     * Default constructor, with initializing the action and the alignment.
     *
     * @param inAction is the action that will be used for the toolbar item.
     * @param inAlignment is the alignment of the toolbar item.
     */
    public ViToolbarItem(Action inAction, int inAlignment)
    {
        super();
        setAction(inAction);
        setAlignment(inAlignment);
    }

    /**
     * The normal cursor is always used.
     */
    public void applyCursor()
    {
        setMouseCursor(SWT.CURSOR_ARROW);
    }

    /**
     * Called when the cursor moves over the item. Sets the tooltip and the cursor style.
     *
     * @param inEvent holds information about the mouse cursor.
     */
    @Override
    public void mouseMove(ViMouseEvent inEvent)
    {
        applyCursor();
        // mTooltip is filled from the action text in setAction; nothing is shown until the item is
        // in a scene.
        if(mTooltip != null && getScene() != null)
        {
            getScene().getCanvas().setToolTipText(TextFilter.filterForActionTooltip(mTooltip));
        }
    }

    /**
     * Called when the cursor leaves the item. Clears the tooltip.
     *
     * @param inEvent holds information about the mouse cursor.
     */
    @Override
    public void mouseLeave(ViMouseEvent inEvent)
    {
        if(getScene() != null)
        {
            getScene().getCanvas().setToolTipText(TextFilter.filterForActionTooltip(EMPTY));
        }
    }

    /**
     * Returns null by default.
     *
     * @return the default size for the item.
     */
    @Override
    public ViSize defaultSize()
    {
        // ViToolbar reads the width and height of defaultSize(), so items added to a toolbar need
        // a subclass that returns a size.
        return null;
    }

    /**
     * Returns the alignment of the item.
     *
     * @return the alignment of the item, can be left, right or centered.
     */
    public int getAlignment()
    {
        return mAlignment;
    }

    /**
     * Sets the alignment of the item.
     *
     * @param inAlignment used for setting the alignment of the item.
     */
    public void setAlignment(int inAlignment)
    {
        mAlignment = inAlignment;
    }

    /**
     * Returns the toolbar item id.
     *
     * @return the id of the item.
     */
    public int getToolbarItemId()
    {
        return mToolbarItemId;
    }

    /**
     * Sets the toolbar item id.
     *
     * @param inId is the id of the item.
     */
    public void setToolbarItemId(int inId)
    {
        mToolbarItemId = inId;
    }

    /**
     * Determines if the item uses the left margin, if it is the first in the left-aligned area.
     *
     * @return if the item uses the left margin.
     */
    public boolean usesLeftMargin()
    {
        return mUseLeftMargin;
    }

    /**
     * Used to set if the item uses the left margin, if it is the first in the left-aligned area.
     *
     * @param inUseLeftMargin determines the behaviour of the item.
     */
    public void setUseLeftMargin(boolean inUseLeftMargin)
    {
        mUseLeftMargin = inUseLeftMargin;
    }

    /**
     * Returns the action of the item.
     *
     * @return the action of the item.
     */
    public Action getAction()
    {
        return mAction;
    }

    /**
     * Sets the action object. The action object is used for getting/setting properties and running the desired action.
     *
     * @param inAction is the action the button performs.
     */
    public void setAction(Action inAction)
    {
        // Requires a non-null action. Registers for its changes and copies its enabled state and
        // text as the tooltip.
        if(mAction != null)
        {
            mAction.removePropertyChangeListener(this);
        }
        mAction = inAction;
        mAction.addPropertyChangeListener(this);
        setEnabled(mAction.isEnabled());
        mTooltip = mAction.getText();
    }

    /**
     * Gets notified about property changes that are linked to this action.
     *
     * @param inEvent is the event type that holds information about the property.
     */
    public void propertyChange(PropertyChangeEvent inEvent)
    {
        // Only the enabled property is handled here; subclasses handle checked. Every change still
        // requests a redraw.
        if(inEvent.getProperty().equals(PROPERTY_ENABLED) == true)
        {
            if(((Boolean)inEvent.getNewValue()) == true)
            {
                setEnabled(true);
            }
            else
            {
                setEnabled(false);
            }
        }
        setNeedsRedraw(true);
    }

    /**
     * Gets whether the button is enabled or not. A deactivated button does not call it's click method.
     *
     * @return the state of the button.
     */
    public boolean getEnabled()
    {
        return mEnabled;
    }

    /**
     * Sets whether the button is enabled or not. A deactivated button does not call it's click method.
     *
     * @param inEnabled is the new state of the button.
     */
    public void setEnabled(boolean inEnabled)
    {
        // Redraws only on an actual change. The scene may be null, for example when called from a
        // constructor through setAction.
        if(mEnabled != inEnabled)
        {
            mEnabled = inEnabled;
            setNeedsRedraw(true);
            ViScene scene = getScene();
            if(scene != null)
            {
                scene.redraw();
            }
        }
    }

    /**
     * Returns if the item wants to fill the available space.
     *
     * @return if the item wants to fill the available space.
     */
    public boolean getFillAvailableSpace()
    {
        return mFillAvailableSpace;
    }

    /**
     * Sets if the item wants to fill the available space.
     *
     * @param inNewValue determines the behaviour of the item.
     */
    public void setFillAvailableSpace(boolean inNewValue)
    {
        // Read only when the toolbar arranges right items, so a change applies at the next layout.
        mFillAvailableSpace = inNewValue;
    }
}
