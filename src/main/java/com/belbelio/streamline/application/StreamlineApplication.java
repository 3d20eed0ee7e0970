package com.belbelio.streamline.application;

import com.belbelio.streamline.cmdline.CmdLine;
import com.belbelio.streamline.cmdline.CmdLineParser;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The program's entry point. Given a mode argument (for example -report) it runs that mode on the
 * command line, without a display, and returns its exit status; with no argument it opens the
 * workbench.
 */
public class StreamlineApplication implements IApplication
{
    /** The application id, as plugin.xml registers it under the plug-in id. */
    public static final String ID = "com.belbelio.streamline.application"; //$NON-NLS-1$

    @Override
    public Object start(IApplicationContext _context) throws Exception
    {
        String[] args = (String[]) _context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        if (args == null)
        {
            args = new String[0];
        }

        if (args.length > 0)
        {
            // Command-line mode: take the splash screen down before running the mode.
            _context.applicationRunning();
            Integer status = CmdLineParser.parse(args, new String[0], new CmdLine());
            if (status != null)
            {
                return status;
            }
        }

        Display display = PlatformUI.createDisplay();
        try
        {
            int code = PlatformUI.createAndRunWorkbench(display, new StreamlineWorkbenchAdvisor());
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        }
        finally
        {
            display.dispose();
        }
    }

    @Override
    public void stop()
    {
        if (!PlatformUI.isWorkbenchRunning())
        {
            return;
        }
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        display.syncExec(() -> {
            if (!display.isDisposed())
            {
                workbench.close();
            }
        });
    }
}
