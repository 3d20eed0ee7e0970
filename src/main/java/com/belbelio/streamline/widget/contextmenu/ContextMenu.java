package com.belbelio.streamline.widget.contextmenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A context menu on a control that is rebuilt by its contributors each time it opens. Items are
 * created through the menu so that choosing one goes back to the contributor that made it.
 */
public class ContextMenu implements Listener
{
    private final Control mClickControl;
    private final Control mHandlerControl;
    private final Menu mMenu;
    private final List<IContextMenuContributor> mContributors = new ArrayList<>();
    /** Cascade menus of the current opening, by ID. */
    private final Map<String, Menu> mCascades = new HashMap<>();
    /** Menus whose next item is to be preceded by a separator. */
    private final Set<Menu> mPendingSeparators = new HashSet<>();
    private Point mWhere;
    private ISelection mSelection;

    /**
     * A menu whose clicks and commands both belong to _control.
     */
    public ContextMenu(Control _control)
    {
        this(_control, _control);
    }

    /**
     * @param _clickControl the control the menu opens on
     * @param _handlerControl the control the commands act on
     */
    public ContextMenu(Control _clickControl, Control _handlerControl)
    {
        mClickControl = _clickControl;
        mHandlerControl = _handlerControl;
        mMenu = new Menu(_clickControl);
        _clickControl.setMenu(mMenu);
        _clickControl.addListener(SWT.MenuDetect, this);
        mMenu.addListener(SWT.Show, this);
        mMenu.addListener(SWT.Hide, this);
    }

    public void add(IContextMenuContributor _contributor)
    {
        if (!mContributors.contains(_contributor))
        {
            mContributors.add(_contributor);
        }
    }

    public Control getClickControl()
    {
        return mClickControl;
    }

    public Control getHandlerControl()
    {
        return mHandlerControl;
    }

    /**
     * @return what the open menu applies to: from the click control when it resolves selections,
     *         else from the handler control when it provides one, else an empty selection
     */
    public ISelection getSelection()
    {
        if (mSelection == null)
        {
            mSelection = resolveSelection();
        }
        return mSelection;
    }

    private ISelection resolveSelection()
    {
        Point where = mWhere != null ? mWhere : new Point(0, 0);
        if (mClickControl instanceof IContextMenuSelectionResolver)
        {
            return ((IContextMenuSelectionResolver) mClickControl).getSelection(mClickControl, where);
        }
        if (mHandlerControl instanceof IContextMenuSelectionResolver)
        {
            return ((IContextMenuSelectionResolver) mHandlerControl).getSelection(mClickControl, where);
        }
        if (mHandlerControl instanceof ISelectionProvider)
        {
            return ((ISelectionProvider) mHandlerControl).getSelection();
        }
        if (mClickControl instanceof ISelectionProvider)
        {
            return ((ISelectionProvider) mClickControl).getSelection();
        }
        return StructuredSelection.EMPTY;
    }

    @Override
    public void handleEvent(Event _event)
    {
        switch (_event.type)
        {
            case SWT.MenuDetect:
                // The location comes in display coordinates; a keyboard request has none.
                mWhere = _event.detail == SWT.MENU_KEYBOARD ? null
                        : mClickControl.toControl(new Point(_event.x, _event.y));
                break;
            case SWT.Show:
                if (_event.widget == mMenu)
                {
                    prepare();
                }
                break;
            case SWT.Hide:
                if (_event.widget == mMenu)
                {
                    // A chosen item is reported after the menu hides, so clean up after that.
                    mMenu.getDisplay().asyncExec(this::cleanup);
                }
                break;
            default:
                break;
        }
    }

    private void prepare()
    {
        for (MenuItem item : mMenu.getItems())
        {
            item.dispose();
        }
        mCascades.clear();
        mPendingSeparators.clear();
        mSelection = null;
        List<IContextMenuContributor> contributors = new ArrayList<>(mContributors);
        contributors.sort(Comparator.comparingInt(IContextMenuContributor::getPriority));
        for (IContextMenuContributor contributor : contributors)
        {
            contributor.prepareMenu(this);
        }
    }

    private void cleanup()
    {
        for (IContextMenuContributor contributor : new ArrayList<>(mContributors))
        {
            contributor.cleanup(this);
        }
        mSelection = null;
        mWhere = null;
    }

