/*
 * Workbench advisor for the program: at startup it turns on saving and restoring of workbench
 * state, hands every new window to StreamlineWorkbenchWindowAdvisor, and names
 * StreamlinePerspectiveFactory.ID as the perspective a first window opens on.
 */
package com.belbelio.streamline.application;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens each window through StreamlineWorkbenchWindowAdvisor, on the program's perspective, and
 * keeps the window layout between runs.
 */
public class StreamlineWorkbenchAdvisor extends WorkbenchAdvisor
{
    @Override
    public void initialize(IWorkbenchConfigurer _configurer)
    {
        super.initialize(_configurer);
        // Without this the workbench does not keep window and view layouts between runs.
        _configurer.setSaveAndRestore(true);
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer _configurer)
    {
        return new StreamlineWorkbenchWindowAdvisor(_configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId()
    {
        return StreamlinePerspectiveFactory.ID;
    }
}
