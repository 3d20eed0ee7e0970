/*
 * Implements the device-view model over ADB: a device detector supplies device lists and
 * per-device command runners, a package detector lists installed packages through those runners,
 * and a gatord killer stops the daemon on a device. Package listings run one at a time, and
 * requests for other devices wait in an insertion-ordered queue. Each finished listing is cached
 * by serial number together with its debuggable-only flag. The packageCache map also serves as the
 * lock for the active task and the queue. The wrapper built in createPackageRequestTask updates
 * the cache and starts the next queued request whenever a listing ends.
 */
package com.belbelio.streamline.ui.part.lpv;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.streamline.ui.vm.IAndroidDeviceModel;
import com.belbelio.streamline.ui.vm.IAndroidPackage;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.IPackageDetector;
import com.belbelio.streamline.ui.vm.IPackageDetector.IPackageDetectorTask;
import com.belbelio.streamline.ui.vm.IPackageDetector.IPackageTaskProgressConsumer;
import com.belbelio.streamline.ui.vm.ITargetDevice;
import com.belbelio.streamline.ui.vm.RunAsInfo;
import com.belbelio.streamline.utility.AndroidPackageUtility;
import com.belbelio.streamline.utility.IAdbRunnerCache;
import com.belbelio.streamline.utility.IAdbRunnerFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.services.IDisposable;

public class AndroidDeviceModel implements IAndroidDeviceModel {
    /**
     * No-op placeholder so lastDeviceDetectedFuture can be disposed unconditionally, even before
     * any device request has been made.
     */
    private static final @NonNull IDisposable NULL_DISPOSABLE = () -> {
    };

    private final @NonNull IAdbRunnerFactory adbRunnerFactory;
    private final @NonNull AndroidDeviceDetector deviceDetector;
    private final @NonNull GatordKiller gatordKiller;

    /**
     * A cached listing result; onlyDebuggable records whether the list was filtered, and
     * requestPackageList checks it before reusing the list.
     */
    private static final class PackageCacheEntry {
        public final boolean onlyDebuggable;
        public final @NonNull List<@NonNull IAndroidPackage> packages;

        public PackageCacheEntry(boolean onlyDebuggable, @NonNull List<@NonNull IAndroidPackage> packages) {
            this.onlyDebuggable = onlyDebuggable;
            this.packages = packages;
        }
    }

    private @NonNull IDisposable lastDeviceDetectedFuture = NULL_DISPOSABLE;
    /**
     * Keyed by device serial number. It is also the monitor guarding packageRequestActiveTask and
     * packageRequestPendingTasks, including from task callbacks.
     */
    private final @NonNull Map<@NonNull String, @NonNull PackageCacheEntry> packageCache = new HashMap<>();

    private final @NonNull IPackageDetector packageDetector;
    /**
     * At most one listing runs at a time; null when idle.
     */
    private @Nullable IPackageDetectorTask packageRequestActiveTask;
    /**
     * Insertion order decides which waiting device is listed next. There is one supplier per
     * serial, so a second request for an already queued device keeps the first request's filter
     * and consumer.
     */
    private final @NonNull Map<@NonNull String, @NonNull Supplier<IPackageDetectorTask>> packageRequestPendingTasks =
            new LinkedHashMap<>();

    public AndroidDeviceModel(@NonNull IAdbRunnerFactory adbRunnerFactory, @NonNull IAdbRunnerCache adbRunnerCache) {
        this.adbRunnerFactory = adbRunnerFactory;

        // The lambda looks up the exception property on each call, so it can be built before
        // deviceDetector is assigned.
        final @NonNull Consumer<@NonNull Exception> exceptionConsumer =
                (e -> targetBrowserExceptionProperty().set(e));

        deviceDetector = new AndroidDeviceDetector(adbRunnerCache, exceptionConsumer);

        // Packages are listed through the command runner that the device detector holds for the
        // device's serial number.
        packageDetector = new AndroidPackageDetector(
                d -> deviceDetector.getCommandRunnerForDevice(d.getSerialNumber()));

        gatordKiller = new GatordKiller();
    }

    public <T extends IAdbRunnerFactory & IAdbRunnerCache> AndroidDeviceModel(@NonNull T adbRunnerFactoryCache) {
        this(adbRunnerFactoryCache, adbRunnerFactoryCache);
    }

    /* package */ AndroidDeviceModel(@NonNull IAdbRunnerFactory adbRunnerFactory,
            @NonNull AndroidDeviceDetector deviceDetector, @NonNull IPackageDetector packageDetector,
            @NonNull GatordKiller gatordKiller) {
        this.adbRunnerFactory = adbRunnerFactory;
        this.deviceDetector = deviceDetector;
        this.packageDetector = packageDetector;
        this.gatordKiller = gatordKiller;
    }

