/*
 * Singleton that carries out connection actions chosen in the UI: starting a live capture or
 * opening counter configuration for an Android (adb), TCP or SSH target, with the target kind
 * picked by a visitor. Each path gets a command runner, records the target address in an
 * observable property, and installs gatord where needed. Each path also stores in cleanUpTask the
 * runnable that undoes the work done so far. clearActiveCapture runs that runnable once and clears
 * the address. The model registers itself as a capture-state listener, so capture errors and
 * capture completion clear the active capture. The remaining methods read and write per-device and
 * general preferences.
 */
package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.cmdline.CmdLineMessages;
import com.belbelio.streamline.common.preferences.AndroidDevicePreference;
import com.belbelio.streamline.common.preferences.CommonPreferences;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.views.documents.PathChoice;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.counterconfig.CountersDialog;
import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.ssh.ISshCommandRunner;
import com.belbelio.streamline.deviceconn.ssh.InvalidCredentialException;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.live.LiveEditor;
import com.belbelio.streamline.model.live.CaptureInput;
import com.belbelio.streamline.model.live.LiveCaptureDataProvider;
import com.belbelio.streamline.model.session.ExcludeKernel;
import com.belbelio.streamline.model.session.GpuTimelineLayerDriver;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.ui.vm.IAndroidPackage;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.IAndroidTargetLauncher;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.ITargetLauncher;
import com.belbelio.streamline.ui.vm.ITcpTargetLauncher;
import com.belbelio.streamline.utility.AdbRunnerFactory;
import com.belbelio.streamline.utility.IAdbRunnerFactory;
import com.belbelio.streamline.utility.ISshRunnerFactory;
import com.belbelio.streamline.utility.SshRunnerFactory;
import com.belbelio.streamline.widget.Error;
import com.belbelio.streamline.widget.WidgetUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.Throwing;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class DeviceConnectionModel implements IDeviceConnectionModel, ICaptureProxy {
    /**
     * Shared no-op runnable that means "nothing to clean up". It keeps cleanUpTask and
     * refreshCallback from ever being null.
     */
    private final static @NonNull Runnable EMPTY_RUNNABLE = ()-> {};
    /**
     * Built eagerly with the application preferences and the singleton runner factories. The
     * constructor is private, so get() is the only way to reach the model.
     */
    private static final @NonNull DeviceConnectionModel INSTANCE = new DeviceConnectionModel(StreamlinePreferences
            .getApplicationPreferences(), AdbRunnerFactory.SINGLETON, SshRunnerFactory.SINGLETON);

    public static @NonNull IDeviceConnectionModel get() {
        return INSTANCE;
    }

    /**
     * Returns null when there is no workbench or no active window. The dialogs opened below
     * receive that null as their parent.
     */
    private static @Nullable Shell getShell() {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
            return null;
        }
        final IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
        if (activeWindow == null) {
            return null;
        }
        return activeWindow.getShell();
    }

    /**
     * Holds the undo action for the current connection step. Each path replaces it as its steps
     * progress, and runCleanUpTask swaps EMPTY_RUNNABLE back in, so each stored action runs at
     * most once.
     */
    private final @NonNull AtomicReference<@NonNull Runnable> cleanUpTask = new AtomicReference<>(EMPTY_RUNNABLE);
    /**
     * Non-null from the moment a connection step begins until clearActiveCapture.
     * hasActiveConnectionProperty is derived from it.
     */
    private final @NonNull SimpleObjectProperty<@Nullable TargetAddressString> activeCaptureAddress = new SimpleObjectProperty<>(null);
    private final @NonNull IPreferences appSettings;
    /**
     * Fans capture events out to every registered listener, and this model is one of them.
     */
    private final @NonNull CaptureStateProxy capStateProxies = new CaptureStateProxy();
    private final @NonNull IAdbRunnerFactory adbRunnerFactory;
    private final @NonNull ISshRunnerFactory sshRunnerFactory;
    /**
     * Null until setApplicationArgumentsHistory is called. saveApplicationArgumentsHistory then
     * does nothing.
     */
    private @Nullable List<@NonNull String> argHistory;
    /**
     * Run after an Android capture reports that its activity started, right after the argument
     * history is saved.
     */
    private @NonNull Runnable refreshCallback = EMPTY_RUNNABLE;

    private DeviceConnectionModel(@NonNull IPreferences appSettings, @NonNull IAdbRunnerFactory adbRunnerFactory, @NonNull ISshRunnerFactory sshRunnerFactory) {
        this.appSettings = appSettings;
        this.adbRunnerFactory = adbRunnerFactory;
        this.sshRunnerFactory = sshRunnerFactory;
        // Registering itself routes captureError and captureFinished back here, so these events
        // run the clean-up and clear the active address.
        this.capStateProxies.addCaptureStateListener(this);
    }

    @Override
    public @NonNull ObservableBooleanValue hasActiveConnectionProperty() {
        // The binding tracks every set on activeCaptureAddress, so anything bound to it updates as
        // soon as a capture starts or clears.
        return activeCaptureAddress.isNotNull();
    }

    @Override
    public void addCaptureStateProxy(@NonNull ICaptureProxy captureProxy) {
        capStateProxies.addCaptureStateListener(captureProxy);
    }

    @Override
    public void captureError(String msg) {
        // Neither error overload uses its argument. Any error simply ends the active connection.
        clearActiveCapture();
    }

    @Override
    public void captureError(@NonNull Throwable t) {
        clearActiveCapture();
    }

    @Override
    public void captureFinished(boolean isDiscarded) {
        clearActiveCapture();
    }

    @Override
    public void captureStarted(@NonNull ILiveCapture doc, @Nullable LiveCaptureDataProvider live,
                               @NonNull IPreferences settings, boolean discard) {
        // With no data provider the active address is left as it is. Otherwise it takes the
        // address from the capture settings.
        if (live != null) {
            final TargetAddressString targetAddress = live.getCaptureSettings().getTargetAddress();
            setActiveCapture(targetAddress);
        }
    }

    @Override
    public void captureStopped(@NonNull ILiveCapture doc, boolean discard) {
        // NO OP
    }

    @Override
    public void liveError(String msg) {
        // NO OP
    }

    @Override
    public void liveWarning(@NonNull WarningItem msg) {
        // NO OP
    }

    @Override
    public void removeCaptureStateProxy(@NonNull ICaptureProxy captureProxy) {
        capStateProxies.removeCaptureStateListener(captureProxy);
    }

    @Override
    public void showAdvancedSettings() {
        if (!WidgetUtils.isModalDialogShowing()) {
            final Session defaultSessionForAdvancedSettings = StreamlinePreferences.getSessionObject();
            // The dialog edits a copy of the stored session, so a cancel leaves the stored session
            // untouched. Otherwise the edits are copied back and persisted as the session's string
            // form.
            OptionsDialog dialog = new OptionsDialog(getShell(), new Session(defaultSessionForAdvancedSettings));
            if (dialog.open() != Window.CANCEL) {
                dialog.saveChanges();
                defaultSessionForAdvancedSettings.copyFrom(dialog.getSession());
                StreamlinePreferences.setSession(defaultSessionForAdvancedSettings.toString());
            }
        }
    }

    @Override
    public boolean isAdvancedConfigModePreferred() {
        return CommonPreferences.isAdvancedConfigModePreferred();
    }

    @Override
    public void setAdvancedConfigModePreference(boolean useAdvanced) {
        CommonPreferences.setAdvancedConfigModePreference(useAdvanced);
    }

    @Override
    public void showCounterConfiguration(@NonNull ITargetLauncher activeTarget) {
        // Nothing happens while another modal dialog is open. The visitor sends each launcher kind
        // to its own configuration method.
        if (!WidgetUtils.isModalDialogShowing()) {
            activeTarget.accept(new ITargetLauncher.IVisitor() {
                @Override
                public void visitAndroidTargetLauncher(@NonNull IAndroidTargetLauncher targetLauncher) {
                    androidCounterConfiguration(targetLauncher);
                }

                @Override
                public void visitTcpTargetLauncher(@NonNull ITcpTargetLauncher targetLauncher) {
                    tcpCounterConfiguration(targetLauncher);
                }

                @Override
                public void visitSshTargetLauncher(@NonNull ISshTargetLauncher targetLauncher){
                    sshCounterConfiguration(targetLauncher);
                }
            });
        }
    }

    /**
     * Whatever clean-up is registered last runs in the finally. That happens after the counter
     * dialog returns, after any failure, and also when no adb runner could be created.
     */
    private void androidCounterConfiguration(@NonNull IAndroidTargetLauncher targetLauncher) {
        try {
            prepareAdbCommandThen(targetLauncher, (target, cmdRunner) -> {
                final TargetAddressString targetAddress = new TargetAddressString(target.getTargetAddress());
                setActiveCapture(targetAddress);

                // Nothing is installed yet, so at this point there is nothing to undo.
                cleanUpTask.set(EMPTY_RUNNABLE);

                final IAdbCommandRunner.WrapMode wrapMode = IAdbCommandRunner.rootWrapModeOrDefault(target.getDeviceRootMode());
                final IGatordInstallUninstall installUninstall;
                try {
                    // Only the package name is supplied, with the GPU timeline layer disabled and
                    // no capture log. The gatord arguments are therefore just "--android-pkg
                    // <package> -p uds".
                    installUninstall = prepareAndroidCopyGatorTask(target.getDebuggablePackage().getPackageName(),
                            null, null, cmdRunner, GpuTimelineLayerDriver.DISABLE, false, wrapMode, new NullConfigurer());
                } catch (IOException | AndroidDeviceException e) {
                    Error.show(e);
                    return;
                }
                // Registered before installing, so a cancelled or failed install still schedules
                // the uninstall job.
                cleanUpTask.set(() -> cleanUpAfterCapture(installUninstall));

                // The dialog opens only if the install neither was interrupted nor threw.
                if (installThenStartGator(installUninstall.getInstaller())) {
                    CountersDialog.configureCounters(getShell(), targetAddress);
                }
            });
        } finally {
            clearActiveCapture();
        }
    }

    /**
     * A TCP target needs no installation. The address is active only while the dialog is open, and
     * the clean-up stays empty.
     */
    private void tcpCounterConfiguration(@NonNull ITcpTargetLauncher activeTarget) {
        try {
            final TargetAddressString targetAddress = new TargetAddressString(activeTarget.getTargetAddress());
            setActiveCapture(targetAddress);
            cleanUpTask.set(EMPTY_RUNNABLE);
            CountersDialog.configureCounters(getShell(), targetAddress);
        } finally {
            clearActiveCapture();
        }
    }

    private void sshCounterConfiguration(@NonNull ISshTargetLauncher targetLauncher){
        try {
            prepareSshCommandThen(targetLauncher, (target, cmdRunner) -> {
                // The first clean-up only closes the SSH runner. If port forwarding fails, the
                // finally still closes the connection.
                cleanUpTask.set(() -> closeRunner(cmdRunner));
                final int port = targetLauncher.getGatorPortNumeric();
                int localPort;
                try {
                    // The call is passed local port 0 and the target's gator port. The port it
                    // returns is the one the local address uses.
                    localPort = cmdRunner.forwardLocalPort(0, port);
                } catch (IOException e) {
                    StreamlinePlugin.warning("Failed to setup port forwarding for SSH connection", e);
                    return;
                }

                final TargetAddressString targetAddress = new TargetAddressString("tcp:127.0.0.1:" + localPort);
                targetAddress.setLabel(targetLauncher.getTargetAddress());

                setActiveCapture(targetAddress);

                // Nothing is installed yet, so only the SSH connection is closed until the install
                // task has been prepared.
                cleanUpTask.set(() -> closeRunner(cmdRunner));

                try {
                    final IGatordInstallUninstall installUninstall = prepareSshCopyGatorTask(cmdRunner, GpuTimelineLayerDriver.DISABLE, targetLauncher);
                    // From here on, the clean-up uninstalls gatord and then closes the runner
                    // inside the uninstall job.
                    cleanUpTask.set(() -> cleanUpAfterCapture(installUninstall, cmdRunner));

                    if (installThenStartGator(installUninstall.getInstaller())) {
                        CountersDialog.configureCounters(getShell(), targetAddress);
                    }
                }catch (Exception e) {
                    StreamlinePlugin.warning("Wrong arguments", e);
                    return;
                }
            });
        } finally {
            clearActiveCapture();
        }
    }

    @Override
    public void showStartCapture(@NonNull ITargetLauncher activeTarget) {
        // Each branch clears the active capture when starting fails, which also runs its clean-up.
        // On success the address stays set until capture events clear it.
        if (!WidgetUtils.isModalDialogShowing()) {
            activeTarget.accept(new ITargetLauncher.IVisitor() {
                @Override
                public void visitTcpTargetLauncher(@NonNull ITcpTargetLauncher tcpTargetLauncher) {
                    final TargetLauncher targetLauncher = doStartTcpCapture(tcpTargetLauncher);
                    if (targetLauncher == null) {
                        clearActiveCapture();
                    }
                }

                @Override
                public void visitAndroidTargetLauncher(@NonNull IAndroidTargetLauncher activeTarget) {
                    // wrapper required because the capture runs inside a lambda that can't return a value.
                    final AtomicReference<@Nullable TargetLauncher> wrapper = new AtomicReference<>(null);
                    // If no adb runner can be created, the lambda never runs and wrapper stays
                    // null. The active capture is then cleared.
                    prepareAdbCommandThen(activeTarget, (target, cmdRunner) ->
                            wrapper.set(androidCaptureWithAdb(target, cmdRunner, IAdbCommandRunner.rootWrapModeOrDefault(activeTarget.getDeviceRootMode()))));
                    if (wrapper.get() == null) {
                        clearActiveCapture();
                    }
                }

                @Override
                public void visitSshTargetLauncher(@NonNull ISshTargetLauncher sshTargetLauncher){
                    if(!doStartSshCapture(sshTargetLauncher)) {
                        clearActiveCapture();
                    }
                }
            });
        }
    }

    /**
     * Reads the adb path from preferences. The factory first wraps the adb binary and then binds
     * that runner to the device serial. Both failures show an error and return null.
     */
    private @Nullable IAdbCommandRunner getAdbCommand(@NonNull String deviceSerialNumber) {
        final File maybeAdb = StreamlinePreferences.getApplicationPreferences().getAdbPathOrDefault();
        if (maybeAdb == null) {
            Error.show("adb path is not configured");
            return null;
        }

        try {
            final IAdbCommandRunner adbCommandRunner = adbRunnerFactory.create(adbRunnerFactory.create(maybeAdb),
                    deviceSerialNumber);
            return adbCommandRunner;
        } catch (IOException ex) {
            Error.show(ex);
            return null;
        }
    }

    /**
     * Credential failures and I/O failures are both shown to the user and turned into a null
     * runner.
     */
    private @Nullable ISshCommandRunner getSshCommand(@NonNull ISshTargetLauncher sshTargetLauncher) {
        try {
            return sshRunnerFactory.create(sshTargetLauncher);
        } catch (InvalidCredentialException ex) {
            Error.show(ex);
            return null;
        } catch (IOException ex) {
            Error.show(ex);
            return null;
        }
    }

    /**
     * The continuation runs only when a runner was obtained. Otherwise the error has already been
     * shown and nothing else happens.
     */
    private void prepareAdbCommandThen(@NonNull IAndroidTargetLauncher targetLauncher, @NonNull BiConsumer<@NonNull IAndroidTargetLauncher, @NonNull IAdbCommandRunner> next) {
        IAdbCommandRunner adbCommandRunner = getAdbCommand(targetLauncher.getDeviceSerialNumber());
        if (adbCommandRunner != null) {
            next.accept(targetLauncher, adbCommandRunner);
        }
    }

    private void prepareSshCommandThen(@NonNull ISshTargetLauncher targetLauncher, @NonNull BiConsumer<@NonNull ISshTargetLauncher, @NonNull ISshCommandRunner> next) {
        final ISshCommandRunner sshCommandRunner = getSshCommand(targetLauncher);
        if (sshCommandRunner != null) {
            next.accept(targetLauncher, sshCommandRunner);
        }
    }

    /**
     * Builds the gatord argument list for an Android package. For example, package "com.x",
     * activity "Main", blank activity arguments and captureLog true give
     * ["--android-pkg","com.x","-p","uds","--android-activity","Main","--capture-log"]. Blank
     * activity arguments are dropped.
     */
    private static @NonNull IGatordInstallUninstall prepareAndroidCopyGatorTask(@NonNull String packageName,
            @Nullable String activityName, @Nullable String activityArguments, @NonNull IAdbCommandRunner adbCommandRunner,
            @NonNull GpuTimelineLayerDriver gpuTimelineLayerDriverStatus, final boolean captureLog,
            IAdbCommandRunner.@NonNull WrapMode wrapMode,
            @NonNull IConfigurer configurer) throws IOException, AndroidDeviceException {
        final AndroidDeviceGatordManager gatorManager = new AndroidDeviceGatordManager(adbCommandRunner, wrapMode, gpuTimelineLayerDriverStatus);

        final List<String> args = new ArrayList<>();
        args.addAll(List.of("--android-pkg", packageName, "-p", "uds"));
        if (activityName != null) {
            args.add("--android-activity");
            args.add(activityName);
        }
        if (activityArguments != null && !activityArguments.isBlank()) {
            args.add("--activity-args");
            args.add(activityArguments);
        }

        if (captureLog){
            args.add("--capture-log");
        }

        return gatorManager.getGatordInstallUninstall(configurer, args.toArray(String[]::new));
    }

    private static @NonNull IGatordInstallUninstall prepareSshCopyGatorTask(@NonNull ISshCommandRunner sshCommandRunner,
                                                                            @NonNull GpuTimelineLayerDriver gpuTimelineLayerDriverStatus,
                                                                            @NonNull ISshTargetLauncher activeSshTarget)
            throws Exception {
        final SshGatordManager gatorManager = new SshGatordManager(sshCommandRunner, gpuTimelineLayerDriverStatus,
                activeSshTarget.getGatorPath());

        // The arguments always start with the target's gator port. For example, port 8080 gives
        // "-p","8080".
        final ArrayList<String> gatorArgs = new ArrayList<>(Arrays.asList("-p", String.valueOf(activeSshTarget.getGatorPortNumeric())));
        // With no command set, only a user named exactly "root" (case-sensitive) may go on, with
        // "-S yes". Anyone else gets an exception. With a command set, the arguments become "-p
        // <port> -S no -a".
        if (activeSshTarget.getCommandPath().isBlank()) {
            if (activeSshTarget.getSSHTargetConfig().username().contentEquals("root")) {
                gatorArgs.add("-S");
                gatorArgs.add("yes");
            } else {
                throw new Exception(CmdLineMessages.NOT_ROOTED_USER_NEED_APP_ARGUMENT);
            }
        } else {
            gatorArgs.add("-S");
            gatorArgs.add("no");
            gatorArgs.add("-a");
        }

        return gatorManager.getGatordInstallUninstall(new NullConfigurer(), gatorArgs.toArray(String[]::new));
    }

    private TargetLauncher androidCaptureWithAdb(IAndroidTargetLauncher activeAndroidTarget, @NonNull IAdbCommandRunner adbCommandRunner, IAdbCommandRunner.@NonNull WrapMode wrapMode) {
        // The session is a copy of the stored default in advanced mode, or a fresh basic session
        // otherwise. Either way it gets this target and stops gator when the capture ends.
        final Session defaultSessionForAdvancedSettings = StreamlinePreferences.getSessionObject();
        final TargetAddressString targetAddress = new TargetAddressString(activeAndroidTarget.getTargetAddress());
        final Session session = CommonPreferences.isAdvancedConfigModePreferred() ?
                new Session(defaultSessionForAdvancedSettings) :
                createSessionForBasicMode(targetAddress);
        session.setTargetAddress(targetAddress);
        session.setStopGator(true);
        if (!session.getTargetAddress().isValid()) {
            // An invalid address returns null before anything is marked active. The caller's
            // clearActiveCapture then only runs whatever clean-up was already registered.
            return null;
        }
        setActiveCapture(targetAddress);
        CaptureControlView.makeVisible();
        String path;
        // With discard enabled, no prompt appears. The file is a unique name made from the last
        // capture name plus ".apc", placed in the last save directory. Otherwise the user picks
        // the path, and null means the user cancelled.
        if (session.isDiscardEnabled()) {
            final File parent = new File(CommonPreferences.getLastSavePath());
            path = new File(parent, CommonPreferences.chooseUniqueName(parent, CommonPreferences.getLastCaptureName() + ".apc")).getAbsolutePath();
        } else {
            path = PathChoice.chooseCaptureSavePath();
        }
        if (path == null) {
            return null;
        }
        final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

        final IGatordInstallUninstall installUninstall;
        try {
            final IAndroidPackage pkg = activeAndroidTarget.getDebuggablePackage();
            // Advanced mode passes NullConfigurer because the session already holds the
            // configuration. Basic mode configures the target through ConfigureTargetHandler.
            final @NonNull IConfigurer configurer = CommonPreferences.isAdvancedConfigModePreferred() ? new NullConfigurer()
                    : new ConfigureTargetHandler(targetAddress);
            // An override activity name, when the package asks for it, replaces the package's own
            // activity.
            final String selectedActivityName = pkg.shouldOverrideActivityName() ?pkg.getOverrideActivityName() : pkg.getActivityName();

            installUninstall = prepareAndroidCopyGatorTask(
                    pkg.getPackageName(), selectedActivityName,
                    pkg.getActivityArguments(), adbCommandRunner,
                    session.getGpuTimelineLayerDriver(), session.isCaptureLogFileEnabled(), wrapMode, configurer);
        } catch (IOException | AndroidDeviceException e) {
            Error.show(e);
            return null;
        }

        //clean up task of capture stage
        cleanUpTask.set(() -> cleanUpAfterCapture(installUninstall));

        if (installThenStartGator(installUninstall.getInstaller())) {
            // TargetLauncher runs this callback, which saves the argument history and then
            // refreshes the history view.
            final Runnable onActivityStartedCallback = () -> {
                saveApplicationArgumentsHistory();
                refreshCallback.run();
            };

            return connectToGatorThenCapture(session, path, page, onActivityStartedCallback, null);
        }
        return null;
    }

    /**
     * A basic session resolves the resolution mode from the device's stored preference. It uses
     * AUTO GPU timeline only when the Mali counter profile was added for this serial, and DISABLE
     * otherwise. Kernel exclusion is set to AUTO, and image search is enabled using the stored
     * default session's search paths.
     */
    private static @NonNull Session createSessionForBasicMode(final @NonNull TargetAddressString targetAddress) {
        @NonNull Session session = new Session();
        session.setResolutionMode(getResolutionMode(targetAddress.getAndroidSerialNumber()));
        session.setGpuTimelineLayerDriver(
                AndroidDevicePreference.isProfileWithMaliCountersAddedForDevice(targetAddress.getAndroidSerialNumber()) ?
                        GpuTimelineLayerDriver.AUTO : GpuTimelineLayerDriver.DISABLE);
        session.setExcludeKernelEvents(ExcludeKernel.AUTO);
        final Session defaultSession = StreamlinePreferences.getSessionObject();
        session.setImageSearchEnabled(true);
        session.setImageSearchPathsWithEnabledFlags(defaultSession.getImageSearchPathsWithEnabledFlags());
        return session;
    }

    /**
     * Runs the installer under the workbench progress service. A cancel (InterruptedException)
     * returns false without a message. A failure inside the installer shows its cause and also
     * returns false.
     */
    private static boolean installThenStartGator(IRunnableWithProgress installer) {
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(installer);
            return true;
        } catch (InterruptedException ex) {
            return false;
        } catch (InvocationTargetException ex) {
            Error.show(ex.getCause());
            return false;
        }
    }

    /**
     * Same handling as installThenStartGator, but the outcome is dropped, so the capture goes on
     * whether or not the layer installed.
     */
    private static void installGpuTimelineLayer(IRunnableWithProgress installer) {
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(installer);
        } catch (InterruptedException ex) {
            // cancelled, nothing to report
        } catch (InvocationTargetException ex) {
            Error.show(ex.getCause());
        }
    }

    private @Nullable TargetLauncher connectToGatorThenCapture(final @NonNull Session session,
                                                               @NonNull String captureSavePath, IWorkbenchPage page,
                                                               final @NonNull Runnable callback,
                                                               @Nullable ISshTargetLauncher target) {
        try {
            // probe device and connect to gator.
            // If target launcher is not null, this is capturing Linux connecting SSH.
            // Otherwise, it is either capturing Linux connecting UDS or capturing Android via adb.

            @NonNull TargetLauncher currentCapture = new TargetLauncher(session, captureSavePath, appSettings, callback, target);
            // Opens the live editor on a CaptureInput wrapping the launcher. If the editor
            // returned is not a LiveEditor, the capture does not go ahead and null is returned, so
            // the caller clears the active capture.
            IEditorPart editor = NullChecking.neverNull(page.openEditor(new CaptureInput(currentCapture), "com.belbelio.streamline.live"));
            if (!(editor instanceof LiveEditor)) {
                // user requests not to proceed with capture
                return null;
            }
            // if the user accepted the capture, start streaming
            Task.callOnAnotherThread(currentCapture.getRunnableWith(capStateProxies));
            return currentCapture;
        } catch (Exception exception) {
            // The error reaches this model through the proxies, which runs the clean-up and clears
            // the address before the error is shown.
            capStateProxies.captureError(exception);
            Error.show(exception);
            return null;
        }
    }

    @Override
    public void stopLiveRequestSend() {
        // NO OP
    }

    private void clearActiveCapture() {
        // Clean-up runs before the address is cleared.
        runCleanUpTask();
        this.activeCaptureAddress.set(null);
    }

    private void runCleanUpTask() {
        // getAndSet makes repeated clears harmless. When an error event and the caller both clear,
        // the stored action runs once and the second call runs the no-op.
        final Runnable runnable = this.cleanUpTask.getAndSet(EMPTY_RUNNABLE);
        runnable.run();
    }

    private @Nullable TargetLauncher doStartTcpCapture(@NonNull ITcpTargetLauncher activeTcpTarget) {
        final Session defaultSessionForAdvancedSettings = StreamlinePreferences.getSessionObject();
        final TargetAddressString targetAddress = new TargetAddressString(activeTcpTarget.getTargetAddress());
        // The session starts as a copy of the stored default and takes the remote command, working
        // directory, user and stop-on-exit setting from the TCP target.
        Session session = new Session(defaultSessionForAdvancedSettings);
        session.setTargetAddress(targetAddress);
        session.setCaptureCommand(activeTcpTarget.getCommandPath());
        session.setCaptureWorkingDir(activeTcpTarget.getCommandWorkingDir());
        session.setCaptureUser(activeTcpTarget.getCommandUsername());
        session.setStopGator(activeTcpTarget.isCommandStopOnExit());
        if (!session.getTargetAddress().isValid()) {
            return null;
        }
        setActiveCapture(targetAddress);
        // A plain TCP capture installs nothing, so any earlier clean-up is replaced with the
        // no-op.
        cleanUpTask.set(EMPTY_RUNNABLE);
        CaptureControlView.makeVisible();
        String path;
        if (session.isDiscardEnabled()) {
            final File parent = new File(CommonPreferences.getLastSavePath());
            path = new File(parent, CommonPreferences.chooseUniqueName(parent, CommonPreferences.getLastCaptureName() + ".apc")).getAbsolutePath();
        } else {
            path = PathChoice.chooseCaptureSavePath();
        }
        if (path == null) {
            return null;
        }
        final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Enable GPU Timeline
        if (targetAddress.isAndroid() && session.getGpuTimelineLayerDriver().equals(GpuTimelineLayerDriver.FORCE)) {
            try {
                IAdbCommandRunner adbCommandRunner = getAdbCommand(targetAddress.getAndroidSerialNumber());
                if (adbCommandRunner != null) {
                    AdbDeviceRootMode rootMode = IAdbCommandRunner.detectRootMode(adbCommandRunner);
                    IAdbCommandRunner.WrapMode wrapMode = IAdbCommandRunner.rootWrapModeOrDefault(rootMode);
                    DeviceABIDetector.DeviceABI deviceABI = DeviceABIDetector.getAndroidDeviceABI(adbCommandRunner);
                    final GpuTimelineLayerManager gpuTimelineLayerManager = new GpuTimelineLayerManager(adbCommandRunner, wrapMode);
                    // Registered before installing, so a failed install is still followed by an
                    // uninstall attempt.
                    cleanUpTask.set(() -> gpuTimelineLayerManager.tryUninstall());
                    installGpuTimelineLayer(gpuTimelineLayerManager.getInstaller(deviceABI));
                }
            } catch (AndroidDeviceException | IOException exception) {
                Error.show(exception);
            }
        }

        // A TCP capture passes the no-op callback and no SSH target.
        return connectToGatorThenCapture(session, path, page, EMPTY_RUNNABLE, null);
    }

    /**
     * Returns true only when connectToGatorThenCapture produced a launcher. It stays false if no
     * SSH runner could be created, because the lambda then never runs.
     */
    private boolean doStartSshCapture(@NonNull ISshTargetLauncher activeSshTarget) {
        // holds the outcome of the lambda below, which can't return a value
        final AtomicBoolean isSuccessful = new AtomicBoolean(false);
        prepareSshCommandThen(activeSshTarget, (target, cmdRunner) -> {
            // Until the address is valid, the only clean-up is closing the SSH connection.
            cleanUpTask.set(() -> closeRunner(cmdRunner));
            final int port = activeSshTarget.getGatorPortNumeric();
            int localPort;
            try {
                localPort = cmdRunner.forwardLocalPort(0, port);
            } catch (IOException e) {
                StreamlinePlugin.warning("Failed to setup port forwarding for SSH connection", e);
                isSuccessful.set(false);
                return;
            }
            final TargetAddressString targetAddress = new TargetAddressString("tcp:127.0.0.1:" + localPort);
            targetAddress.setLabel(activeSshTarget.getTargetAddress());
            final Session defaultSessionForAdvancedSettings = StreamlinePreferences.getSessionObject();
            Session session = new Session(defaultSessionForAdvancedSettings);
            session.setTargetAddress(targetAddress);

            session.setCaptureCommand(activeSshTarget.getCommandPath());
            session.setCaptureWorkingDir(activeSshTarget.getCommandWorkingDir());
            session.setCaptureUser(activeSshTarget.getCommandUsername());
            session.setStopGator(activeSshTarget.isCommandStopOnExit());

            // An invalid address returns before the capture is marked active. The caller then runs
            // the close-only clean-up.
            if (!session.getTargetAddress().isValid()) {
                isSuccessful.set(false);
                return;
            }
            setActiveCapture(targetAddress);
            // Nothing is installed yet, so only the SSH connection is closed until the install task
            // has been prepared.
            cleanUpTask.set(() -> closeRunner(cmdRunner));
            CaptureControlView.makeVisible();
            String path;
            if (session.isDiscardEnabled()) {
                final File parent = new File(CommonPreferences.getLastSavePath());
                path = new File(parent, CommonPreferences.chooseUniqueName(parent, CommonPreferences.getLastCaptureName() + ".apc")).getAbsolutePath();
            } else {
                path = PathChoice.chooseCaptureSavePath();
            }
            if (path == null) {
                isSuccessful.set(false);
                return;
            }
            final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

            try {
                final IGatordInstallUninstall installUninstall = prepareSshCopyGatorTask(cmdRunner,
                        GpuTimelineLayerDriver.DISABLE, activeSshTarget);
                //clean up task of capture stage
                cleanUpTask.set(() -> cleanUpAfterCapture(installUninstall, cmdRunner));
                if (installThenStartGator(installUninstall.getInstaller())) {
                    // Passing the SSH target tells TargetLauncher that this capture goes through
                    // an SSH connection.
                    isSuccessful.set(connectToGatorThenCapture(session, path, page, EMPTY_RUNNABLE, target) != null);
                }
            } catch (Exception e) {
                // Shows any failure, including the non-root error. The false result makes the
                // caller run the clean-up registered at this point.
                Error.show(e);
                isSuccessful.set(false);
            }
        });
        return isSuccessful.get();
    }

    private void setActiveCapture(@NonNull TargetAddressString targetAddress) {
        this.activeCaptureAddress.set(targetAddress);
    }

    /**
     * A failure to close is logged as a warning instead of thrown, so the clean-up never throws
     * from here.
     */
    private static void closeRunner(@NonNull Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            StreamlinePlugin.warning("Failed to close SSH connection", e);
        }
    }

    /**
     * Does not block the caller: it schedules a background job that runs the uninstaller and then
     * closes the given closeables. The close happens in a finally, even when the uninstall fails.
     * Failures report CANCEL_STATUS, and I/O and invocation errors are shown.
     */
    private static void cleanUpAfterCapture(@NonNull IGatordInstallUninstall installUninstallTask, Closeable... closeables) {
        final Job uninstallJob = new Job("Remove gatord from device") {
            @Override
            protected IStatus run(@NonNull IProgressMonitor monitor) {
                try {
                    try {
                        installUninstallTask.getUninstaller().run(monitor);
                    } finally {
                        Throwing.closeAll(closeables);
                    }
                } catch (IOException e) {
                    Error.show(e);
                    return Status.CANCEL_STATUS;
                } catch (InterruptedException ex) {
                    return Status.CANCEL_STATUS;
                } catch (InvocationTargetException e) {
                    Error.show(e.getCause());
                    return Status.CANCEL_STATUS;
                }
                return Status.OK_STATUS;
            }
        };
        uninstallJob.schedule();
    }

    @Override
    public void setProfileWithMaliCounters(final @NonNull IAndroidTargetDevice selectedDevice, boolean checkedState) {
        // Mali counter settings are stored per device serial number.
        AndroidDevicePreference.setProfileWithMaliCounters(selectedDevice.getSerialNumber(), checkedState);
    }

    @Override
    public boolean getProfileWithMaliCounters(final @NonNull IAndroidTargetDevice selectedDevice) {
        return AndroidDevicePreference.getProfileWithMaliCounters(selectedDevice.getSerialNumber());
    }

    @Override
    public boolean isProfileWithMaliCountersAddedForDevice(final @NonNull IAndroidTargetDevice selectedDevice) {
        return AndroidDevicePreference.isProfileWithMaliCountersAddedForDevice(selectedDevice.getSerialNumber());
    }

    @Override
    public void setResolutionMode(@NonNull IAndroidTargetDevice selectedDevice, @NonNull ResolutionMode resolutionMode) {
        AndroidDevicePreference.setResolutionMode(selectedDevice.getSerialNumber(), resolutionMode.getStringValue());
    }

    @Override
    public @NonNull ResolutionMode getResolutionMode(@NonNull IAndroidTargetDevice selectedDevice) {
        return getResolutionMode(selectedDevice.getSerialNumber());
    }

    /**
     * A blank stored value gives NORMAL without writing anything. A value that fromStringValue
     * rejects also gives NORMAL and overwrites the stored value, so the next read succeeds.
     */
    private static @NonNull ResolutionMode getResolutionMode(@NonNull String androidSerialNumber) {
        @NonNull ResolutionMode resolutionMode;
        try {
            final String resolutionModePersisted = AndroidDevicePreference.getResolutionMode(androidSerialNumber);
            resolutionMode = (resolutionModePersisted.trim().isEmpty()) ? ResolutionMode.NORMAL : ResolutionMode.fromStringValue(resolutionModePersisted);
        } catch (IllegalArgumentException e) {
            // stored value is not a valid resolution mode; reset it to the default
            resolutionMode = ResolutionMode.NORMAL;
            AndroidDevicePreference.setResolutionMode(androidSerialNumber, resolutionMode.getStringValue());
        }
        return resolutionMode;
    }

    @Override
    public void setApplicationArgumentsHistory(@NonNull List<@NonNull String> history) {
        // Only kept in memory here. It is persisted when an Android capture's activity starts.
        argHistory = history;
    }

    @Override
    public void setApplicationArgumentsHistoryRefreshCallback(@NonNull Runnable refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    private void saveApplicationArgumentsHistory() {
        if (argHistory != null) {
            CommonPreferences.setApplicationArgumentsHistory(argHistory);
        }
    }

    @Override
    public @NonNull List<@NonNull String> getApplicationArgumentsHistory() {
        // Reads the persisted history, not the in-memory list set above.
        return CommonPreferences.getApplicationArgumentsHistory();
    }

    @Override
    public void showSSHConfiguration(ObservableList<@NonNull ISshTargetLauncher> detectedDevices, ISshTargetLauncher sshTarget){
        // Opens on the active shell, which may be null. The dialog's return value is not used.
        SshConfigurationDialog dialog = new SshConfigurationDialog(getShell(), detectedDevices, sshTarget);
        dialog.open();
    }
}