    private Menu getMenu(String _menuID)
    {
        if (_menuID == null)
        {
            return mMenu;
        }
        Menu menu = mCascades.get(_menuID);
        return menu != null ? menu : mMenu;
    }

    /**
     * Adds a pending separator to _menu if one is waiting and the menu has items.
     */
    private void flushSeparator(Menu _menu)
    {
        if (mPendingSeparators.remove(_menu))
        {
            createConditionalSeparator(_menu);
        }
    }

    private MenuItem createItem(Menu _menu, int _style, final IContextMenuContributor _contributor, String _text,
            Image _image, final String _menuID, final String _id, boolean _enabled)
    {
        flushSeparator(_menu);
        final MenuItem item = new MenuItem(_menu, _style);
        item.setText(_text);
        if (_image != null)
        {
            item.setImage(_image);
        }
        item.setEnabled(_enabled);
        if (_contributor != null)
        {
            item.addListener(SWT.Selection,
                    _event -> _contributor.handleCommand(ContextMenu.this, item, _menuID, _id));
        }
        return item;
    }

    public MenuItem createMenuItem(IContextMenuContributor _contributor, String _text, String _id, boolean _enabled)
    {
        return createItem(mMenu, SWT.PUSH, _contributor, _text, null, null, _id, _enabled);
    }

    /**
     * A check item, shown checked when _checked is set.
     */
    public MenuItem createMenuItem(IContextMenuContributor _contributor, String _text, String _id, boolean _enabled,
            boolean _checked)
    {
        MenuItem item = createItem(mMenu, SWT.CHECK, _contributor, _text, null, null, _id, _enabled);
        item.setSelection(_checked);
        return item;
    }

    public MenuItem createMenuItem(IContextMenuContributor _contributor, String _text, Image _image, String _id,
            boolean _enabled)
    {
        return createItem(mMenu, SWT.PUSH, _contributor, _text, _image, null, _id, _enabled);
    }

    /**
     * Adds a cascade item with its own menu at the top level.
     *
     * @param _id the ID items are later added under
     */
    public MenuItem createCascadeMenu(String _text, String _id, boolean _enabled)
    {
        return createCascadeMenu(_text, null, _id, _enabled);
    }

    /**
     * Adds a cascade item with its own menu inside the cascade menu _parentID.
     */
    public MenuItem createCascadeMenu(String _text, String _parentID, String _id, boolean _enabled)
    {
        Menu parent = getMenu(_parentID);
        MenuItem item = createItem(parent, SWT.CASCADE, null, _text, null, _parentID, _id, _enabled);
        Menu menu = new Menu(item);
        item.setMenu(menu);
        mCascades.put(_id, menu);
        return item;
    }

    public MenuItem createCascadeMenuItem(IContextMenuContributor _contributor, String _menuID, String _text,
            String _id, boolean _enabled)
    {
        return createItem(getMenu(_menuID), SWT.PUSH, _contributor, _text, null, _menuID, _id, _enabled);
    }

    public MenuItem createCascadeMenuItem(IContextMenuContributor _contributor, String _menuID, String _text,
            String _id, boolean _enabled, boolean _checked)
    {
        MenuItem item = createItem(getMenu(_menuID), SWT.CHECK, _contributor, _text, null, _menuID, _id, _enabled);
        item.setSelection(_checked);
        return item;
    }

    /**
     * Asks for a separator at the top level before the next item, if there is one and items
     * stand before it.
     */
    public void createConditionalSeparator()
    {
        mPendingSeparators.add(mMenu);
    }

    /**
     * Asks for a separator in the cascade menu _menuID before its next item.
     */
    public void createConditionalSeparator(String _menuID)
    {
        mPendingSeparators.add(getMenu(_menuID));
    }

    /**
     * Adds a separator to _menu unless it is empty or already ends with one.
     *
     * @return the separator, or null
     */
    public static MenuItem createConditionalSeparator(Menu _menu)
    {
        int count = _menu.getItemCount();
        if (count == 0 || (_menu.getItem(count - 1).getStyle() & SWT.SEPARATOR) != 0)
        {
            return null;
        }
        return new MenuItem(_menu, SWT.SEPARATOR);
    }

    public static MenuItem createSeparator(Menu _menu)
    {
        return new MenuItem(_menu, SWT.SEPARATOR);
    }
}
