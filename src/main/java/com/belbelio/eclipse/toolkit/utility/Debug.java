package com.belbelio.eclipse.toolkit.utility;

/**
 * A stopwatch that adds up the time between each resumeTimer and the pauseTimer after it.
 */
public class Debug
{
    private long mElapsed;
    private long mStarted = -1;

    public Debug()
    {
    }

    public void resumeTimer()
    {
        if (mStarted < 0)
        {
            mStarted = System.nanoTime();
        }
    }

    public void pauseTimer()
    {
        if (mStarted >= 0)
        {
            mElapsed += System.nanoTime() - mStarted;
            mStarted = -1;
        }
    }

    /**
     * @return the time counted so far, in milliseconds
     */
    public long getElapsedMillis()
    {
        final long running = mStarted >= 0 ? System.nanoTime() - mStarted : 0;
        return (mElapsed + running) / 1000000L;
    }
}
