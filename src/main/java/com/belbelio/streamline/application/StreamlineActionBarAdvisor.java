/*
 * Builds the workbench window's menu bar from standard workbench actions plus a heap-status
 * toggle. The platform calls makeActions before fillMenuBar, so every action field is set by the
 * time the menus reference it. register hands each action to the advisor, which disposes it with
 * the window and makes its key binding active. The named separators are the group ids that
 * plugin.xml contributions attach to.
 */
package com.belbelio.streamline.application;

import com.belbelio.streamline.application.actions.MemoryMonitorAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * The window's menus: File (import, quit), Window (heap status, reset perspective, preferences)
 * and Help (help contents, about). Contributions from plugin.xml join at the standard group ids.
 */
public class StreamlineActionBarAdvisor extends ActionBarAdvisor
{
    /**
     * Set in makeActions; until then it is null, and so is what getMemoryMonitorAction returns.
     */
    private MemoryMonitorAction mMemoryMonitorAction;
    private IWorkbenchAction mImportAction;
    private IWorkbenchAction mQuitAction;
    private IWorkbenchAction mResetPerspectiveAction;
    private IWorkbenchAction mPreferencesAction;
    private IWorkbenchAction mHelpContentsAction;
    private IWorkbenchAction mAboutAction;

    public StreamlineActionBarAdvisor(IActionBarConfigurer _configurer)
    {
        super(_configurer);
    }

    /**
     * The heap status toggle; the window advisor syncs it with the window once the window exists.
     */
    public MemoryMonitorAction getMemoryMonitorAction()
    {
        return mMemoryMonitorAction;
    }

    @Override
    protected void makeActions(IWorkbenchWindow _window)
    {
        mMemoryMonitorAction = new MemoryMonitorAction();
        register(mMemoryMonitorAction);

        mImportAction = ActionFactory.IMPORT.create(_window);
        register(mImportAction);
        mQuitAction = ActionFactory.QUIT.create(_window);
        register(mQuitAction);
        mResetPerspectiveAction = ActionFactory.RESET_PERSPECTIVE.create(_window);
        register(mResetPerspectiveAction);
        mPreferencesAction = ActionFactory.PREFERENCES.create(_window);
        register(mPreferencesAction);
        mHelpContentsAction = ActionFactory.HELP_CONTENTS.create(_window);
        register(mHelpContentsAction);
        mAboutAction = ActionFactory.ABOUT.create(_window);
        register(mAboutAction);
    }

    @Override
    protected void fillMenuBar(IMenuManager _menuBar)
    {
        MenuManager fileMenu = new MenuManager(PluginMessages.MENU_FILE, IWorkbenchActionConstants.M_FILE);
        // FILE_START, MB_ADDITIONS and FILE_END are slots for contributions: anything contributed
        // lands between import and quit, keeping quit last.
        fileMenu.add(new Separator(IWorkbenchActionConstants.FILE_START));
        fileMenu.add(mImportAction);
        fileMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        fileMenu.add(new Separator(IWorkbenchActionConstants.FILE_END));
        fileMenu.add(mQuitAction);

        MenuManager windowMenu = new MenuManager(PluginMessages.MENU_WINDOW, IWorkbenchActionConstants.M_WINDOW);
        windowMenu.add(mMemoryMonitorAction);
        windowMenu.add(mResetPerspectiveAction);
        // Contributions to Window land between reset perspective and the unnamed separator that
        // keeps preferences apart at the bottom.
        windowMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        windowMenu.add(new Separator());
        windowMenu.add(mPreferencesAction);

        MenuManager helpMenu = new MenuManager(PluginMessages.MENU_HELP, IWorkbenchActionConstants.M_HELP);
        helpMenu.add(new Separator(IWorkbenchActionConstants.HELP_START));
        helpMenu.add(mHelpContentsAction);
        helpMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        helpMenu.add(new Separator(IWorkbenchActionConstants.HELP_END));
        helpMenu.add(mAboutAction);

        _menuBar.add(fileMenu);
        // Top-level menus contributed at the additions group appear between File and Window.
        _menuBar.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        _menuBar.add(windowMenu);
        // Added last, so Help is the rightmost menu.
        _menuBar.add(helpMenu);
    }
}
