/*
 * Tracks, for each SSH target in an observable device list, what is using its gatord port, and
 * mirrors the status of the selected target into one property. List and selection listeners keep a
 * map from target to status property under a shared lock and queue changed targets in a change
 * set. A single daemon thread, started on the first list change, takes that set (or, after a
 * ten-second idle wait, a copy of the whole map), probes each target over SSH outside the lock,
 * and posts each result through the supplied UI-thread runner. dispose() ends the thread with a
 * flag, a notify and an interrupt.
 */
package com.belbelio.streamline.ui.part.lpv;

import com.belbelio.streamline.analysis.gator.GatorProtocolVersion;
import com.belbelio.streamline.databrowser.GatorSendCommandUtility;
import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.ssh.ISshCommandRunner;
import com.belbelio.streamline.ui.vm.IGatorKiller;
import com.belbelio.streamline.ui.vm.ISshDeviceModel;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.ITargetDevice;
import com.belbelio.streamline.ui.vm.SshDeviceStatus;
import com.belbelio.streamline.utility.SshRunnerFactory;
import com.belbelio.utils.NullChecking;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Status properties handed out per target are reused and reset rather than recreated where
 * possible, so UI bindings made through getStatusPropertyFor keep receiving updates.
 */
public final class SshDeviceModel implements ISshDeviceModel {
    /**
     * Period between periodic wake-ups of the checking thread.
     */
    private static final int CHECKING_PERIOD_IN_SECONDS = 10;
    /**
     * Checking thread, started on the first change to the device list.
     */
    private @Nullable Thread checkingThread;
    /**
     * Kills gatord on a device.
     */
    private final @NonNull IGatorKiller gatorKiller = new GatordKiller();
    /**
     * Property showing currently active status.
     */
    private @NonNull SimpleObjectProperty<@NonNull SshDeviceStatus> observableStatus = new SimpleObjectProperty<>(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
    /**
     * Device status shown for each target in the list.
     */
    private final @NonNull Map<@NonNull ISshTargetLauncher, @NonNull SimpleObjectProperty<SshDeviceStatus>> statusMap = new HashMap<>();
    /**
     * Set when disposed.
     */
    private boolean stop = false;
    /**
     * Guards statusMap, changeSet and checkingThread, and is the monitor the checker thread waits
     * on and listeners notify.
     */
    private final @NonNull Object lock = new Object();
    /**
     * Targets queued for a probe since the checker last took the set; null means nothing is
     * pending.
     */
    private @Nullable Map<@NonNull ISshTargetLauncher, @NonNull SimpleObjectProperty<SshDeviceStatus>> changeSet = null;
    /**
     * Atomic because it is written by the selection listener and read from the checker thread and
     * from its posted UI runnables.
     */
    private final @NonNull AtomicReference<ISshTargetLauncher> currentSelectedDevice = new AtomicReference<>();

    /**
     * @param localPort port forwarded to a local port
     * @param commandRunner SSH command runner running the gatord
     * @return status for given target
     */
    public static @NonNull SshDeviceStatus getOneDeviceStatus(int localPort, @NonNull ISshCommandRunner commandRunner) {
        // Any failure, including an Error, ends in the catch and gives UNAVAILABLE_UNKNOWN.
        try {
            final GatorSendCommandUtility.RunningGatordInfo info = GatorSendCommandUtility.getRunningGatordInformation(localPort);

            // When nothing answers on the forwarded port, pgrep tells a gatord process that is not
            // listening apart from a free device.
            if (!info.couldConnect()) {
                if (isGatordProcessRunning(commandRunner)) {
                    return SshDeviceStatus.UNAVAILABLE_GATORD_PROCESS_FOUND;
                } else {
                    return SshDeviceStatus.AVAILABLE;
                }
            } else {
                final String versionString = info.version();

                final @Nullable GatorProtocolVersion version = versionString == null ? null : parseVersion(versionString);

                // A connection with no version means something other than gatord holds the port.
                if (versionString == null) {
                    // Not a Gatord
                    return SshDeviceStatus.UNAVAILABLE_NON_GATORD_USING_PORT;
                }
                // A version string that is not a plain integer, e.g. "abc", parses to null and
                // falls into the unkillable case.
                if (version != null && version.supportsExitOk()) {
                    return SshDeviceStatus.UNAVAILABLE_KILLABLE_GATORD_RUNNING;
                } else {
                    return SshDeviceStatus.UNAVAILABLE_UNKILLABLE_GATORD_RUNNING;
                }
            }
        } catch (Throwable t) {
            return SshDeviceStatus.UNAVAILABLE_UNKNOWN;
        }
    }

    private static @NonNull SshDeviceStatus getOneDeviceStatus(@NonNull ISshTargetLauncher target) {
        // The runner, and with it the port forwarding, is closed by try-with-resources when this
        // probe returns.
        try (final ISshCommandRunner commandRunner = SshRunnerFactory.SINGLETON.create(target)) {
            // The port number returned by forwardLocalPort, not the requested one, is what gets
            // probed.
            final int port = commandRunner.forwardLocalPort(0, target.getGatorPortNumeric());
            return getOneDeviceStatus(port, commandRunner);
        } catch (Throwable t) {
            return SshDeviceStatus.UNAVAILABLE_UNKNOWN;
        }
    }

    private static boolean isGatordProcessRunning(@NonNull ISshCommandRunner commandRunner) throws IOException {
        // pgrep -x matches the whole process name exactly, and a successful exit status means at
        // least one match.
        final IBasicInteractiveShell.InteractiveCommandResult pgrep = commandRunner.runCommandAndGetOutput("pgrep", new String[]{"-x", "gatord-main"});
        return pgrep.status.isSuccessful();
    }

    private static @Nullable GatorProtocolVersion parseVersion(@NonNull String version) {
        try {
            // Only decimal integer strings parse; anything else yields null through the caught
            // NumberFormatException.
            return new GatorProtocolVersion(Integer.parseInt(version));
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    @Override
    public void dispose() {
        // Set before taking the lock so the checker's outer loop and the selection listener see
        // it.
        stop = true;
        synchronized (lock) {
            Thread th = checkingThread;
            // The interrupt makes the current or next lock.wait throw InterruptedException, which
            // is how the checker leaves its inner loop, since that loop never reads stop.
            lock.notify();
            if (th != null) {
                th.interrupt();
                checkingThread = null;
            }
        }
    }

    @Override
    public boolean doKillGatordOnDevice(@NonNull ITargetDevice device) {
        return gatorKiller.doKillGatordOnDevice(device);
    }

    @Override
    public @NonNull ObservableValue<SshDeviceStatus> getStatusPropertyFor(@NonNull ISshTargetLauncher target) {
        // thread-safe
        synchronized (lock) {
            // Repeated calls return the same property; a new target is queued with notify so a
            // running checker probes it at once rather than after the idle period.
            return statusMap.computeIfAbsent(target, key -> {
                final SimpleObjectProperty<SshDeviceStatus> result = new SimpleObjectProperty<SshDeviceStatus>(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
                lockedPutChangeSet(key, result, true);
                return result;
            });
        }
    }

    @Override
    public @NonNull ObjectProperty<@NonNull SshDeviceStatus> startCheckingDeviceStatuses(
            @NonNull ObservableList<@NonNull ISshTargetLauncher> availableDevices,
            @NonNull ObjectProperty<@Nullable ISshTargetLauncher> selectedDevice,
            @NonNull Consumer<@NonNull Runnable> runOnUIThread) {
        // Only one start per instance is expected.
        assert this.checkingThread == null;

        // Seeds the selection because the listener below only fires on later changes.
        currentSelectedDevice.set(selectedDevice.get());

        availableDevices.addListener(new ListChangeListener<@NonNull ISshTargetLauncher>() {
            @Override
            public void onChanged(Change<? extends @NonNull ISshTargetLauncher> change) {
                synchronized (lock) {
                    while (change.next()) {
                        if (change.wasReplaced()) {
                            // Example: three removed and two added gives n = 2, so removed[2] is
                            // dropped and removed[0] and removed[1] hand their properties to
                            // added[0] and added[1].
                            final int n = Math.min(change.getRemovedSize(), change.getAddedSize());

                            for (ISshTargetLauncher removed : change.getRemoved().subList(n, change.getRemovedSize())) {
                                final SimpleObjectProperty<SshDeviceStatus> statusProperty = statusMap.remove(removed);
                                if (statusProperty != null) {
                                    statusProperty.set(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
                                }
                                if (currentSelectedDevice.get() == removed) {
                                    setSelectedStatusFrom(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
                                }
                            }

                            // Paired entries move the old property to the new target, so anyone
                            // observing it now follows the added target.
                            for (int i = 0; i < n; i++) {
                                final ISshTargetLauncher removed = change.getRemoved().get(i);
                                final ISshTargetLauncher added = change.getAddedSubList().get(i);
                                SimpleObjectProperty<SshDeviceStatus> statusProperty = statusMap.remove(removed);
                                if (statusProperty == null) {
                                    // A removed target without a map entry is treated as
                                    // unexpected; with assertions off a fresh property is used
                                    // instead.
                                    assert false;
                                    statusProperty = new SimpleObjectProperty<>(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
                                }
                                statusProperty.set(SshDeviceStatus.UNAVAILABLE_UNKNOWN);

                                if (currentSelectedDevice.get() == removed || currentSelectedDevice.get() == added) {
                                    setSelectedStatusFrom(statusProperty);
                                }

                                statusMap.put(added, statusProperty);
                                // No notify here; one notify at the end of the batch wakes the
                                // checker after all entries are queued.
                                lockedPutChangeSet(added, statusProperty, false);
                            }

                            for (ISshTargetLauncher added : change.getAddedSubList().subList(n, change.getAddedSize())) {
                                // computeIfAbsent keeps any property already handed out for this
                                // target.
                                final SimpleObjectProperty<SshDeviceStatus> statusProperty = statusMap.computeIfAbsent(added, key -> new SimpleObjectProperty<>(
                                        SshDeviceStatus.UNAVAILABLE_UNKNOWN));
                                statusProperty.set(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
                                if (currentSelectedDevice.get() == added) {
                                    setSelectedStatusFrom(statusProperty);
                                }
                                lockedPutChangeSet(added, statusProperty, false);
                            }
                        } else if (change.wasRemoved()) {
                            for (ISshTargetLauncher removed : change.getRemoved()) {
                                final SimpleObjectProperty<SshDeviceStatus> statusProperty = statusMap.remove(removed);
                                if (statusProperty != null) {
                                    statusProperty.set(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
                                }

                                if (currentSelectedDevice.get() == removed) {
                                    setSelectedStatusFrom(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
                                }
                            }
                        } else if (change.wasAdded()) {
                            for (ISshTargetLauncher added : change.getAddedSubList()) {
                                final SimpleObjectProperty<SshDeviceStatus> statusProperty = statusMap.computeIfAbsent(added, key -> new SimpleObjectProperty<>(
                                        SshDeviceStatus.UNAVAILABLE_UNKNOWN));
                                statusProperty.set(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
                                if (currentSelectedDevice.get() == added) {
                                    setSelectedStatusFrom(statusProperty);
                                }

                                lockedPutChangeSet(added, statusProperty, false);
                            }
                        }
                    }

                    // The thread is created lazily; its first takeChangeSet picks up everything
                    // queued so far, including entries queued before it existed.
                    if (checkingThread == null) {
                        final Thread th = checkingThread = new Thread(() -> checkContinuously(runOnUIThread), "ssh-device-checker");
                        // Daemon, so the checker does not keep the JVM alive.
                        th.setDaemon(true);
                        th.start();
                    } else {
                        lock.notify();
                    }
                }
            }
        });

        selectedDevice.addListener((observable, oldDevice, newDevice) -> {
            currentSelectedDevice.set(newDevice);

            if (newDevice == null) {
                setSelectedStatusFrom(SshDeviceStatus.UNAVAILABLE_UNKNOWN);
            } else {
                // After dispose no new targets are queued.
                if (stop) {
                    return;
                }

                // thread-safe
                synchronized (lock) {
                    SimpleObjectProperty<SshDeviceStatus> status = statusMap.computeIfAbsent(newDevice, key -> new SimpleObjectProperty<>(SshDeviceStatus.UNAVAILABLE_UNKNOWN));
                    setSelectedStatusFrom(status);
                    // Notify so the newly selected target is probed promptly.
                    lockedPutChangeSet(newDevice, status, true);
                }
            }
        });

        return observableStatus;
    }

    private void checkContinuously(@NonNull Consumer<@NonNull Runnable> runOnUIThread) {
        Map<@NonNull ISshTargetLauncher, @NonNull SimpleObjectProperty<SshDeviceStatus>> itemsToCheck;
        while (!stop) {
            try {
                synchronized (lock) {
                    while (true) {
                        // Pending changes take priority over the periodic full re-probe.
                        itemsToCheck = takeChangeSet();
                        if (itemsToCheck != null) {
                            break;
                        }
                        // A wake-up with no pending changes re-probes every known target. The
                        // loop exits only when dispose() interrupts this wait.
                        lock.wait(CHECKING_PERIOD_IN_SECONDS * 1000L);
                        // If changes were queued during the wait, the loop goes round and takes
                        // them instead; with an empty map it simply waits again.
                        if (changeSet == null && !statusMap.isEmpty()) {
                            // A copy, because listeners may change statusMap while probing runs
                            // outside the lock.
                            itemsToCheck = new HashMap<>(statusMap);
                            break;
                        }
                    }
                }
            } catch (InterruptedException ie) {
                break;
            }

            // Probing happens without the lock so slow SSH calls never block the list and
            // selection listeners.
            for (Map.Entry<ISshTargetLauncher, SimpleObjectProperty<SshDeviceStatus>> entry : itemsToCheck.entrySet()) {
                final ISshTargetLauncher currentTarget = entry.getKey();
                final SimpleObjectProperty<SshDeviceStatus> currentProperty = entry.getValue();

                final SshDeviceStatus status = getOneDeviceStatus(currentTarget);

                try {
                    // The property is written on the UI thread, and the selected mirror is updated
                    // only if this target is still selected when the runnable runs; an
                    // IllegalStateException from the runner is ignored and the loop goes on to the
                    // next target.
                    runOnUIThread.accept((Runnable) () -> {
                        currentProperty.setValue(status);
                        if (currentSelectedDevice.get() == currentTarget) {
                            setSelectedStatusFrom(status);
                        }
                    });
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Callers must hold lock, since lock.notify needs the monitor; the set is created on first
     * use.
     */
    private void lockedPutChangeSet(@NonNull ISshTargetLauncher target, @NonNull SimpleObjectProperty<SshDeviceStatus> property, boolean notify) {
        Map<ISshTargetLauncher, SimpleObjectProperty<SshDeviceStatus>> changeSet = this.changeSet;
        if (changeSet == null) {
            changeSet = new HashMap<>();
            this.changeSet = changeSet;
        }

        // A later put for the same target replaces the earlier entry, so each target is probed
        // once per batch.
        changeSet.put(target, property);

        if (notify) {
            lock.notify();
        }
    }

    private void setSelectedStatusFrom(@NonNull SimpleObjectProperty<SshDeviceStatus> statusProperty) {
        // A null property value is passed on as UNAVAILABLE_UNKNOWN, the fallback given to
        // neverNullOr.
        setSelectedStatusFrom(NullChecking.neverNullOr(statusProperty.get(), SshDeviceStatus.UNAVAILABLE_UNKNOWN));
    }

    private void setSelectedStatusFrom(@NonNull SshDeviceStatus status) {
        observableStatus.set(status);
    }

    private @Nullable Map<@NonNull ISshTargetLauncher, @NonNull SimpleObjectProperty<SshDeviceStatus>> takeChangeSet() {
        final Map<ISshTargetLauncher, SimpleObjectProperty<SshDeviceStatus>> changeSet = this.changeSet;
        this.changeSet = null;
        // Clearing the field hands ownership to the caller; an empty set counts as nothing
        // pending.
        if (changeSet == null || changeSet.isEmpty()) {
            return null;
        }
        return changeSet;
    }
}