    @Override
    public void cancelPackageListing() {
        // Pending requests are cleared before the active task is disposed. If disposal reports
        // cancellation on this thread, the wrapper's cache update then finds no queued request to
        // start, and the reentrant monitor keeps such a callback from deadlocking.
        synchronized (packageCache) {
            packageRequestPendingTasks.clear();
            final IPackageDetectorTask packageRequestActiveTask = this.packageRequestActiveTask;
            if (packageRequestActiveTask != null) {
                packageRequestActiveTask.dispose();
            }
            this.packageRequestActiveTask = null;
        }
    }

    @Override
    public void dispose() {
        lastDeviceDetectedFuture.dispose();
        cancelPackageListing();
    }

    @Override
    public void canBrowseForDevices(boolean canBrowse) {
        if (canBrowse) {
            deviceDetector.resumeContinuousBrowsing();
        } else {
            deviceDetector.pauseContinuousBrowsing();
        }
    }

    @Override
    public boolean doKillGatordOnDevice(@NonNull ITargetDevice device) {
        return gatordKiller.doKillGatordOnDevice(device);
    }

    @Override
    public @NonNull ADBPathChangeOutcome handleADBPathChange(@Nullable File newPath) {
        IAdbProcessRunner adbProcessRunner = null;

        // A null path leaves both the detector and the killer without a runner.
        if (newPath == null) {
            deviceDetector.setAdbProcessRunner(null);
            gatordKiller.setAdbProcessRunner(null);
            return ADBPathChangeOutcome.NULL_PATH;
        }

        // On success the finally block installs the new runner in both collaborators. When create
        // throws IOException the local stays null, so both end with no runner and FAILURE is
        // returned.
        try {
            adbProcessRunner = adbRunnerFactory.create(newPath);
            return ADBPathChangeOutcome.SUCCESS;
        } catch (IOException e) {
            StdLog.warning(StreamlinePlugin.getInstance(), "Could not execute 'adb' executable " + newPath, e);

            deviceDetector.setAdbProcessRunner(null);
            gatordKiller.setAdbProcessRunner(null);
            return ADBPathChangeOutcome.FAILURE;
        } finally {
            deviceDetector.setAdbProcessRunner(adbProcessRunner);
            gatordKiller.setAdbProcessRunner(adbProcessRunner);
        }
    }

    @Override
    public boolean isDevicePackageListingCached(@NonNull IAndroidTargetDevice device) {
        // True only after a listing for this serial has finished and been stored; a refresh
        // removes the entry until the new listing completes.
        synchronized (packageCache) {
            return packageCache.containsKey(device.getSerialNumber());
        }
    }

    @Override
    public boolean isPackageInstalled(@NonNull String deviceSerialNumber, @NonNull RunAsInfo runAsInfo) {
        final IAdbCommandRunner commandRunner = deviceDetector.getCommandRunnerForDevice(deviceSerialNumber);
        // Without a command runner for the serial the package cannot be queried, so it is reported
        // as not installed.
        if (commandRunner == null) {
            return false;
        }
        return AndroidPackageUtility.isPackageInstalled(commandRunner, runAsInfo);
    }

    @Override
    public void requestDevices(@NonNull Consumer<@NonNull List<@NonNull IAndroidTargetDevice>> consumer) {
        // Disposing the previous request first means only the latest consumer receives device
        // lists.
        lastDeviceDetectedFuture.dispose();
        lastDeviceDetectedFuture = deviceDetector.requestDevices(consumer);
    }

    @Override
    public void requestPackageList(boolean refresh, boolean onlyDebuggable,
            @NonNull IAndroidTargetDevice selectedDevice,
            @NonNull IPackageTaskProgressConsumer consumer) {
        synchronized (packageCache) {
            final String mapKey = selectedDevice.getSerialNumber();
            final PackageCacheEntry cacheEntry = packageCache.get(mapKey);
            // The cache is reused unless a refresh is asked for, nothing is cached, or the cache
            // holds only debuggable packages while a full list is wanted. Example: a cached
            // onlyDebuggable=true entry with a request for false re-lists, while a cached false
            // entry with a request for true reuses the full list.
            if (refresh || cacheEntry == null
                    || (onlyDebuggable != cacheEntry.onlyDebuggable && cacheEntry.onlyDebuggable)) {
                // Dropping the entry makes isDevicePackageListingCached return false until the new
                // listing ends.
                packageCache.remove(mapKey);

                final IPackageDetectorTask packageRequestActiveTask = this.packageRequestActiveTask;
                if (packageRequestActiveTask != null) {
                    // Serial numbers are compared, and the running task keeps its own filter and
                    // consumer.
                    if (packageRequestActiveTask.getSelectedDevice().getSerialNumber().contentEquals(mapKey)) {
                        // Same device, go ahead and request progress so that the active task will regenerate it.
                        packageRequestActiveTask.requestProgress();
                    } else {
                        // Another device is being listed, so this request waits; the supplier
                        // builds the task only when updateCacheState reaches it.
                        packageRequestPendingTasks.computeIfAbsent(mapKey, k -> (() -> {
                            return createPackageRequestTask(selectedDevice, onlyDebuggable, consumer);
                        }));
                        // Tells the consumer at once that zero of zero items have been listed.
                        consumer.progress(selectedDevice, 0, 0);
                    }
                } else {
                    this.packageRequestActiveTask =
                            createPackageRequestTask(selectedDevice, onlyDebuggable, consumer);
                }
            } else {
                // The cached flag is what gets reported, so a debuggable-only request served from
                // a full list is told it received an unfiltered list.
                consumer.complete(selectedDevice, cacheEntry.onlyDebuggable, cacheEntry.packages);
            }
        }
    }

