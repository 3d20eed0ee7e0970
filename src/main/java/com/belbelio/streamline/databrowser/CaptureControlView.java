package com.belbelio.streamline.databrowser;

import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.belbelio.streamline.application.StreamlinePerspectiveFactory;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.counterconfig.outline.CountersOutline;

/**
 * The view captures are controlled from (the target view), and the counters list that charts can be
 * dropped on while the counter configuration shows.
 */
public final class CaptureControlView
{
    private static volatile @Nullable CountersOutline s_counterDropTarget;

    private CaptureControlView()
    {
    }

    /**
     * Brings the capture control view to the front.
     */
    public static void makeVisible()
    {
        Task.callOnUIThread(() -> {
            if (!PlatformUI.isWorkbenchRunning())
            {
                return;
            }
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            IWorkbenchPage page = window != null ? window.getActivePage() : null;
            if (page != null)
            {
                try
                {
                    page.showView(StreamlinePerspectiveFactory.TARGET_VIEW_ID);
                }
                catch (PartInitException e)
                {
                    CommonPlugin.error(e);
                }
            }
        });
    }

    /**
     * Sets (or, with null, clears) the counters list shown for the capture.
     */
    public static void setCounterDropTarget(@Nullable CountersOutline _outline)
    {
        s_counterDropTarget = _outline;
    }

    /**
     * @return the counters list charts can be dropped on, while one shows
     */
    public static @NonNull Optional<CountersOutline> getCounterDropTarget()
    {
        return Optional.ofNullable(s_counterDropTarget);
    }
}
