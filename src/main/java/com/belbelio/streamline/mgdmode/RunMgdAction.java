/*
 * Runs the MGD tool against the current capture target in the background once the user triggers
 * the action. The work resolves a host for the target, forwarding a port over adb for Android
 * devices. It then checks that the daemon on that host has a supported version. Next it either
 * starts the installed MGD executable in remote-control mode or asks an MGD server that is already
 * running to start tracing. Every failure is reported through the Eclipse status manager. On
 * success the optional stop action is posted to the display thread. `run` relies on
 * `setProcessDataProviderAndSession` having supplied the detector and preferences first.
 */
package com.belbelio.streamline.mgdmode;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.deviceconn.adb.utils.AdbRedirects;
import com.belbelio.streamline.model.capture.IProcessDataProvider;
import com.belbelio.streamline.utility.AdbRunnerFactory;
import com.belbelio.utils.NullChecking;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Action to run MGD.
 */
public class RunMgdAction extends Action {
    /**
     * Accepts exactly one uppercase letter followed by one or more digits, such as "D008";
     * `isSupportedVersion` treats the letter as a branch and the digits as a release number.
     */
    private static final @NonNull Pattern DAEMON_VERSION_PATTERN = Pattern.compile("^[A-Z][0-9]+$"); //$NON-NLS-1$

    // SimpleDateFormat is not thread safe, so we should synchronise before using.
    private static final @NonNull SimpleDateFormat ECLIPSE_PLUGIN_DATE_FORMAT =
        new SimpleDateFormat("yyyyMMddHHmm"); //$NON-NLS-1$

    /**
     * Cutoff for 3.5.1 builds: `isValidHostVersion` accepts a 3.5.1 build only when its parsed
     * plugin date is strictly later than this instant.
     */
    private static final @NonNull Date SUPPORTED_3_5_1_NIGHTLY_DATE = new Date(1464134400000L);

    /**
     * Wraps the message in an ERROR status under the plugin id and hands it to the StatusManager
     * with the SHOW style, so each failure path below surfaces to the user rather than only being
     * logged.
     */
    private static void processError(final String errorMessage) {
        IStatus reason = new Status(IStatus.ERROR, "com.belbelio.streamline", IStatus.ERROR, errorMessage, null); //$NON-NLS-1$
        StatusManager.getManager().handle(reason, StatusManager.SHOW);
    }

    /**
     * Returns the host the daemon should be contacted on: "localhost" for Android after the port
     * forward, the hostname for TCP targets, and null otherwise. It also returns null when no adb
     * path is configured or the forward throws IOException; the caller reports any null as "cannot
     * get hostname".
     */
    private static @Nullable String forwardPortOverADBIfRequired(final @NonNull IPreferences session,
        final @NonNull TargetAddressString targetAddressStr) {
        if (targetAddressStr.isAndroid()) {
            try {
                final File adbExe = session.getAdbPathOrDefault();
                if (adbExe == null) {
                    return null;
                } else {
                    AdbRedirects.forward(AdbRunnerFactory.SINGLETON.create(adbExe),
                        targetAddressStr.getAndroidSerialNumber(), 5002, 5002);
                }
                // Once the device port is forwarded to the same local port, the daemon is
                // reachable through the local machine.
                return "localhost"; //$NON-NLS-1$
            } catch (IOException e) {
                return null;
            }
        } else if (targetAddressStr.isTcp()) {
            return targetAddressStr.getHostname();
        } else {
            return null;
        }
    }

