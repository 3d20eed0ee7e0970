package com.belbelio.streamline.common.utility;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Delayed UI work scheduled under a name that is still waiting is dropped for the new work.
 */
public class TaskTest
{
    @Test(timeout = 10000)
    public void replacedNamedWorkCanStillBeJoined()
    {
        final Task replaced = Task.scheduleOnUIThread(() -> { }, "TaskTest", 1, TimeUnit.HOURS);
        final Task replacing = Task.scheduleOnUIThread(() -> { }, "TaskTest", 1, TimeUnit.HOURS);
        try
        {
            // The dropped work never runs, so join must not wait for it.
            replaced.join();
        }
        finally
        {
            replacing.cancel();
        }
    }
}
