/*
 * Lists a device's installed packages on a background daemon thread and reports progress,
 * cancellation or the final list to a consumer. requestPackageList starts a Task and returns it at
 * once, so the caller can ask for progress or cancel by disposing it. The Task gets an adb runner
 * for the device, lists package names, inspects each one, and keeps either every package or only
 * the debuggable ones. The cancel flag and counters are volatile because the worker thread and the
 * caller's thread both touch them.
 */
package com.belbelio.streamline.ui.part.lpv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.utils.AdbInstalledPackage;
import com.belbelio.streamline.deviceconn.adb.utils.AdbPackageEnumeration;
import com.belbelio.streamline.ui.vm.IAndroidPackage;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.IPackageDetector;

/**
 * Lists the third-party packages of an Android device on a thread of its own, with the activity that
 * starts each and whether it is debuggable.
 */
public final class AndroidPackageDetector implements IPackageDetector
{
    /**
     * If this returns null for a device, the task reports cancellation without listing anything.
     */
    private final @NonNull Function<@NonNull IAndroidTargetDevice, @Nullable IAdbCommandRunner> m_runnerForDevice;

    public AndroidPackageDetector(@NonNull Function<@NonNull IAndroidTargetDevice, @Nullable IAdbCommandRunner> _runnerForDevice)
    {
        m_runnerForDevice = _runnerForDevice;
    }

    @Override
    public @NonNull IPackageDetectorTask requestPackageList(@NonNull IAndroidTargetDevice _device, boolean _onlyDebuggable,
            @NonNull IPackageTaskProgressConsumer _consumer)
    {
        Task task = new Task(_device, _onlyDebuggable, _consumer);
        Thread thread = new Thread(task::run, "Android package listing " + _device.getSerialNumber()); //$NON-NLS-1$
        // A daemon thread does not keep the JVM running if a listing is still in progress.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private final class Task implements IPackageDetectorTask
    {
        private final @NonNull IAndroidTargetDevice m_device;
        private final boolean m_onlyDebuggable;
        private final @NonNull IPackageTaskProgressConsumer m_consumer;
        /**
         * Set by dispose on the caller's thread and read by the worker, both in its loop and
         * through the enumeration's check.
         */
        private volatile boolean m_cancelled;
        private volatile int m_done;
        private volatile int m_total;

        Task(@NonNull IAndroidTargetDevice _device, boolean _onlyDebuggable, @NonNull IPackageTaskProgressConsumer _consumer)
        {
            m_device = _device;
            m_onlyDebuggable = _onlyDebuggable;
            m_consumer = _consumer;
        }

        void run()
        {
            IAdbCommandRunner runner = m_runnerForDevice.apply(m_device);
            if (runner == null)
            {
                m_consumer.cancelled(m_device);
                return;
            }
            // The enumeration receives a check that turns false once dispose sets m_cancelled.
            AdbPackageEnumeration enumeration = new AdbPackageEnumeration(runner, () -> !m_cancelled);
            List<@NonNull IAndroidPackage> packages = new ArrayList<>();
            try
            {
                List<@NonNull String> names = enumeration.listPackageNames(true);
                // The total is set before the first progress report, so requestProgress sees 0 of
                // 0 until the names are known.
                m_total = names.size();
                m_consumer.progress(m_device, 0, m_total);
                for (String name : names)
                {
                    // Checked before each package, so a dispose stops the loop between packages
                    // and no partial list is delivered.
                    if (m_cancelled)
                    {
                        m_consumer.cancelled(m_device);
                        return;
                    }
                    AdbInstalledPackage installed = enumeration.discoverSinglePackage(name);
                    if (!m_onlyDebuggable || installed.isDebuggable())
                    {
                        // Takes the first main activity in iteration order, or an empty string
                        // when there is none.
                        String activity = installed.getMainActivities().isEmpty() ? "" : installed.getMainActivities().iterator().next(); //$NON-NLS-1$
                        packages.add(new AndroidPackage(name, activity, installed.isDebuggable() ? Status.DEBUGGABLE : Status.NON_DEBUGGABLE));
                    }
                    // Counts every inspected package, including skipped non-debuggable ones, so
                    // progress reaches the total; for example, after the third of 5 names it
                    // reports 3 of 5.
                    m_done++;
                    m_consumer.progress(m_device, m_done, m_total);
                }
            }
            catch (IOException e)
            {
                // A failed listing is logged and then reported to the consumer the same way as a
                // cancellation.
                StreamlinePlugin.warning("Failed to list the packages of " + m_device.getSerialNumber(), e); //$NON-NLS-1$
                m_consumer.cancelled(m_device);
                return;
            }
            // A dispose that lands after the last package still ends in cancelled rather than
            // complete.
            if (m_cancelled)
            {
                m_consumer.cancelled(m_device);
            }
            else
            {
                m_consumer.complete(m_device, m_onlyDebuggable, packages);
            }
        }

        @Override
        public @NonNull IAndroidTargetDevice getSelectedDevice()
        {
            return m_device;
        }

        @Override
        public void requestProgress()
        {
            // Re-sends the current counters from the calling thread, on demand.
            m_consumer.progress(m_device, m_done, m_total);
        }

        @Override
        public void dispose()
        {
            m_cancelled = true;
        }
    }
}