    private static boolean isSupportedVersion(final @Nullable String daemonVersion,
        final @NonNull String supportedVersion) {

        if (daemonVersion == null) {
            return false;
        }

        // Only the constant argument is checked here, and only when assertions are enabled; the
        // daemon-supplied string is validated on the next line.
        assert DAEMON_VERSION_PATTERN.matcher(supportedVersion).matches();

        if (!DAEMON_VERSION_PATTERN.matcher(daemonVersion).matches()) {
            return false;
        }

        // Requiring equal lengths means "D0010" is rejected against "D008" even though 10 >= 8, so
        // both strings must use the same zero-padded width.
        if (daemonVersion.length() != supportedVersion.length()) {
            return false;
        }

        final char deamonBranch = daemonVersion.charAt(0);
        final char supportedBranch = supportedVersion.charAt(0);

        if (deamonBranch != supportedBranch) {
            return false;
        }

        // Leading zeros are ignored by decimal parsing. For example, "D010" against "D008" gives
        // 10 >= 8, which is supported, while "D007" gives 7 < 8, which is not.
        final int daemonRelease = Integer.parseInt(daemonVersion.substring(1), 10);
        final int supportedRelease = Integer.parseInt(supportedVersion.substring(1), 10);

        if (daemonRelease >= supportedRelease) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The outer condition is true only for versions up to and including 3.5.1. For example, 4.0.0
     * fails `major <= 3` and 3.6.0 fails `minor <= 5`, so both return true. 3.5.2 fails `update <=
     * 1` and also returns true. 3.4.9 or 2.x enter the block and are rejected, and 3.5.1 depends
     * on its build date.
     */
    private static boolean isValidHostVersion(final IMgdDetector.@NonNull HostDetectionResult hostVersionResult) {
        // Versions up to and including 3.5.1 are not accepted, apart from later 3.5.1 nightly builds
        if (hostVersionResult.major <= 3
            && (hostVersionResult.major != 3 || hostVersionResult.minor <= 5)
            && (hostVersionResult.major != 3 || hostVersionResult.minor != 5 || hostVersionResult.update <= 1)) {
            /*
             * For 3.5.1 only builds dated after the supported nightly build are accepted.
             */
            if (hostVersionResult.major == 3 && hostVersionResult.minor == 5 && hostVersionResult.update == 1) {

                // A 3.5.1 result with no date cannot be shown to be a later nightly build, so it
                // is rejected.
                String date = hostVersionResult.date;
                if (date == null) {
                    return false;
                } else {

                    try {
                        // The formatter is a shared static with mutable parse state, so this lock
                        // serialises every use of it across pool threads.
                        synchronized (ECLIPSE_PLUGIN_DATE_FORMAT) {
                            // "yyyyMMddHHmm"
                            Date dateObj = ECLIPSE_PLUGIN_DATE_FORMAT.parse(date);

                            // The comparison is strict: a build dated exactly at the cutoff is
                            // still rejected.
                            return dateObj.after(SUPPORTED_3_5_1_NIGHTLY_DATE);
                        }
                    } catch (ParseException exception) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @SneakyThrows
    @SuppressFBWarnings("COMMAND_INJECTION")
    private static boolean runMgd(final @NonNull RunMgdArgs args, final @NonNull MgdDetector detector,
        final @NonNull IPreferences session, final long timestampBase) {
        @Nullable
        String hostVersion = null;

        try {
            // A null host means nothing can be contacted, and the outer else reports it.
            final String targetIPAddress = forwardPortOverADBIfRequired(session, args.getTargetAddressStr());

            if (targetIPAddress != null) {
                final IMgdDetector.DaemonDetectionResult daemonDetectionResult =
                    detector.getRunningDaemonVersion(targetIPAddress);

                // Passes when detection succeeded and the version is on the D or C branch at
                // release 8 or later. For example, "C012" passes and "D007" or "E009" fail.
                final boolean isMgdDaemonVersionOK = daemonDetectionResult.isValid()
                    && (isSupportedVersion(daemonDetectionResult.getVersion(), "D008") //$NON-NLS-1$
                        || isSupportedVersion(daemonDetectionResult.getVersion(), "C008")); //$NON-NLS-1$

                // A null server means no running MGD instance was found, so the executable must be
                // launched. The try-with-resources closes a non-null server on every exit,
                // including the returns inside.
                try (IMgdServer server = detector.getMgdServer()) {
                    if (isMgdDaemonVersionOK) {

                        if (server == null) {
                            // MGD pre-requisites are satisfied.
                            // We can now run MGD remotely but first we have to find the installed version.

                            final File mgdFile = args.getMgdExecutable().toFile();

                            final IMgdDetector.HostDetectionResult hostVersionResult =
                                detector.getHostVersion(NullChecking.neverNull(mgdFile));

                            if (hostVersionResult != null) {

                                final boolean isInstalledMgdVersionOK = isValidHostVersion(hostVersionResult);

                                hostVersion = hostVersionResult.toString();

                                if (isInstalledMgdVersionOK) {

                                    // The command uses the canonical path of the executable the
                                    // detector inspected, not the raw path from the arguments.
                                    final String processExe = hostVersionResult.mgdExePath.getCanonicalPath();

                                    // MGD is told to connect to the same host the daemon check
                                    // used, with the capture's timestamp base formatted by
                                    // `MgdServer`.
                                    final ProcessBuilder pb = new ProcessBuilder(processExe, "--remote-control", //$NON-NLS-1$
                                        "CONNECT", targetIPAddress, //$NON-NLS-1$
                                        MgdServer.formatTimebaseParameter(timestampBase));

                                    // The process is started but not waited on, so true here means
                                    // launched, not connected.
                                    pb.start();

                                    // Could attempt to connect but if it slows down this may need to be scheduled on a separate
                                    // thread.

                                    return true;
                                } else {
                                    processError(MessageFormat.format(
                                        MgdModeMessages.RUN_MGD_ACTION_UNSUPPORTED_HOST_VERSION_FOUND,
                                        hostVersionResult));
                                }
                            } else {
                                // A missing or non-regular file yields a specific "no executable"
                                // message; otherwise the file exists but its version could not be
                                // read.
                                if (!mgdFile.exists() || !mgdFile.isFile()) {
                                    processError(MgdModeMessages.RUN_MGD_ACTION_NO_EXE_FOUND);
                                } else {
                                    processError(MgdModeMessages.RUN_MGD_ACTION_COULD_NOT_DETECT_HOST_VERSION);
                                }
                            }
                        } else {
                            hostVersion = server.getMgdProductVersion();

                            final boolean isRunningMgdVersionOK = server.isSupportedVersion();

                            if (!isRunningMgdVersionOK) {
                                processError(MessageFormat.format(
                                    MgdModeMessages.RUN_MGD_ACTION_UNSUPPORTED_HOST_VERSION_RUNNING, hostVersion));
                            } else {

                                // If `startTracing` returns false, execution falls through to
                                // return false without any error being shown.
                                if (server.startTracing(targetIPAddress, timestampBase)) {

                                    // Could check if connected and send command each second for matched num
                                    // attempts but if it slows down, this may need to be scheduled on a separate
                                    // thread.

                                    return true;

                                }
                            }
                        }
                    } else {
                        // The branches give a distinct message for each case: a valid daemon with
                        // an unsupported version, a timeout while a local server exists, an
                        // invalid result that still carries a version, and no daemon at all.
                        if (daemonDetectionResult.isValid()) {
                            processError(MgdModeMessages.RUN_MGD_ACTION_UNSUPPORTED_DAEMON_VERSION);
                        } else if (daemonDetectionResult.isTimedOut() && server != null) {
                            // Describes this (via null) case: "Connection is running locally but socket timed
                            // out..."
                            processError(MgdModeMessages.RUN_MGD_ACTION_DAEMON_TIMEOUT);
                        } else {

                            if (daemonDetectionResult.getVersion() != null) {
                                processError(MgdModeMessages.RUN_MGD_ACTION_DAEMON_ERROR);
                            } else {
                                processError(MgdModeMessages.RUN_MGD_ACTION_NO_DAEMON_RUNNING);
                            }
                        }
                    }
                }
            } else {
                processError(MgdModeMessages.RUN_MGD_ACTION_CANNOT_GET_HOSTNAME);
            }
        } catch (IOException x) {
            // I/O failures from forwarding, path resolution or process start are shown with the
            // exception's own message.
            processError(x.getMessage());
        }
        // Reached on every failure path, including the one where the server declines to start
        // tracing.
        return false;
    }

    private final @NonNull RunMgdArgs mArgs; // Final, put shared information here and nothing else.

    /**
     * This field and the two below are written through the setters and read later on a pool thread
     * when `run` executes.
     */
    private @Nullable MgdDetector mDetector = null; // Not final but only written on callbacks.

    private long mLiveTimestamp; // Not final but only written on callbacks.

    private @Nullable IPreferences mApplicationSettings; // Not final but only written on callbacks.

    private final @Nullable Runnable mStopAction;

    public RunMgdAction(final @Nullable Runnable stopAction, final @NonNull RunMgdArgs mgdArgs) {
        super();

        mArgs = mgdArgs;
        mStopAction = stopAction;

        mLiveTimestamp = 0;

        setText(MgdModeMessages.ANALYZE_IN_MGD_TOOLTIP);
        setImageDescriptor(StreamlinePlugin.getImageDescriptor("MGD.png")); //$NON-NLS-1$
    }

    @Override
    public final void run() {
        // Detection, network calls and the process launch run on the common ForkJoinPool to keep
        // them off the UI thread. The stop action is posted back to the display thread, and only
        // after a successful start.
        ForkJoinPool.commonPool().execute(() -> {
            final Runnable stopAction = mStopAction;
            if ((runMgd(mArgs, NullChecking.neverNull(mDetector), NullChecking.neverNull(mApplicationSettings),
                mLiveTimestamp))
                && (stopAction != null)) {
                Display.getDefault().asyncExec(stopAction);
            }
        });
    }

    // Timestamp base passed on to MGD when tracing is started.
    public void setLiveTimestamp(long liveTimetstamp) {
        // This value is read when `run` next executes, so it must be set before the action is
        // triggered.
        mLiveTimestamp = liveTimetstamp;
    }

    public void setProcessDataProviderAndSession(@Nullable IProcessDataProvider processDataProvider,
        @Nullable IPreferences settings) {
        // A null provider clears the detector, and each non-null provider gets a fresh detector.
        this.mDetector = processDataProvider != null ? new MgdDetector(processDataProvider) : null;
        this.mApplicationSettings = settings;
    }
}
