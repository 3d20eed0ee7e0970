/*
 * Runs a command-line profiling capture and can also write a counter configuration for a target.
 * `start` checks a single session file and optionally builds SSH settings for deploying gatord. It
 * then prepares and installs that deployment, applies configuration and templates, and runs a
 * `TargetLauncher` and a stdin reader as background tasks while the calling thread waits on
 * `mDone`. The launcher runnable receives this object as its `ICaptureProxy`, so its
 * `captureFinished` and `captureError` callbacks release that wait, and error text gathered in
 * `mErrorMsg` is rethrown once `start` resumes. gatord removal and closing of a kept SSH runner
 * sit behind an `IAndroidDeviceManager`, whose `cleanUp` runs on a setup failure or from a
 * shutdown hook.
 */
package com.belbelio.streamline.cmdline;

import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.authentication.TargetAuthentication;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.counterconfig.ImportTemplateAction;
import com.belbelio.streamline.counterconfig.model.CounterConfiguration;
import com.belbelio.streamline.databrowser.AndroidDeviceGatordManager;
import com.belbelio.streamline.databrowser.GatorSendCommandUtility;
import com.belbelio.streamline.databrowser.GatorTarget;
import com.belbelio.streamline.databrowser.ICaptureProxy;
import com.belbelio.streamline.databrowser.IGatordInstallUninstall;
import com.belbelio.streamline.databrowser.IGatordManager;
import com.belbelio.streamline.databrowser.ILiveCapture;
import com.belbelio.streamline.databrowser.IdleTargetXml;
import com.belbelio.streamline.databrowser.NullConfigurer;
import com.belbelio.streamline.databrowser.SshGatordManager;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.databrowser.TargetLauncher;
import com.belbelio.streamline.databrowser.browser.AdbTargetBrowser;
import com.belbelio.streamline.databrowser.browser.BrowseResult;
import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.streamline.deviceconn.adb.utils.AdbInstalledPackage;
import com.belbelio.streamline.deviceconn.adb.utils.AdbPackageEnumeration;
import com.belbelio.streamline.deviceconn.ssh.ISshCommandRunner;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.live.LiveCaptureDataProvider;
import com.belbelio.streamline.model.session.GpuTimelineLayerDriver;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.model.templates.TemplatePath;
import com.belbelio.streamline.ui.part.lpv.SshDeviceModel;
import com.belbelio.streamline.ui.part.lpv.SshTargetLauncher;
import com.belbelio.streamline.ui.vm.SshDeviceStatus;
import com.belbelio.streamline.utility.AdbRunnerFactory;
import com.belbelio.streamline.utility.IAdbRunnerFactory;
import com.belbelio.streamline.utility.SshRunnerFactory;
import com.belbelio.streamline.utility.target.CredentialsAddress;
import com.belbelio.streamline.utility.target.SimpleCredentials;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Each instance serves one capture: the latch has a count of one and is never replaced, and
 * `mErrorMsg` is never cleared. A second `start` on the same object would therefore stop waiting
 * at once and rethrow any earlier errors.
 */
public class CaptureProcessor implements ICaptureProxy
{

    /** Counts down to zero when capture is complete */
    protected final @NonNull CountDownLatch mDone = new CountDownLatch(1);

    /**
     * -1 means no override. `start` applies only values above -1, so `setDuration(30)` makes the
     * session limit 30, and 0 is also passed through to the session.
     */
    private int mDuration = -1;

    /**
     * Holds every reported error, one per line. If it is non-empty after the wait in `start`, its
     * whole text becomes the message of the exception `start` throws.
     */
    private StringBuilder mErrorMsg = new StringBuilder();

    @Override
    public void captureError(String message)
    {
        // A separator goes only between messages, so reporting "a" then "b" yields "a\nb" with no
        // leading newline.
        if (mErrorMsg.length() > 0)
        {
            mErrorMsg.append('\n');
        }
        mErrorMsg.append(message);
        // The first error releases the wait in `start`. Later calls count down a latch that is
        // already zero, which has no effect, but their text is still appended.
        mDone.countDown();
    }

