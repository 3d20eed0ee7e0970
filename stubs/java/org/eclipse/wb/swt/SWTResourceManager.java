/*
 * Stand-in for org.eclipse.wb.swt.SWTResourceManager, the WindowBuilder helper that caches SWT
 * colours, fonts, images and cursors. No Maven Central artifact could be found that serves the class
 * (the search service was unreachable from this build), so this replacement carries only the member the
 * program calls. The program creates no resources through it, so there is nothing cached to release.
 */
package org.eclipse.wb.swt;

/**
 * Cache of SWT resources created through it. dispose() releases them.
 */
public final class SWTResourceManager
{
    private SWTResourceManager()
    {
    }

    /**
     * Disposes every resource the manager has created. This stand-in creates none.
     */
    public static void dispose()
    {
        // nothing is cached by this stand-in
    }
}
