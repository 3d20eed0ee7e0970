package com.belbelio.streamline.common.utility;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import com.belbelio.streamline.common.CommonPlugin;

/**
 * A piece of work run on the UI thread or on a worker thread, now or after a delay. The static
 * methods start work; the instance they return can be cancelled and joined.
 */
public final class Task
{
    private static final AtomicInteger s_threadCount = new AtomicInteger();

    private static final ThreadFactory DAEMON_FACTORY = _runnable ->
    {
        final Thread thread = new Thread(_runnable, "Task-" + s_threadCount.incrementAndGet()); //$NON-NLS-1$
        thread.setDaemon(true);
        return thread;
    };

    private static final ExecutorService s_executor = Executors.newCachedThreadPool(DAEMON_FACTORY);
    private static final ScheduledExecutorService s_scheduler = Executors.newSingleThreadScheduledExecutor(DAEMON_FACTORY);
    /** Delayed UI work by name, while it waits. */
    private static final Map<String, Task> s_waiting = new ConcurrentHashMap<>();

    private final FutureTask<Void> m_work;
    private volatile Future<?> m_timer;

    private Task(Runnable _runnable)
    {
        // A failure of the work is logged where it happens, as most work is never joined.
        m_work = new FutureTask<>(() ->
        {
            try
            {
                _runnable.run();
            }
            catch (RuntimeException | Error exception)
            {
                CommonPlugin.error(exception);
                throw exception;
            }
        }, null);
    }

    /** The shared pool the worker-thread methods run on. */
    public static ExecutorService getExecutorService()
    {
        return s_executor;
    }

    /**
     * Runs _runnable on the UI thread: at once if called there, else as soon as the UI thread is
     * free. Returns false, without running it, when there is no display.
     */
    public static boolean callOnUIThread(Runnable _runnable)
    {
        final Display display = getDisplay();
        if (display == null)
        {
            return false;
        }
        if (display.getThread() == Thread.currentThread())
        {
            _runnable.run();
            return true;
        }
        try
        {
            display.asyncExec(_runnable);
            return true;
        }
        catch (RuntimeException exception)
        {
            // The display was disposed meanwhile.
            return false;
        }
    }

    /**
     * Runs _runnable on the UI thread and waits for it. Without a display it runs on the calling
     * thread.
     */
    public static void blockingCallOnUIThread(Runnable _runnable)
    {
        final Display display = getDisplay();
        if (display == null || display.getThread() == Thread.currentThread())
        {
            _runnable.run();
            return;
        }
        display.syncExec(_runnable);
    }

    /** Runs _runnable on the UI thread later, returning a task that can be joined. */
    public static Task scheduleOnUIThread(Runnable _runnable)
    {
        return scheduleOnUIThread(_runnable, null, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs _runnable on the UI thread after _delay. Work scheduled under a _name that is still
     * waiting is dropped for this one. Without a display the work is cancelled.
     */
    public static Task scheduleOnUIThread(Runnable _runnable, String _name, long _delay, TimeUnit _unit)
    {
        final Task task = new Task(_runnable);
        final Runnable post = () ->
        {
            if (_name != null)
            {
                s_waiting.remove(_name, task);
            }
            if (!callOnUIThread(task.m_work))
            {
                task.m_work.cancel(false);
            }
        };
        if (_delay <= 0)
        {
            post.run();
        }
        else
        {
            task.m_timer = s_scheduler.schedule(post, _delay, _unit);
            final Task waiting = _name == null ? null : s_waiting.put(_name, task);
            if (waiting != null)
            {
                waiting.m_timer.cancel(false);
                waiting.m_work.cancel(false);
            }
        }
        return task;
    }

    /** Runs _runnable on a worker thread. */
    public static Task callOnAnotherThread(Runnable _runnable)
    {
        final Task task = new Task(_runnable);
        task.m_timer = s_executor.submit(task.m_work);
        return task;
    }

    /** Runs _runnable on a worker thread after _delay. _name names the thread while it runs. */
    public static Task scheduleOnAnotherThread(Runnable _runnable, String _name, long _delay, TimeUnit _unit)
    {
        final Task task = new Task(() -> runNamed(_runnable, _name));
        if (_delay <= 0)
        {
            task.m_timer = s_executor.submit(task.m_work);
        }
        else
        {
            task.m_timer = s_scheduler.schedule(() -> s_executor.execute(task.m_work), _delay, _unit);
        }
        return task;
    }

    /** Runs _runnable now on the calling thread and returns the finished task. */
    public static Task callOnCurrentThread(Runnable _runnable)
    {
        final Task task = new Task(_runnable);
        task.m_work.run();
        return task;
    }

    /** Runs _runnable on a thread of its own called _name. */
    public static Task executeAsynchronously(String _name, Runnable _runnable)
    {
        final Task task = new Task(_runnable);
        final Thread thread = new Thread(task.m_work, _name);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /** Stops the work: it does not start if it has not, and its thread is interrupted if it has. */
    public void cancel()
    {
        final Future<?> timer = m_timer;
        if (timer != null)
        {
            timer.cancel(false);
        }
        m_work.cancel(true);
    }

    /**
     * Waits until the work has finished, failed or was cancelled. An interrupt of the waiting
     * thread ends the wait and is kept on the thread.
     */
    public void join()
    {
        try
        {
            m_work.get();
        }
        catch (CancellationException exception)
        {
            // Cancelled work counts as finished.
        }
        catch (InterruptedException exception)
        {
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException exception)
        {
            // Logged when the work failed.
        }
    }

    private static void runNamed(Runnable _runnable, String _name)
    {
        final Thread thread = Thread.currentThread();
        final String oldName = thread.getName();
        if (_name != null)
        {
            thread.setName(_name);
        }
        try
        {
            _runnable.run();
        }
        finally
        {
            thread.setName(oldName);
        }
    }

    private static Display getDisplay()
    {
        if (WorkspaceUtils.isHeadless())
        {
            return null;
        }
        Display display = Display.getCurrent();
        if (display == null && PlatformUI.isWorkbenchRunning())
        {
            display = PlatformUI.getWorkbench().getDisplay();
        }
        return display == null || display.isDisposed() ? null : display;
    }
}
