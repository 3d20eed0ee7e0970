package com.belbelio.streamline.application;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The program's single perspective: the landing page and the capture list stacked above the editor
 * area, where analyses open, the target view at the left and the outline at the right of the editor
 * area. The landing page cannot be closed.
 */
public class StreamlinePerspectiveFactory implements IPerspectiveFactory
{
    public static final String ID = "streamline.perspective"; //$NON-NLS-1$

    public static final String LANDING_PAGE_VIEW_ID = "streamline.view.LandingPageView"; //$NON-NLS-1$
    public static final String TARGET_VIEW_ID = "streamline.view.TargetView"; //$NON-NLS-1$
    public static final String LAUNCHER_VIEW_ID = "streamline.view.LauncherView"; //$NON-NLS-1$

    private static final String MAIN_FOLDER_ID = "streamline.folder.main"; //$NON-NLS-1$

    @Override
    public void createInitialLayout(IPageLayout _layout)
    {
        String editorArea = _layout.getEditorArea();
        _layout.setEditorAreaVisible(true);

        IFolderLayout main = _layout.createFolder(MAIN_FOLDER_ID, IPageLayout.TOP, 0.7f, editorArea);
        main.addView(LANDING_PAGE_VIEW_ID);
        main.addView(LAUNCHER_VIEW_ID);

        _layout.addView(TARGET_VIEW_ID, IPageLayout.LEFT, 0.25f, MAIN_FOLDER_ID);
        // The analysis editor's function list (StreamlineOutlinePage) shows here.
        _layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.8f, editorArea);

        _layout.getViewLayout(LANDING_PAGE_VIEW_ID).setCloseable(false);
    }
}