    @Override
    public @NonNull ReadOnlyBooleanProperty scanActiveProperty() {
        return deviceDetector.scanActiveProperty();
    }

    @Override
    public @NonNull SimpleObjectProperty<@Nullable Exception> targetBrowserExceptionProperty() {
        return deviceDetector.targetBrowserExceptionProperty();
    }

    /**
     * Wraps the caller's consumer so that every ending updates the cache and advances the queue,
     * and so that only one ending reaches the caller.
     */
    private @NonNull IPackageDetectorTask createPackageRequestTask(@NonNull IAndroidTargetDevice sd,
            boolean onlyDebuggable, @NonNull IPackageTaskProgressConsumer consumer) {
        return packageDetector.requestPackageList(sd, onlyDebuggable, new IPackageTaskProgressConsumer() {
            // Set by the first of cancelled or complete; later endings are ignored and progress
            // stops being forwarded.
            private final @NonNull AtomicBoolean cancelled = new AtomicBoolean(false);
            // Starts below any real percentage, so the first progress report is always forwarded.
            private int percentProgress = Integer.MIN_VALUE;

            @Override
            public void cancelled(@NonNull IAndroidTargetDevice selectedDevice) {
                if (!cancelled.getAndSet(true)) {
                    // A cancelled listing leaves no cache entry for the device.
                    updateCacheState(selectedDevice, onlyDebuggable, null);
                    consumer.cancelled(selectedDevice);
                }
            }

            @Override
            public void complete(@NonNull IAndroidTargetDevice selectedDevice, boolean onlyDebuggable,
                    @NonNull List<@NonNull IAndroidPackage> results) {
                // The onlyDebuggable seen here is the detector's reported value, shadowing the one
                // the request was made with, and it is the value that gets cached.
                if (!cancelled.getAndSet(true)) {
                    updateCacheState(selectedDevice, onlyDebuggable, results);
                    consumer.complete(selectedDevice, onlyDebuggable, results);
                }
            }

            @Override
            public void progress(@NonNull IAndroidTargetDevice selectedDevice, int num, int total) {
                if (!cancelled.get()) {
                    // Reports are forwarded only when the whole percentage changes, and the long
                    // multiply keeps num*100 from overflowing. Example: with total 400, num 1
                    // gives 0% and is forwarded, num 2 and 3 are dropped, and num 4 gives 1%. A
                    // total of zero or less counts as 0%.
                    final int newProgress = (total > 0) ? (int) (((long) num * 100) / total) : 0;
                    if (percentProgress != newProgress) {
                        percentProgress = newProgress;
                        consumer.progress(selectedDevice, num, total);
                    }
                }
            }

            private void updateCacheState(@NonNull IAndroidTargetDevice selectedDevice, boolean onlyDebuggable,
                    @Nullable List<@NonNull IAndroidPackage> results) {
                synchronized (packageCache) {
                    final String mapKey = selectedDevice.getSerialNumber();

                    if (results != null) {
                        packageCache.put(mapKey, new PackageCacheEntry(onlyDebuggable, results));
                    } else {
                        packageCache.remove(mapKey);
                    }

                    // The active slot is cleared, then the oldest queued request becomes the new
                    // active task; with an empty queue the model is left idle.
                    packageRequestActiveTask = null;
                    final Iterator<Supplier<IPackageDetectorTask>> it = packageRequestPendingTasks.values().iterator();
                    if (it.hasNext()) {
                        final Supplier<IPackageDetectorTask> newRequest = it.next();
                        // Removed from the queue before the supplier runs, so the started task is
                        // not also left pending.
                        it.remove();
                        packageRequestActiveTask = newRequest.get();
                    }
                }
            }
        });
    }
}
