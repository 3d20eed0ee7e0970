/*
 * Window advisor that sets up the main window and keeps the "streamline.perspective" layout in
 * place. preWindowOpen sets the title, sizes the window to the primary monitor's client area,
 * chooses which bars show, and stops JavaFX from exiting when its last window closes.
 * createActionBarAdvisor stores the advisor whose memory monitor postWindowCreate then syncs.
 * postWindowCreate also forces help into an external browser and, on macOS, strips the Preferences
 * menu items. postWindowOpen removes zoom listeners, runs the first-run prompt asynchronously, and
 * attaches perspective and page listeners. Those listeners open the landing page or reset the
 * perspective when a protected view is hidden.
 */
package com.belbelio.streamline.application;

import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.wizard.import_examples.ImportExamplesWizard;
import com.belbelio.utils.Platform;

import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class StreamlineWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{
    /**
     * Hiding any of these views while the window stays open triggers a perspective reset.
     */
    private static final Set<String> VIEWS_TO_KEEP_OPEN = Set.of( //
            "streamline.view.LandingPageView", //
            "streamline.view.TargetView", //
            "streamline.view.LauncherView");

    /**
     * Disposes only the first item whose ID is SWT.ID_PREFERENCES; a null menu is ignored.
     */
    private static void removePreferenceMenu(Menu _menu)
    {
        if (_menu != null)
        {
            for (MenuItem item : _menu.getItems())
            {
                if (item.getID() == SWT.ID_PREFERENCES)
                {
                    item.dispose();
                    return;
                }
            }
        }
    }

    /**
     * Assigned in createActionBarAdvisor, which the workbench calls during window creation, before
     * postWindowCreate reads it.
     */
    private StreamlineActionBarAdvisor mActionBarAdvisor;

    public StreamlineWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer _configurer)
    {
        super(_configurer);
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer _configurer)
    {
        mActionBarAdvisor = new StreamlineActionBarAdvisor(_configurer);
        return mActionBarAdvisor;
    }

    @Override
    public void postWindowCreate()
    {
        super.postWindowCreate();

        try
        {
            // Makes help open in a browser, always an external one. Any failure is swallowed so
            // window creation carries on.
            IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("org.eclipse.help.base");
            prefs.put("help_view_open_mode", "in browser");
            prefs.putBoolean("always_external_browser", true);
            prefs.flush();
        }
        catch (Throwable t)
        {
            // Help preferences are not essential, ignore failures.
        }

        mActionBarAdvisor.getMemoryMonitorAction().syncWorkbench();

        // On macOS, Preferences items with SWT.ID_PREFERENCES are removed from both the menu bar
        // and the system menu.
        if (Platform.isMacintosh())
        {
            // remove the Preferences items from the menus
            Display display = Display.getDefault();
            removePreferenceMenu(display.getMenuBar());
            removePreferenceMenu(display.getSystemMenu());
        }
    }

    @Override
    public void postWindowOpen()
    {
        super.postWindowOpen();

        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        IWorkbenchWindow window = configurer.getWindow();

        /*
         * Remove the shell's listeners for event type SWT.ZoomChanged.
         */
        final Shell shell = window.getShell();
        // Removes every ZoomChanged listener registered on the shell at this point, so zoom change
        // events reach none of them.
        Listener[] listeners = shell.getListeners(SWT.ZoomChanged);
        for (Listener listener : listeners)
        {
            shell.removeListener(SWT.ZoomChanged, listener);
        }

        /*
         * The UI may not be ready when this method is called, so update the title
         * asynchronously.
         */
        shell.getDisplay().asyncExec(() -> {
            configurer.setTitle(configurer.getTitle()); // update title

            // Shows a yes/no prompt on first run; yes opens the import examples wizard and blocks
            // until it closes.
            if (StreamlinePreferences.isFirstRun())
            {
                MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
                dialog.setText(PluginMessages.FIRST_RUN_MESSAGEBOX_TITLE);
                dialog.setMessage(PluginMessages.FIRST_RUN_MESSAGEBOX_MESSAGE);
                int result = dialog.open();
                if (result == SWT.YES)
                {
                    ImportExamplesWizard wizard = new ImportExamplesWizard();
                    WizardDialog wizardDialog = new WizardDialog(shell, wizard);
                    wizardDialog.setBlockOnOpen(true);
                    wizardDialog.open();
                }
            }
        });

        window.addPerspectiveListener(new IPerspectiveListener2()
        {
            // Shared by the listener and its deferred reset. While it is true, further viewHide
            // events, including those fired by resetPerspective itself, schedule no new reset.
            boolean resettingAfterViewClosed = false;

            @Override
            public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
            {
                openLandingPageViewIfNeeded(page);
            }

            @Override
            public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId)
            {
            }

            @Override
            public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, IWorkbenchPartReference partRef,
                    String changeId)
            {
                // Ignored while the window closes; otherwise the views closing during shutdown
                // would trigger resets.
                if (page.getWorkbenchWindow().isClosing())
                {
                    return;
                }

                // Reset the perspective when one of the views to keep open is hidden
                if ("viewHide".equals(changeId) && VIEWS_TO_KEEP_OPEN.contains(partRef.getId()) && !resettingAfterViewClosed)
                {
                    // The reset is deferred so it runs outside the hide notification. Afterwards
                    // the landing page is made non-closeable and the guard is cleared.
                    Display.getCurrent().asyncExec(() -> {
                        // Guard against loop in resetPerspective
                        resettingAfterViewClosed = true;
                        page.resetPerspective();
                        EPartService mPartService = page.getWorkbenchWindow().getService(EPartService.class);
                        MPart mPart = mPartService.findPart("streamline.view.LandingPageView");

                        if (mPart != null)
                        {
                            mPart.setCloseable(false);
                        }

                        resettingAfterViewClosed = false;
                    });
                }
            }
        });

        // Pages opened later get the same landing-page check as those already open.
        window.addPageListener(new IPageListener()
        {
            @Override
            public void pageActivated(IWorkbenchPage _page)
            {
            }

            @Override
            public void pageClosed(IWorkbenchPage _page)
            {
            }

            @Override
            public void pageOpened(IWorkbenchPage _page)
            {
                openLandingPageViewIfNeeded(_page);
            }
        });

        // Pages opened before the listeners were attached are checked here directly.
        for (IWorkbenchPage page : window.getPages())
        {
            openLandingPageViewIfNeeded(page);
        }
    }

    @Override
    public void preWindowOpen()
    {
        super.preWindowOpen();

        final IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setTitle(PluginMessages.TITLE);

        // Size the window to the client area of the primary monitor
        Display display = Display.getCurrent();
        // Display.getCurrent is null off the UI thread; the initial size is then left unchanged.
        if (display != null)
        {
            Rectangle bounds = display.getPrimaryMonitor().getClientArea();
            configurer.setInitialSize(new Point(bounds.width, bounds.height));

            IWorkbenchWindow window = configurer.getWindow();
            if (window != null)
            {
                Shell shell = window.getShell();
                // A shell shorter than 100 pixels is moved to the origin of the monitor's client
                // area.
                if (shell != null && shell.getBounds().height < 100)
                {
                    shell.setLocation(bounds.x, bounds.y);
                }
            }
        }
        configurer.setShowMenuBar(true);
        configurer.setShowCoolBar(false);
        configurer.setShowProgressIndicator(true);
        configurer.setShowStatusLine(true);

        /*
         * Let JavaFX know that it should not shutdown when the last window is closed.
         */
        javafx.application.Platform.setImplicitExit(false);
    }

    /**
     * Acts only on "streamline.perspective". If the landing page part exists and is visible, it
     * shows the launcher view without activating it, then activates the landing page, both
     * asynchronously with failures logged as warnings. Otherwise it schedules a perspective reset.
     */
    private static void openLandingPageViewIfNeeded(@NonNull IWorkbenchPage page)
    {
        IPerspectiveDescriptor perspective = page.getPerspective();
        if (perspective != null && perspective.getId().equals("streamline.perspective"))
        {
            EPartService mPartService = page.getWorkbenchWindow().getService(EPartService.class);
            MPart mPart = mPartService.findPart("streamline.view.LandingPageView");

            if (mPart != null && mPart.isVisible())
            {
                Display.getCurrent().asyncExec(() -> {
                    try
                    {
                        page.showView("streamline.view.LauncherView", null, IWorkbenchPage.VIEW_VISIBLE);
                    }
                    catch (PartInitException _ex)
                    {
                        StreamlinePlugin.warning(_ex);
                    }

                    try
                    {
                        page.showView("streamline.view.LandingPageView", null, IWorkbenchPage.VIEW_ACTIVATE);
                    }
                    catch (PartInitException _ex)
                    {
                        StreamlinePlugin.warning(_ex);
                    }
                });
            }
            else
            {
                // reset the perspective
                Display.getCurrent().asyncExec(() -> page.resetPerspective());
            }
        }
    }
}
