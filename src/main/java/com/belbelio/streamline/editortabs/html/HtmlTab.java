/*
 * Base for editor tabs that display an HTML page whose URL a subclass supplies through
 * getInitialURL. createContent embeds an SWT Browser when the workbench reports an internal
 * browser, loads the URL and listens for location changes. If no internal browser is available, or
 * creating it throws, the tab instead shows a red error label and a button that opens the same URL
 * in the external browser. The back and forward toolbar actions are created with their command ids
 * and this tab as the CommandTarget. obeyCommand maps those ids to browser navigation, and after
 * each navigation adjustActions syncs the actions with the browser history.
 */
package com.belbelio.streamline.editortabs.html;

import com.belbelio.eclipse.toolkit.utility.CommandAction;
import com.belbelio.eclipse.toolkit.utility.CommandTarget;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.editortabs.EditorTab;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.widget.CustomToolbar;

import java.net.URL;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * The base tab for displaying HTML pages.
 */
public abstract class HtmlTab extends EditorTab implements CommandTarget, LocationListener
{
    /* Command IDs received */
    private static final String CMD_BACK = "back"; //$NON-NLS-1$
    private static final String CMD_FORWARD = "forward"; //$NON-NLS-1$

    /**
     * Null while the fallback view is shown; obeyCommand, setFocus and adjustActions branch on it.
     */
    private Browser mBrowser;
    private CommandAction mBackAction;
    private CommandAction mForwardAction;
    /**
     * Set only when the fallback view is built.
     */
    private Label mErrorMsg;

    /**
     * Constructor.
     *
     * @param editor
     *            editor associated with the tab
     * @param displayToolbarBadges
     * 				whether to display the optional toolbar badges
     */
    public HtmlTab(AnalysisEditor editor, boolean displayToolbarBadges)
    {
        super(editor);
        init();
    }

    /**
     * Gets the initial URL for a HTML resource to be loaded by this tab.
     *
     * @return an URL or null if the user will just see an empty tab
     */
    protected abstract URL getInitialURL();

    @Override
    protected Composite createContent()
    {
        if (PlatformUI.getWorkbench().getBrowserSupport().isInternalWebBrowserAvailable())
        {
            try
            {
                // The browser is parented on this tab itself and returned as the tab's content
                // control.
                mBrowser = new Browser(this, 553648128);
                mBrowser.setJavascriptEnabled(true);
                URL url = getInitialURL();
                if (url != null)
                {
                    // A failed load is only logged, and the browser is still returned, so the tab
                    // keeps the embedded view.
                    try
                    {
                        mBrowser.setUrl(url.toExternalForm());
                    }
                    catch (Exception e)
                    {
                        StreamlinePlugin.warning(e);
                    }
                }
                mBrowser.addLocationListener(this);
                return mBrowser;
            }
            catch (Throwable t)
            {
                /* ignore */
            }
        }

        // Reached when no internal browser is available or creating it threw; builds a centered
        // message and a button in place of the page.
        Composite result = new Composite(this, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(result);

        Composite inner = new Composite(result, SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(inner);
        // inner grabs all free space and is centered, so the label and the button sit in the
        // middle of the tab.
        GridDataFactory.fillDefaults().grab(true, true).align(SWT.CENTER, SWT.CENTER).applyTo(inner);

        mErrorMsg = new Label(inner, SWT.CENTER | SWT.WRAP);
        mErrorMsg.setText(HtmlTab_LS.ERROR);
        mErrorMsg.setFont(Fonts.getNormalStandout());
        mErrorMsg.setForeground(Colors.getSystemRed());
        GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(mErrorMsg);

        Button button = new Button(inner, SWT.PUSH);
        button.setText(HtmlTab_LS.OPEN);
        button.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport()
                            .getExternalBrowser();
                    // Calls getInitialURL again, so a subclass that copies files repeats that work
                    // on each click; any failure is passed to Error.show.
                    browser.openURL(getInitialURL());
                }
                catch (Throwable t)
                {
                    com.belbelio.streamline.widget.Error.show(t);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // A default selection, such as pressing Enter on the focused button, acts the same
                // as a click.
                widgetSelected(e);
            }
        });
        GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(button);

        return result;
    }

    @Override
    public boolean setFocus()
    {
        // Focus goes to whichever control createContent built.
        return mBrowser != null ? mBrowser.setFocus() : mErrorMsg.setFocus();
    }

    @Override
    public ISelectionProvider getSelectionProvider()
    {
        // The page exposes no selection to the workbench.
        return null;
    }

    @Override
    protected void initActionMap(Map<String, IAction> map)
    {
    }

    @Override
    public void obeyCommand(String cmd)
    {
        // The fallback view has no browser history, so commands are ignored; unknown ids fall
        // through both branches and are ignored too.
        if (mBrowser == null)
            return;

        if (CMD_BACK.equals(cmd))
        {
            mBrowser.back();
        }
        else if (CMD_FORWARD.equals(cmd))
        {
            mBrowser.forward();
        }
    }

    @Override
    public void changed(LocationEvent arg0)
    {
        // Each finished navigation can change whether back and forward are possible, so the
        // actions are re-synced here.
        adjustActions();
    }

    /**
     * Navigation is never vetoed.
     */
    @Override
    public void changing(LocationEvent arg0)
    {
    }
    
	@Override
	public void recomputeFromModel()
	{	
	}
    
    @Override
    protected void fillToolbar(CustomToolbar toolbar)
    {
        mBackAction = createAction(CMD_BACK, HtmlTab_LS.BACK, "IMG_TOOL_BACK", //$NON-NLS-1$
                "IMG_TOOL_BACK_DISABLED"); //$NON-NLS-1$
        toolbar.addAction(mBackAction);

        mForwardAction = createAction(CMD_FORWARD, HtmlTab_LS.FORWARD, "IMG_TOOL_FORWARD", //$NON-NLS-1$
                "IMG_TOOL_FORWARD_DISABLED"); //$NON-NLS-1$
        toolbar.addAction(mForwardAction);

        // Sets the initial enabled state from the browser's history once both actions exist.
        adjustActions();
    }

    /**
     * The id doubles as the command string that obeyCommand matches, and this tab is the target.
     * imgId and disabledImgId name workbench shared images for the enabled and disabled looks.
     */
    private CommandAction createAction(String id, String text, String imgId, String disabledImgId)
    {
        ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
        return new CommandAction(id, text, images.getImageDescriptor(imgId), images
                .getImageDescriptor(disabledImgId), this);
    }

    private void adjustActions()
    {
        // Without a browser, both actions stay disabled.
        mBackAction.setEnabled(mBrowser != null ? mBrowser.isBackEnabled() : false);
        mForwardAction.setEnabled(mBrowser != null ? mBrowser.isForwardEnabled() : false);
    }
}