    @Override
    public void captureError(Throwable t)
    {
        // Get actual message
        String message = t.getMessage();
        // A null or empty message is replaced, so every reported throwable adds text and makes
        // `start` throw.
        if (message == null || message.isEmpty())
        {
            message = CmdLineMessages.UNKNOWN_ERROR;
        }

        captureError(message);
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.streamline.databrowser.ICaptureProxy#captureFinished(boolean)
     */
    @Override
    public void captureFinished(boolean isTemp)
    {
        // Both temporary and kept captures release the latch here; the `isTemp` flag only affects
        // the message printed in `captureStopped`.
        mDone.countDown();
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.streamline.databrowser.ICaptureProxy#captureStarted(com.belbelio.streamline.databrowser.ILiveCapture,
     * com.belbelio.streamline.model.live.LiveCaptureDataProvider, com.belbelio.streamline.application.preferences.IPreferences,
     * boolean)
     */
    @Override
    public void captureStarted(ILiveCapture doc, LiveCaptureDataProvider live, IPreferences settings, boolean isTemp)
    {
        // Ignore
    }

    /**
     * Reports where the capture was written, unless it was discarded.
     */
    @Override
    public void captureStopped(@NonNull ILiveCapture doc, boolean isTemp)
    {
        // A temporary capture has no output location worth printing, so nothing is reported for
        // it.
        if (!isTemp)
        {
            System.err.println(MessageFormat.format(CmdLineMessages.FINISHED, doc.getApcDirectory()));
        }
    }

    /**
     * @return the duration of the capture, or -1 if default
     */
    public int getDuration()
    {
        return mDuration;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.streamline.databrowser.ICaptureProxy#liveError(java.lang.String)
     */
    @Override
    public void liveError(String message)
    {
        // Ignore
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.streamline.databrowser.ICaptureProxy#liveWarning(com.belbelio.streamline.jni.common.WarningItem)
     */
    @Override
    public void liveWarning(WarningItem warning)
    {
        // Ignore
    }

    /**
     * Passed to `TargetLauncher` as its runnable argument. It does nothing and is shared by all
     * instances.
     */
    private static final @NonNull Runnable EMPTY_RUNNABLE = () -> {
    };

    /*
     * (non-Javadoc)
     * @see com.belbelio.streamline.databrowser.ICaptureProxy#stopLiveRequestSend()
     */
    @Override
    public void stopLiveRequestSend()
    {
        // Ignore
    }

    /**
     * @param duration
     */
    public void setDuration(int duration)
    {
        this.mDuration = duration;
    }

    /**
     * Builds a counter configuration from the target's idle state, using `captureIdleConfig` as
     * the configuration's flag. It adds each template in list order and writes the result to
     * `outputPath` if one is given, otherwise through `configuration.save(false)`. An empty
     * template list saves the idle configuration unchanged, and try-with-resources closes the
     * target connection even when a step throws.
     */
    public static void generateConfiguration(@NonNull List<@NonNull String> templates, @NonNull TargetAddressString targetAddress,
                                             @Nullable String outputPath, boolean captureIdleConfig) throws IOException
    {
        // Connect to target and get config
        try (IdleTargetXml xml = new IdleTargetXml(targetAddress))
        {
            CounterConfiguration configuration = new CounterConfiguration(xml, captureIdleConfig);
            // Parse all passed templates
            for (@NonNull String template : templates)
            {
                addTemplate(configuration, template);
            }

            // Save to xml and exit
            if (outputPath != null)
            {
                // The file is created or overwritten, and the buffered stream is closed, and so
                // flushed, before the target connection closes.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(outputPath))))
                {
                    configuration.getConfigurations().save(os);
                }
            }
            else
            {
                configuration.save(false);
            }
        }
    }

    /**
     * Resolves the single launchable activity of an installed package. A package with no main
     * activity or with several fails, so the caller never has to choose between candidates.
     */
    private static @NonNull String getMainActivity(@NonNull IAdbCommandRunner adb, @NonNull String androidPackageName) throws Exception
    {
        AdbPackageEnumeration packageEnumerator = new AdbPackageEnumeration(adb, () -> true);
        AdbInstalledPackage androidPackage = packageEnumerator.discoverSinglePackage(androidPackageName);
        final Set<String> mainActivities = androidPackage.getMainActivities();
        if (mainActivities.size() == 0)
        {
            throw new Exception(CmdLineMessages.ANDROID_PACKAGE_NO_MAIN);
        }
        if (mainActivities.size() > 1)
        {
            throw new Exception(CmdLineMessages.ANDROID_PACKAGE_MULTIPLE_MAIN);
        }
        // The set has exactly one element here, so the iterator's first value is that element.
        return mainActivities.iterator().next();
    }

    /**
     * Browses only the given ADB target. A null browse result counts as "not running", so the
     * method returns true only when a result exists and reports gator running.
     */
    private static boolean isGatorAlreadyRunning(@NonNull IAdbProcessRunner adbProcessRunner, @NonNull TargetAddressString targetAddressString) throws Exception
    {
        AdbTargetBrowser targetBrowser = new AdbTargetBrowser(adbProcessRunner);
        BrowseResult result = targetBrowser.browseOne(targetAddressString);
        if (result != null && result.isGatorRunning())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * For an SSH target, any status other than `AVAILABLE` is treated as gatord already running.
     */
    private static boolean isGatorAlreadyRunning(int localPort, @NonNull ISshCommandRunner runner) throws Exception
    {
        final SshDeviceStatus status = SshDeviceModel.getOneDeviceStatus(localPort, runner);
        if (status != SshDeviceStatus.AVAILABLE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /** Installs gatord on the target and removes it again afterwards. */
    private interface IAndroidDeviceManager
    {
        /**
         * Both implementations in this file may throw the installer's interruption or invocation
         * failures unchanged.
         */
        void installGatord() throws InterruptedException, InvocationTargetException;

        /**
         * Must be safe to call even after a failed install, since `start` calls it on setup
         * errors.
         */
        void cleanUp() throws IOException;
    }

    /** A boolean check that may throw. */
    @FunctionalInterface
    private interface CheckedBooleanSupplier
    {
        /**
         * Unlike `java.util.function.BooleanSupplier`, this may throw a checked exception, which
         * lets the running-gatord probes be passed as lambdas to `gatorDeploymentNecessary`.
         */
        boolean getAsBoolean() throws Exception;
    }

    /**
     * Prepares the deployment of gatord to the target, if one is needed.
     *
     * @return A manager that installs and cleans up gatord, or does nothing when no deployment is needed.
     */
    private static @NonNull IAndroidDeviceManager pushGatordToTargetIfNecessary(@NonNull IAdbProcessRunner adbProcessRunner,
                                                                                @NonNull TargetAddressString targetAddressString, @Nullable String processToProfile, @Nullable String activityToLaunch,
                                                                                @Nullable String activityArgs, @Nullable String appToStart, final boolean cleanGatord,
                                                                                final boolean captureLog, @NonNull GpuTimelineLayerDriver gpuTimelineLayerDriverStatus,
                                                                                @Nullable SshTargetLauncher sshTargetLauncher) throws Exception
    {
        // Returned whenever no deployment takes place, so `start` can call `installGatord` and
        // `cleanUp` on every path without checking.
        final var doNothing = new IAndroidDeviceManager()
        {
            @Override
            public void installGatord() throws InterruptedException, InvocationTargetException
            {
            }

            @Override
            public void cleanUp()
            {
            }
        };

        // A package only makes sense on Android. This is checked before any runner is created, so
        // nothing needs closing on this failure.
        if (!targetAddressString.isAndroid() && processToProfile != null)
        {
            throw new Exception(CmdLineMessages.PACKAGE_NOT_APPLICABLE);
        }

        // Starts empty and stays empty on the ADB path when no package is given, unless activity
        // arguments are added.
        List<@NonNull String> gatorArgs = new ArrayList<>();
        IGatordManager gatordManager;
        @Nullable
        Closeable handedOffRunner = null;
        // TCP targets are handled over SSH; all other targets go through ADB.
        if (targetAddressString.isTcp())
        {
            // `start` creates a launcher only when deploying gatord, so a TCP target without
            // deployment gets the no-op manager.
            if (sshTargetLauncher == null)
            {
                return doNothing;
            }
            final @NonNull ISshCommandRunner sshCommandRunner = SshRunnerFactory.SINGLETON.create(sshTargetLauncher);
            try
            {
                // The returned local port is the end of the forward to gatord's port on the
                // target. The SSH status probe connects through it.
                final int localPort = sshCommandRunner.forwardLocalPort(0, sshTargetLauncher.getGatorPortNumeric());
                gatordManager = new SshGatordManager(sshCommandRunner, gpuTimelineLayerDriverStatus, sshTargetLauncher.getGatorPath());
                // The start command stands in for the process to profile. If gatord runs and no
                // command was given, nothing is deployed; if gatord runs and a command was given,
                // deployment needs `cleanGatord`.
                if (!gatorDeploymentNecessary(() -> isGatorAlreadyRunning(localPort, sshCommandRunner), targetAddressString, appToStart, cleanGatord))
                {
                    return doNothing;
                }

                // Replaces the empty list. For example, gator port 8080 gives ["-p", "8080"].
                gatorArgs = new ArrayList<>(Arrays.asList("-p", String.valueOf(sshTargetLauncher.getGatorPortNumeric())));
                if (appToStart != null)
                {
                    gatorArgs.add("-S");
                    gatorArgs.add("no");
                    // The command follows "-A" as separate tokens. "myapp  --fast x" becomes "-A",
                    // "myapp", "--fast", "x", because runs of whitespace collapse into one split
                    // point.
                    gatorArgs.add("-A");
                    // Tokenise on white space.
                    Collections.addAll(gatorArgs, appToStart.split("\\s+"));
                }
                else
                {
                    // Without an app to start, only root may run gatord system-wide
                    if (!sshTargetLauncher.getSSHTargetConfig().username().contentEquals("root"))
                    {
                        throw new Exception(CmdLineMessages.NOT_ROOTED_USER_NEED_APP_ARGUMENT);
                    }
                    // With no command to launch, gatord is started with "-S yes"; only a root
                    // login gets this far.
                    gatorArgs.add("-S");
                    gatorArgs.add("yes");
                }

                // From here the `finally` block leaves the runner open. The returned manager's
                // `cleanUp` closes it instead.
                handedOffRunner = sshCommandRunner; // hand-off since it need to persist

            }
            finally
            {
                // Any exception, or the early return of the no-op manager above, arrives here
                // before the hand-off, so the SSH runner is closed on those paths.
                if (handedOffRunner == null)
                {
                    sshCommandRunner.close();
                }
            }
        }
        else
        {
            // The command runner is bound to the serial number carried by the target address.
            final IAdbCommandRunner adbRunner = AdbRunnerFactory.SINGLETON.create(adbProcessRunner, targetAddressString.getAndroidSerialNumber());
            final AdbDeviceRootMode deviceRootMode = adbRunner.detectRootMode();
            // The wrap mode comes from the root mode detected on the device, and the gatord
            // manager uses it for its device commands.
            final IAdbCommandRunner.WrapMode wrapMode = IAdbCommandRunner.rootWrapModeOrDefault(deviceRootMode);

            gatordManager = new AndroidDeviceGatordManager(adbRunner, wrapMode, gpuTimelineLayerDriverStatus);
            // Uses the ADB browse probe, with the package playing the role of the process to
            // profile.
            if (!gatorDeploymentNecessary(() -> isGatorAlreadyRunning(adbProcessRunner, targetAddressString), targetAddressString, processToProfile, cleanGatord))
            {
                return doNothing;
            }

            // Fall back to the package's main activity when none was given
            final String activityToUse = activityToLaunch == null ? getMainActivity(adbRunner, processToProfile) : activityToLaunch;

            // For example, package com.example.app with activity .Main gives ["--android-pkg",
            // "com.example.app", "--android-activity", ".Main", "-p", "uds"].
            if (processToProfile != null)
            {
                gatorArgs = new ArrayList<>(Arrays.asList("--android-pkg", processToProfile, "--android-activity", activityToUse, "-p", "uds"));
            }

            // Added after the package arguments. `start` has already rejected activity arguments
            // given without both a package and an activity.
            if (activityArgs != null)
            {
                gatorArgs.add("--activity-args");
                gatorArgs.add(activityArgs);
            }

        }

        // The log capture flag goes first, for Android and SSH targets alike.
        if (captureLog)
        {
            gatorArgs.addFirst("--capture-log");
        }

        // Copied into a final local so the anonymous manager below can capture it. It is null on
        // the ADB path, where there is no runner to close.
        final var detachedRunner = handedOffRunner;
        // The installer and uninstaller pair is built once, from the argument list fixed at this
        // point.
        final IGatordInstallUninstall gatordInstallUninstaller = gatordManager.getGatordInstallUninstall(new NullConfigurer(),
                                                                                                         gatorArgs.toArray(i -> new String[i]));

        // Extends `NullProgressMonitor` and overrides only `subTask`, so the sole progress output
        // is each sub-task name printed to standard output.
        var monitor = new NullProgressMonitor()
        {
            @Override
            public void subTask(String name)
            {
                System.out.println(name);
            }
        };
        return new IAndroidDeviceManager()
        {
            @Override
            public void installGatord() throws InterruptedException, InvocationTargetException
            {
                try
                {
                    gatordInstallUninstaller.getInstaller().run(monitor);
                }
                catch (InterruptedException | InvocationTargetException installerErr)
                {
                    // Rethrown unchanged, so the caller in `start` can run `cleanUp` and report
                    // the cause of an `InvocationTargetException`.
                    throw installerErr;
                }
            }

            @Override
            public void cleanUp() throws IOException
            {
                try
                {
                    // Uninstalling comes first and its failures are only printed or ignored, so
                    // the SSH runner below is still closed whatever happens here.
                    gatordInstallUninstaller.getUninstaller().run(monitor);
                }
                catch (InvocationTargetException targetEx)
                {
                    targetEx.getCause().printStackTrace(); // Report it and carry on
                }
                catch (InterruptedException e)
                {
                    // Ignore.
                }

                // Only the SSH path hands off a runner; the ADB path has nothing to close.
                if (detachedRunner != null)
                {
                    detachedRunner.close();
                }
            }
        };
    }

    /**
     * Decides whether to deploy. If gatord is running with no process, it returns false. If it is
     * running with a process, it returns true with `cleanGatord` and throws without it. If gatord
     * is not running, an Android target with no process throws; otherwise it returns true,
     * printing a notice when cleaning was requested.
     */
    private static boolean gatorDeploymentNecessary(CheckedBooleanSupplier isGatorRunning, @NonNull TargetAddressString targetAddressString,
                                                    @Nullable String processToProfile, boolean cleanGatord) throws Exception
    {
        // The probe runs before any other argument is looked at, so its connection failures
        // propagate even where the result would not matter.
        if (isGatorRunning.getAsBoolean())
        {
            if (processToProfile == null)
            {
                return false; // We have no process to profile, so nothing to do.
            }
            else
            {
                if (cleanGatord)
                {
                    // Nothing necessary outside the cleaning.
                }
                else
                {
                    // A running gatord is never replaced silently; the caller must ask for
                    // cleaning.
                    throw new Exception(CmdLineMessages.GATORD_ALREADY_RUNNING);
                }
            }
        }
        else
        {
            // Only Android targets require a process to profile.
            if (targetAddressString.isAndroid() && processToProfile == null)
            {
                throw new Exception(CmdLineMessages.NO_ANDROID_PACKAGE);
            }
            else if (cleanGatord)
            {
                // Nothing to clean + we need to tell the user something otherwise
                System.err.println("Gatord is not currently running on target, Ignoring -clean-gatord.");
            }
        }
        // Reached by every case that neither returns false nor throws.
        return true;
    }

    /**
     * Runs a capture for a session file and waits for it to finish.
     *
     * @param fileNames The session file to capture with; exactly one is accepted.
     * @param configPath The configuration for the capture.
     * @param templates Templates to add to the configuration.
     * @param outputApcFilePath Where to write the capture; defaults to next to the session file.
     * @param retrieveImagesRegex The regular expression for retrieving the images.
     * @param retrieveLibraries A flag indicating whether shared objects should be retrieved or not.
     * @param username Login username for SSH
     * @param password Login password for SSH
     * @param idFilePath Identity file for SSH
     * @param sshPort Login port for SSH
     * @param androidPackageName Android package to profile
     * @param androidActivityName Android activity to launch
     * @param androidActivityArgs Arguments for the Android activity
     * @param startCommand Application to start on an SSH target
     * @param cleanGatord If a running gatord should be stopped and replaced
     * @param deployGatord If we should deploy the gator binary from host to remote host or not.
     * @param gatordDestinationPath Destination path on the remote host to push gator binary to.
     * @param forcedTarget Target address overriding the one in the session file, if present.
     */
    public void start(@NonNull List<@NonNull String> fileNames, String configPath, @Nullable List<@NonNull String> templates, String outputApcFilePath,
                      String retrieveImagesRegex, boolean retrieveLibraries, @Nullable String username, String password, @Nullable String idFilePath, @Nullable Integer sshPort,
                      @Nullable String androidPackageName, @Nullable String androidActivityName, @Nullable String androidActivityArgs, @Nullable String startCommand, boolean cleanGatord,
                      boolean deployGatord, @NonNull String gatordDestinationPath, @Nullable String forcedTarget) throws Exception
    {
        // A local alias, used later to create the ADB runner for the exit request sent to a
        // running gatord.
        @NonNull
        final IAdbRunnerFactory adbRunnerFactory = AdbRunnerFactory.SINGLETON;

        // Exactly one session file is accepted.
        if (fileNames.isEmpty())
        {
            throw new Exception(CmdLineMessages.NO_FILES_ERROR);
        }
        if (fileNames.size() > 1)
        {
            throw new Exception(CmdLineMessages.TOO_MANY_FILES_ERROR);
        }
        Session session = null;
        try
        {
            SshTargetLauncher sshTargetLauncher = null; // If we were using SSH.

            final File file = new File(fileNames.get(0));
            // `canRead` is also false for a missing file, so both cases give the same message.
            if (!file.canRead())
            {
                throw new Exception(CmdLineMessages.CANNOT_READ_SESSION_XML);
            }

            try
            {
                session = new Session(file, false);
            }
            catch (IOException ex)
            {
                // The `IOException` is mapped to a user message and its detail is dropped.
                throw new Exception(CmdLineMessages.INVALID_SESSION_XML);
            }

            if (forcedTarget != null)
            {
                // The forced target replaces the session's address before the validity check
                // below, so an invalid forced address is rejected there.
                session.setTargetAddress(new TargetAddressString(forcedTarget));
            }

            if (!session.getTargetAddress().isValid())
            {
                throw new Exception(CmdLineMessages.INVALID_SESSION_XML);
            }

            // Get the path to the adb executable
            final @Nullable File adb = StreamlinePreferences.getApplicationPreferences().getAdbPathOrDefault();
            // Resolved even for SSH targets, because the deployment step always takes an ADB
            // process runner.
            if (adb == null)
            {
                throw new Exception(CmdLineMessages.ADB_NOT_FOUND);
            }
            final IAdbProcessRunner adbProcessRunner = AdbRunnerFactory.SINGLETON.create(adb);

            // Activity arguments need both a package and an activity. A package alone is allowed,
            // since the main activity can be looked up.
            if (androidActivityArgs != null && (androidPackageName == null || androidActivityName == null))
            {
                throw new Exception(CmdLineMessages.ACTIVITY_FLAGS_SPECIFIED_WITHOUT_PACKAGE_OR_ACTIVITY);
            }

            // Holds only the target address, and is used only if library or image retrieval is
            // configured further down.
            SimpleCredentials cmdLineCredentials = new SimpleCredentials(new CredentialsAddress(session.getTargetAddress()),
                                                                         null /* username */,
                                                                         null /* password */,
                                                                         null /* keyFiles */,
                                                                         null /* connectionPassword */,
                                                                         0 /* port */);

            // Deployment is possible only for TCP targets. It needs a non-blank username and
            // either a password or an identity file.
            if (deployGatord)
            {
                if (!session.getTargetAddress().isTcp())
                {
                    throw new Exception(CmdLineMessages.INVALID_DEVICE_FOR_GATORD_DEPLOY);
                }

                if (username == null || username.isBlank())
                {
                    throw new Exception(CmdLineMessages.NO_USERNAME_ERROR);
                }
                if (password == null && idFilePath == null)
                {
                    throw new Exception(CmdLineMessages.NO_CREDENTIALS_PROVIDED);
                }
                int gatorPort =  SshTargetLauncher.getDefaultGatorPort();
                final TargetAddressString targetAddr = session.getTargetAddress();

                // If the address yields a TCP address, its port replaces the default gator port;
                // otherwise the default stays.
                final TargetAuthentication.Address tcpAddressWithPort = targetAddr.getTcpAddressOrDefault("", gatorPort);
                if (tcpAddressWithPort != null)
                {
                    gatorPort = tcpAddressWithPort.port();
                }

                // The port is checked in its text form, the form the launcher validator accepts.
                if(!SshTargetLauncher.isPortValid(String.valueOf(gatorPort)))
                {
                    throw new Exception(CmdLineMessages.INVALID_GATORD_PORT);
                }

                // Values outside 1 to 65535 become null. For example, 0 or 70000 gives null, while
                // 22 is kept.
                sshPort = sshPort == null || sshPort <= 0 || sshPort > 65_535 ? null : sshPort;
                final var openSSHConfig = OpenSSHConfigParser.parseUserConfig();
                final var hostname = targetAddr.getHostname();
                // Builds the host settings on top of the user's OpenSSH configuration. A null or
                // empty identity path gives an empty key list, leaving only the password.
                final var sshTargetConfig = openSSHConfig.createTargetConfig(
                            hostname,
                            hostname /*host*/,
                            username,
                            password,
                            /* keyFiles */ (idFilePath != null && !idFilePath.isEmpty() ? List.of(new File(idFilePath)) : Collections.emptyList()),
                            sshPort);
                // Gator arguments, package and activity are left empty.
                // `pushGatordToTargetIfNecessary` builds the real gatord arguments from the start
                // command and login.
                sshTargetLauncher = new SshTargetLauncher(sshTargetConfig,
                                                          "" /* gatorArgs */,
                                                          "" /* packageName */,
                                                          "" /* activityName */,
                                                          gatorPort,
                                                          gatordDestinationPath,
                                                          true /* keepOpen */,
                                                          true /* pushToTargetRemote */);

                final TargetAuthentication ta = TargetAuthentication.fromSSHTargetLauncher(sshTargetLauncher);

                // Rebuilt from the launcher's resolved authentication, so library and image
                // retrieval logs in with the same user, key files and SSH port as the deployment.
                cmdLineCredentials = new SimpleCredentials(NullChecking.neverNull(ta.getCredentialsAddress()),
                                                           ta.getUsername(),
                                                           ta.getPassword(),
                                                           ta.getKeyFiles(),
                                                           null /* connectionPassword */,
                                                           ta.getSSHPort());
            }

            // Prepare the gatord deployment, if one is needed.
            @NonNull
            final IAndroidDeviceManager deviceManagerResource = pushGatordToTargetIfNecessary(adbProcessRunner, session.getTargetAddress(),
                                                                                              androidPackageName, androidActivityName, androidActivityArgs,
                                                                                              startCommand, cleanGatord, session.isCaptureLogFileEnabled(),
                                                                                              session.getGpuTimelineLayerDriver(), sshTargetLauncher);

            @NonNull
            final IPreferences appSettings = StreamlinePreferences.getApplicationPreferences();

            // We are recording an Android package AND want to clean
            if (androidPackageName != null && cleanGatord && isGatorAlreadyRunning(adbProcessRunner, session.getTargetAddress()))
            {
                // Runs after `pushGatordToTargetIfNecessary` has accepted a running gatord because
                // cleaning was requested. It asks that gatord to exit before the new install
                // below.
                try
                {
                    GatorSendCommandUtility.useGatorTarget(session.getTargetAddress(),
                                                           adbRunnerFactory.tryCreate(appSettings.getAdbPathOrDefault(),
                                                                                      session.getTargetAddress().isAndroid()),
                                                           true,
                                                           (target) -> {
                                                               ((GatorTarget)target).sendExitOk();
                                                               // The callback's result is unused; null only
                                                               // satisfies its return type.
                                                               return null;
                                                           }, 1_000, 500L);

                }
                catch (IOException exit_err)
                {
                    throw exit_err;
                }

            }

            // Install gatord on the target
            try
            {
                // For the no-op manager this does nothing, so the capture uses whatever gatord is
                // already on the target.
                deviceManagerResource.installGatord();
            }
            catch (InterruptedException | InvocationTargetException gatordInstallError)
            {
                try
                {
                    // Cleanup is best effort; its own failure is ignored so that the install error
                    // is the one rethrown.
                    deviceManagerResource.cleanUp();
                }
                catch (Exception cleanUpErr)
                {
                    // ignored
                }
                throw gatordInstallError;
            }

            // Declared outside the `try` so the shutdown hook and the tasks below can use it; it
            // is assigned only if setup succeeds.
            final TargetLauncher launcher;
            try
            {
            // Load the configuration, import the template file and save any changes
            if ((templates != null) || (configPath != null))
            {
                // Connect to target and get config
                try (IdleTargetXml xml = new IdleTargetXml(session.getTargetAddress()))
                {
                    // Created with false, unlike `generateConfiguration`, which passes its
                    // caller's flag.
                    final CounterConfiguration configuration = new CounterConfiguration(xml, false);
                    if (configPath != null)
                    {
                        // The configuration file is imported before the templates, so templates
                        // are added on top of it.
                        configuration.importConfig(configPath);
                    }
                    if (templates != null)
                    {
                        for (String template : templates)
                        {
                            addTemplate(configuration, template);
                        }
                    }
                    configuration.save(true);
                }
            }

            // Set the duration
            if (mDuration > -1)
            {
                session.setDurationLimit(mDuration);
            }
            // This reads the session's limit back, so a limit already set in the session file is
            // announced as a timed capture too.
            if (session.getDurationLimitInSecs() > 0)
            {
                System.err.println(MessageFormat.format(CmdLineMessages.TIMED_STARTING, NumberUtils.formatTime(session.getDurationLimitInSecs())));
            }
            else
            {
                System.err.println(CmdLineMessages.STARTING);
            }
            System.err.println(CmdLineMessages.CaptureProcessor_HOW_TO_STOP_OR_DISCARD);

            // Set the retrieval information
            if ((retrieveImagesRegex != null) && !retrieveImagesRegex.isEmpty())
            {
                // Retrieval settings, including the credentials prepared above, are applied only
                // when a non-empty image pattern is given.
                session.setRetrieveImageRegex(retrieveImagesRegex);
                session.setRetrieveLibraries(retrieveLibraries);
                session.setCommandlineCredentials(cmdLineCredentials);
            }

            // Default the output next to the session file
            if (outputApcFilePath == null)
            {
                // For a bare file name the parent is null. `File(null, name)` then resolves
                // against the working directory through `getAbsolutePath`.
                outputApcFilePath = NullChecking.neverNull(new File(file.getParent(),
                                             FilePath.getLeafName(file.getName(), false) + ".apc").getAbsolutePath());
            }

            launcher = new TargetLauncher(session, outputApcFilePath, appSettings, EMPTY_RUNNABLE, null);
            }
            catch (Exception setupErr)
            {
                // Any failure during configuration or launcher setup removes the deployment before
                // the error is rethrown.
                try
                {
                    deviceManagerResource.cleanUp();
                }
                catch (Exception cleanUpErr)
                {
                    // ignored
                }
                throw setupErr;
            }

            // Register shutdown hooks
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                // Runs when the JVM exits, including on an interrupt signal. A capture still in
                // progress is stopped and awaited first, so cleanup does not remove gatord while
                // it is in use.
                @Override
                public void run()
                {
                    // Need to stop capture
                    if (mDone.getCount() > 0)
                    {
                        System.err.println(CmdLineMessages.STOPPING);
                        launcher.stopAndWait();
                        try
                        {
                            mDone.await();
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupted wait returns here, which also skips the cleanup
                            // below.
                            return;
                        }
                    }

                    // Clean up
                    try
                    {
                        // This hook is the only place cleanUp runs after a successful setup, so
                        // gatord and any SSH runner are released only at JVM exit.
                        deviceManagerResource.cleanUp();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Start the operation
            Task.executeAsynchronously("target launcher", launcher.getRunnableWith(this));

            // Handle user input
            Task.executeAsynchronously("stdin handler", () -> {
                // Closing the reader also closes `System.in`. The loop ends at end of input.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
                {
                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        // Only exact lines match, so case or extra spaces make a line ignored.
                        // `stop` passes false and `discard` passes true to the launcher.
                        if (line.equals("stop"))
                        {
                            launcher.stop(false);
                        }
                        else if (line.equals("discard"))
                        {
                            launcher.stop(true);
                        }
                    }
                }
                catch (IOException e)
                {
                    // Read errors are only printed; they neither stop the capture nor release the
                    // wait.
                    e.printStackTrace();
                }
            });

            // Wait for everything to finish
            mDone.await();
        }
        catch (InterruptedException e1)
        {
        }
        catch (InvocationTargetException e1)
        {
            // The wrapped cause is reported rather than the wrapper, so the user sees the
            // installer's own message.
            captureError(e1.getCause());
        }
        catch (Exception e)
        {
            // Errors raised by this method are recorded like launcher errors and come out through
            // the check below. An interrupted wait records nothing, so it returns quietly unless
            // errors were already collected.
            captureError(e);
        }

        if (mErrorMsg.length() > 0)
        {
            // A single exception carries all collected messages, one per line.
            throw new Exception(mErrorMsg.toString());
        }
    }

    /**
     * Add template to a {@link CounterConfiguration}
     */
    private static void addTemplate(@NonNull CounterConfiguration configuration, @NonNull String template) throws IOException
    {
        // Read in the template
        final TemplatePath templatePath = TemplatePath.resolveTemplatePath(template);
        // The template is read against the configuration's event source-to-cluster map.
        final TemplateFile templateFile = new TemplateFile(templatePath, configuration.getEvents().getSourceToClusterIdMap());
        Pair<String, String> warning = ImportTemplateAction.addTemplate(configuration, templateFile);
        if (warning != null)
        {
            // The pair is used as a format string (`first`) and its one argument (`second`).
            System.err.println(String.format(warning.first, warning.second));
        }
    }
}
