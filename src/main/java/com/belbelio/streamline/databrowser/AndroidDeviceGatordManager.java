/*
 * Installs, starts and removes gatord on an Android device over adb. getGatordInstallUninstall
 * builds one self-cleaning session plus GPU timeline layer and notify-executable managers, and
 * both returned runnables share them, so the uninstaller cleans up what the installer pushed. The
 * installer detects the device ABI, pushes helpers and the matching gatord binary, starts it,
 * waits for "Gator ready", then hands the monitor to the configurer. Checked failures are wrapped
 * in InvocationTargetException. The uninstaller kills gatord, removes the helpers and runs the
 * session's clean-up actions.
 */
package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.application.GatorBinaryId;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.adb.AdbSelfCleaningSession;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger;
import com.belbelio.streamline.deviceconn.lib.ISelfCleaningSession;
import com.belbelio.streamline.model.session.GpuTimelineLayerDriver;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class AndroidDeviceGatordManager implements IGatordManager {

    private final @NonNull IAdbCommandRunner commandRunner;
    /**
     * Passed to every adb command this class issues.
     */
    private final IAdbCommandRunner.@NonNull WrapMode wrapMode;
    /**
     * Any value other than DISABLE causes the GPU timeline layer library to be pushed during
     * install.
     */
    private final @NonNull GpuTimelineLayerDriver gpuTimelineLayerDriverStatus;

    public AndroidDeviceGatordManager(@NonNull IAdbCommandRunner commandRunner,
                                      IAdbCommandRunner.@NonNull WrapMode wrapMode, @NonNull GpuTimelineLayerDriver gpuTimelineLayerDriverStatus) {
        this.commandRunner = commandRunner;
        this.wrapMode = wrapMode;
        this.gpuTimelineLayerDriverStatus = gpuTimelineLayerDriverStatus;
    }

    /**
     * Failures for ARM64 and ARM32 propagate as is; for X86_64 a missing binary, like any other
     * ABI, ends in the AndroidDeviceException below.
     */
    private static @NonNull File getGatord(DeviceABIDetector.@NonNull DeviceABI deviceABI) throws IOException, AndroidDeviceException {
        switch (deviceABI) {
            case ARM64:
                return StreamlinePlugin.getGatord(GatorBinaryId.ANDROID_ARM64);
            case ARM32:
                return StreamlinePlugin.getGatord(GatorBinaryId.ANDROID_ARM32);
            case X86_64:
                try {
                    return StreamlinePlugin.getGatord(GatorBinaryId.ANDROID_X86_64);
                } catch (FileNotFoundException e) {
                    // FALLTHROUGH
                }
        }
        throw new AndroidDeviceException("Device must support either arm64-v8a or armeabi-v7a or x86_64 abi.");
    }

    @Override
    public @NonNull IGatordInstallUninstall getGatordInstallUninstall(IGatordManager.@NonNull IConfigurer configurer,
                                                                      @NonNull String @NonNull ... gatordArgs) {
        AdbSelfCleaningSession session = new AdbSelfCleaningSession(commandRunner, wrapMode, StreamlinePlugin::warning);
        @NonNull GpuTimelineLayerManager gpuTimelineLayerManager = new GpuTimelineLayerManager(commandRunner, wrapMode);
        @NonNull NotifyExecutableManager notifyExecutableManager = new NotifyExecutableManager(commandRunner, wrapMode);
        // Debug logging needs LOG_OUTPUT_TO_SCREEN and a variable that, lowercased, is wholly
        // "true" or a positive integer such as "1" or "42"; "0", "false" or unset leave it off.
        String debug = System.getenv("DEVTEST_LOG_DEBUG");

        boolean logDebug =
                AbstractAsyncByteReaderLineReaderAndLogger.LOG_OUTPUT_TO_SCREEN &&
                        debug != null && debug.toLowerCase().matches("^(true)|([1-9][0-9]*)$");
        if (logDebug) {
            // Builds a new array with "-d" first: ["-p","x"] becomes ["-d","-p","x"], leaving the
            // caller's array untouched.
            String[] newCmd = new String[gatordArgs.length + 1];
            newCmd[0] = "-d";
            System.arraycopy(gatordArgs, 0, newCmd, 1, gatordArgs.length);
            gatordArgs = newCmd;
        }

        // gatordArgs is reassigned above, so this effectively final copy is what the lambda can
        // capture.
        String[] argsToUse = gatordArgs;
        return new IGatordInstallUninstall() {


            @Override
            public @NonNull IRunnableWithProgress getInstaller() {
                return monitor -> {
                    // Eight units, one split per step below, eight in all.
                    SubMonitor subMonitor = SubMonitor.convert(monitor, 8);
                    try {
                        subMonitor.subTask("Getting ABI version");
                        DeviceABIDetector.DeviceABI deviceABI = DeviceABIDetector.getAndroidDeviceABI(commandRunner);
                        subMonitor.split(1);

                        subMonitor.subTask("Pushing helper");
                        notifyExecutableManager.pushNotifyExecutableToTarget();
                        subMonitor.split(1);

                        subMonitor.subTask("Configuring GPU Timeline Layer Driver");
                        if (gpuTimelineLayerDriverStatus != GpuTimelineLayerDriver.DISABLE) {
                            gpuTimelineLayerManager.pushLibGpuTimelineLayerExecutableToTarget(deviceABI);
                        }
                        subMonitor.split(1);

                        subMonitor.subTask("Detecting device gatord executable");
                        File gatord = getGatord(deviceABI);
                        subMonitor.split(1);

                        subMonitor.subTask("Transferring gatord to device");
                        ISelfCleaningSession.IRemoteExecutable remoteGatord = session.pushExecutable(gatord, "gatord");
                        subMonitor.split(1);

                        subMonitor.subTask("Starting gatord");
                        IInteractiveCommand gatordCommand = remoteGatord.runExe(argsToUse);
                        subMonitor.split(1);
                        try {
                            // Blocks until gatord prints a line matching "Gator ready"; an EOF
                            // first means its output ended, reported together with the command.
                            gatordCommand.waitForLineMatching(false, Pattern.compile("Gator ready"), true);
                        } catch (EOFException e) {
                            throw new AndroidDeviceException("Error starting gatord", gatordCommand);
                        }
                        subMonitor.subTask("Gatord ready");
                        subMonitor.split(1);
                        // The configurer runs only after gatord reports ready.
                        configurer.configureTarget(subMonitor);
                        subMonitor.split(1);
                    } catch (IOException | ISelfCleaningSession.CommandFailedException | AndroidDeviceException e) {
                        // IRunnableWithProgress may throw only InvocationTargetException or
                        // InterruptedException, so checked failures are wrapped here.
                        throw new InvocationTargetException(e);
                    }
                };
            }

            @Override
            public @NonNull IRunnableWithProgress getUninstaller() {
                return monitor -> {
                    // One unit per clean-up action plus one for stopping gatord.
                    SubMonitor subMonitor = SubMonitor.convert(monitor, session.getNumberOfCleanUpActions() + 1);

                    // Try to kill gatord before removing it
                    subMonitor.subTask("Removing gatord from device");
                    try {
                        // A failed kill is only logged so removal continues; its work unit is then
                        // never counted.
                        commandRunner.runCommandAndGetOutput(wrapMode, "killall", "gatord");
                        subMonitor.worked(1);
                    } catch (IOException e) {
                        StreamlinePlugin.warning("Failed to stop gatord", e);
                    }

                    gpuTimelineLayerManager.tryUninstall();
                    notifyExecutableManager.uninstall();

                    // Then remove it
                    session.cleanUp(() -> {
                        // Each invocation of this callback splits off and completes one unit of
                        // the clean-up progress.
                        SubMonitor split = subMonitor.split(1);
                        split.worked(1);
                    });
                };
            }
        };
    }
}
