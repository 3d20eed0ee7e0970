/*
 * Tracks Android devices reported by an ADB target browser and pushes the full device list to the
 * most recently registered consumer whenever a device appears, changes or goes away.
 * setAdbProcessRunner is the entry point: it closes the current browser, builds a new one through
 * the factory, attaches a client and starts polling. The client callbacks share mapByAddress, the
 * runner cache and scanActive, and turn each BrowseResult into an IAndroidTargetDevice with a
 * computed status and root mode. Until setAdbProcessRunner is called, the browser is a no-op
 * NullTargetBrowser and no device list is pushed.
 */
package com.belbelio.streamline.ui.part.lpv;

import com.belbelio.streamline.analysis.gator.GatorProtocolVerifier;
import com.belbelio.streamline.analysis.gator.GatorProtocolVersion;
import com.belbelio.streamline.analysis.gator.GatorProtocolVersionConstants;
import com.belbelio.streamline.common.xml.gatorConfig.GatorCurrentConfig;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.databrowser.browser.AdbTargetBrowser;
import com.belbelio.streamline.databrowser.browser.BrowseResult;
import com.belbelio.streamline.databrowser.browser.ConnectionType;
import com.belbelio.streamline.databrowser.browser.ITargetBrowser;
import com.belbelio.streamline.databrowser.browser.ITargetBrowserClient;
import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDevice;
import com.belbelio.streamline.ui.vm.IAndroidDeviceDetector;
import com.belbelio.streamline.ui.vm.IAndroidTargetDevice;
import com.belbelio.streamline.ui.vm.RunAsInfo;
import com.belbelio.streamline.utility.IAdbRunnerCache;
import com.belbelio.utils.NullChecking;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.services.IDisposable;

/**
 * Cancellable, asynchronous class looking for Android devices
 *
 */
public class AndroidDeviceDetector implements IAndroidDeviceDetector {

	/**
	 * Passed to startBrowsing as its browseTimeoutInSeconds argument.
	 */
	private static final int POLL_INTERVAL_SECONDS = 1;
	/**
	 * Null until setAdbProcessRunner supplies a runner, or after it is called with null;
	 * getCommandRunnerForDevice reads it.
	 */
	private final @NonNull AtomicReference<@Nullable IAdbProcessRunner> adbProcessRunner = new AtomicReference<>();
	private final @NonNull IAdbRunnerCache adbRunnerCache;
	/**
	 * Starting with the no-op browser lets dispose, pause and resume run safely before any runner
	 * is set.
	 */
	private @NonNull ITargetBrowser browser = new NullTargetBrowser();
	private final @NonNull Function<@Nullable IAdbProcessRunner, @NonNull ITargetBrowser> browserCreator;
	/**
	 * Only one consumer is kept. The no-op initial value lets passCurrentValuesToConsumer run
	 * before requestDevices has been called.
	 */
	private final @NonNull AtomicReference<@NonNull Consumer<@NonNull List<@NonNull IAndroidTargetDevice>>> lastConsumer = new AtomicReference<>(
			(List<@NonNull IAndroidTargetDevice> list) -> {
				// Initialise with no-op
			});
	/**
	 * Insertion order keeps the pushed list stable; putting an existing serial again replaces the
	 * value but keeps its position.
	 */
	private final @NonNull LinkedHashMap<@NonNull String/* serial number */, @NonNull IAndroidTargetDevice> mapByAddress = new LinkedHashMap<>();
	/**
	 * True from an ADB beginBrowse until the matching endBrowse; forced to false when no real
	 * browser exists.
	 */
	private final @NonNull SimpleBooleanProperty scanActive = new SimpleBooleanProperty();
	private final @NonNull SimpleObjectProperty<@Nullable Exception> targetBrowserException = new SimpleObjectProperty<>();

	/**
	 * Decides whether the runner cache should keep or create an entry for a device. A null state
	 * gives false, and an enum value not handled here throws AssertionError.
	 */
	protected static boolean calculateAdbRunnerCacheState(AdbDevice.@Nullable AdbDeviceState adbDeviceState) {
		if (adbDeviceState == null) {
			return false;
		}
		switch (adbDeviceState) {
			case AVAILABLE:
				return true;
			case NOT_SUPPORTED:
			case UNAUTHORIZED:
				return false;
			default:
				throw new AssertionError(adbDeviceState);
		}
	}

	/**
	 * A null runner yields the no-op browser, so the detector falls back to an empty device list.
	 */
	private static @NonNull ITargetBrowser createAdbTargetBrowser(@Nullable IAdbProcessRunner adbProcessRunner,
			@Nullable Consumer<@NonNull Exception> exceptionConsumer) {
		if (adbProcessRunner == null) {
			return new NullTargetBrowser();
		} else {
			return new AdbTargetBrowser(adbProcessRunner,
					exceptionConsumer,
					true);
		}
	}

	/**
	 * Rebuilds the address from the device serial number alone via makeAndroid with a false flag;
	 * used for devices reached over TCP.
	 */
	private static @NonNull BrowseResult ensureUdsAddress(@NonNull BrowseResult newHardware) {
		TargetAddressString udsAddress = TargetAddressString.makeAndroid(newHardware.getTargetAddressString()
				.getAndroidSerialNumber(), false);
		return newHardware.withTargetAddress(udsAddress);
	}

	/**
	 * Used only when gatord is already running. An unparsable version gives
	 * UNAVAILABLE_GATORD_RUNNING. A version unsuitable for live use gives one of the two
	 * invalid-version statuses, chosen by supportsExitOk. Otherwise the device is available only
	 * if gatord's config carries a wait-for-process command.
	 */
	private static IAndroidTargetDevice.@NonNull Status evaluateStatusForGatordRunning(@NonNull BrowseResult device) {
		try {
			GatorProtocolVersion version = parseVersion(device.getVersion());
			if (!GatorProtocolVerifier.isSuitableForLive(version)) {
				// We cannot launch a package with an incompatible gatord
				return (version.supportsExitOk()
						? IAndroidTargetDevice.Status.UNAVAILABLE_INVALID_VERSION_KILLABLE
						: IAndroidTargetDevice.Status.UNAVAILABLE_INVALID_VERSION_UNKILLABLE);
			}
		} catch (NumberFormatException e) {
			// If the gatord version string is not a number, no package can be launched.
			return IAndroidTargetDevice.Status.UNAVAILABLE_GATORD_RUNNING;
		}

		if (device.getGatorCurrentConfig().isPresent()) {
			GatorCurrentConfig gatorCurrentConfig = device.getGatorCurrentConfig().get();
			if (gatorCurrentConfig.getWaitForProcessCommand().isPresent()) {
				return IAndroidTargetDevice.Status.AVAILABLE_GATORD_RUNNING_PACKAGE;
			}
		}

		return IAndroidTargetDevice.Status.UNAVAILABLE_GATORD_RUNNING;
	}

	/**
	 * Same condition as the package case in evaluateStatusForGatordRunning: a RunAsInfo exists
	 * only when both the config and its wait-for-process command are present.
	 */
	private static @NonNull Optional<@NonNull RunAsInfo> getRunAsInfo(@NonNull Optional<@NonNull GatorCurrentConfig> optionalGatorConfig) {
		if (optionalGatorConfig.isPresent()) {
			GatorCurrentConfig gatorCurrentConfig = optionalGatorConfig.get();
			Optional<@NonNull String> waitForProcessCommand = gatorCurrentConfig.getWaitForProcessCommand();
			if (waitForProcessCommand.isPresent()) {
				return Optional.of(new RunAsInfo(gatorCurrentConfig.getUid(), waitForProcessCommand.get()));
			}
		}
		return Optional.empty();
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric or null string;
	 * evaluateStatusForGatordRunning catches it.
	 */
	private static @NonNull GatorProtocolVersion parseVersion(String version) {
		return new GatorProtocolVersion(Integer.parseInt(version));
	}

	/**
	 * Construct with default live polling interval
	 *
	 * @param exceptionConsumer error callback; may be null.
	 */
	public AndroidDeviceDetector(@NonNull IAdbRunnerCache adbRunnerCache,
			@Nullable Consumer<@NonNull Exception> exceptionConsumer) {
		// Binds the exception consumer into the default factory, so every browser created later
		// reports errors to it.
		this(adbRunnerCache, (IAdbProcessRunner adb) -> createAdbTargetBrowser(adb, exceptionConsumer));
	}

	/**
	 * Construct with the given target browser factory.
	 */
	AndroidDeviceDetector(@NonNull IAdbRunnerCache adbRunnerCache,
			@NonNull Function<@Nullable IAdbProcessRunner, @NonNull ITargetBrowser> creationFunction) {
		// The package-private constructor lets another browser factory be supplied in place of the
		// ADB one.
		this.adbRunnerCache = adbRunnerCache;
		this.browserCreator = creationFunction;
	}

	@Override
	public void dispose() {
		// Only the current browser is closed; the consumer and the device map are left as they
		// are.
		browser.closeBrowser();
	}

	@Override
	public @Nullable IAdbCommandRunner getCommandRunnerForDevice(@NonNull String serialNumber) {
		// Reads the runner once, so a concurrent reset cannot change it between the null check and
		// the cache lookup.
		IAdbProcessRunner adbProcessRunner = this.adbProcessRunner.get();
		return adbProcessRunner != null
				? adbRunnerCache.getCommandRunnerForDevice(adbProcessRunner, serialNumber)
				: null;
	}

	@Override
	public @NonNull IDisposable requestDevices(@NonNull Consumer<@NonNull List<@NonNull IAndroidTargetDevice>> consumer) {
		// Replaces any earlier consumer without pushing the current list; the new consumer gets
		// its first list on the next device change. The returned disposable does nothing, so the
		// consumer stays registered.
		lastConsumer.set(consumer);
		return () -> {
			// no-op
		};
	}

	@Override
	public @NonNull ReadOnlyBooleanProperty scanActiveProperty() {
		return scanActive;
	}

	@Override
	public @NonNull SimpleObjectProperty<@Nullable Exception> targetBrowserExceptionProperty() {
		return targetBrowserException;
	}

	@Override
	public void resumeContinuousBrowsing() {
		browser.resumeContinuousBrowsing();
	}

	@Override
	public void pauseContinuousBrowsing() {
		browser.pauseContinuousBrowsing();
	}

	@Override
	public void setAdbProcessRunner(@Nullable IAdbProcessRunner adbProcessRunner) {
		// Closes the old browser first so it stops reporting. The runner is stored before the new
		// browser starts, so lookups from callbacks see the new runner.
		this.browser.closeBrowser();
		this.adbProcessRunner.set(adbProcessRunner);
		ITargetBrowser nextBrowser = browserCreator.apply(adbProcessRunner);
		// Inside this client, adbProcessRunner refers to the method parameter, which shadows the
		// field, so the callbacks keep the runner this browser was built with.
		nextBrowser.addClient(new ITargetBrowserClient() {

			@Override
			public void beginBrowse(@NonNull ConnectionType connectionType) {
				// Only ADB browse cycles change scanActive; other connection types are ignored.
				if (connectionType == ConnectionType.ADB) {
					scanActive.set(true);
				}
			}

			@Override
			public void debugHardwareSearchFailed(@NonNull String reason) {
			}

			@Override
			public void endBrowse(@NonNull ConnectionType connectionType) {
				if (connectionType == ConnectionType.ADB) {
					scanActive.set(false);
				}
			}

			@Override
			public void foundNewDebugHardware(@NonNull BrowseResult newHardware) {
				assert adbProcessRunner != null;
				TargetAddressString targetAddress = newHardware.getTargetAddressString();
				assert targetAddress.isAndroid();
				Optional<AdbDevice.AdbDeviceState> deviceState = newHardware.getAdbDeviceState();
				// For TCP devices the address is rewritten first, so the map key and the cache
				// update use the rewritten address's serial number.
				if (targetAddress.isAndroidOverTcp()) {
					// Use the UDS address for ADB devices over TCP
					newHardware = ensureUdsAddress(newHardware);
					targetAddress = newHardware.getTargetAddressString();
				}
				// Pick up freshly detected devices
				boolean retainOrCreateCacheItem = calculateAdbRunnerCacheState(deviceState.orElse(null));
				adbRunnerCache.updateCacheStateOnDeviceChange(adbProcessRunner, targetAddress.getAndroidSerialNumber(), retainOrCreateCacheItem);
				// Replace existing target device if it is present in map.
				IAndroidTargetDevice previousTargetDevice = mapByAddress.get(targetAddress.getAndroidSerialNumber());
				if (previousTargetDevice != null) {
					AdbDeviceRootMode rootMode = previousTargetDevice.getDeviceRootMode();
					mapByAddress.put(targetAddress.getAndroidSerialNumber(),
							adaptToAndroidTargetDevice(newHardware, rootMode));
				} else {
					IAdbCommandRunner commandrunner = getCommandRunnerForDevice(targetAddress.getAndroidSerialNumber());
					AdbDeviceRootMode rootMode = detectRootMode(commandrunner);
					mapByAddress.put(targetAddress.getAndroidSerialNumber(),
							adaptToAndroidTargetDevice(newHardware, rootMode));
				}
				// Every change sends the whole list, not a delta.
				passCurrentValuesToConsumer();
			}

			@Override
			public void removeDebugHardware(@NonNull BrowseResult removeHardware) {
				assert adbProcessRunner != null;
				TargetAddressString targetAddress = removeHardware.getTargetAddressString();
				assert targetAddress.isAndroid();
				// Drops the cache entry before removing the device from the map.
				adbRunnerCache.updateCacheStateOnDeviceChange(adbProcessRunner, targetAddress.getAndroidSerialNumber(), false);
				mapByAddress.remove(targetAddress.getAndroidSerialNumber());
				passCurrentValuesToConsumer();
			}

		});
		nextBrowser.startBrowsing(POLL_INTERVAL_SECONDS,
				true);
		// NullTargetBrowser never calls the client, so the empty list and the inactive scan state
		// must be published here.
		if (nextBrowser instanceof NullTargetBrowser) {
			// We must fire these ourselves where we have a null target browser.
			mapByAddress.clear();
			passCurrentValuesToConsumer();
			scanActive.set(false);
		}
		// Assigned only after the new browser has started, so the field never holds a browser that
		// was not started.
		browser = nextBrowser;
	}
	// pass up a new set of values.
	private void passCurrentValuesToConsumer() {
		// Collects into a new list, so the consumer gets a snapshot that later map changes do not
		// alter.
		this.lastConsumer.get().accept(mapByAddress.values().stream().collect(Collectors.toList()));
	}

	private static IAndroidTargetDevice.@NonNull Status adaptStatus(@NonNull BrowseResult device) {
		// A result without an ADB state is treated as UNAVAILABLE_OTHER.
		if (!device.getAdbDeviceState().isPresent()) {
			return IAndroidTargetDevice.Status.UNAVAILABLE_OTHER;
		} else {
			AdbDevice.AdbDeviceState deviceState = device.getAdbDeviceState().get();
			switch (deviceState) {
				case AVAILABLE: {
					// The configuration version is checked before gatord state. It is outdated if
					// it is below the current released MAJOR.MINOR, or equal to or above the next
					// development MAJOR.MINOR. Without a configuration version, this check is
					// skipped.
					Integer configurationSlVersion = device.getConfigurationStreamlineVersion();
					if(null != configurationSlVersion) {
						GatorProtocolVersion xmlVersion = new GatorProtocolVersion(configurationSlVersion);

						/*
						 * "GatorProtocolVersion" comparison based on MAJOR.MINOR only.
						 */
						if (GatorProtocolVersionConstants.CURRENT_RELEASED_VERSION.compareMajorMinor(xmlVersion) > 0 ||
							GatorProtocolVersionConstants.NEXT_DEVELOPMENT_VERSION.compareMajorMinor(xmlVersion) <= 0) {
							return IAndroidTargetDevice.Status.AVAILABLE_BUT_OUTDATED_CONFIGURATION_XML;
						}
					}

					return device.isGatorRunning()
							? evaluateStatusForGatordRunning(device)
									: IAndroidTargetDevice.Status.AVAILABLE;
				}
				case NOT_SUPPORTED:
					return IAndroidTargetDevice.Status.UNAVAILABLE_OTHER;
				case UNAUTHORIZED:
					return IAndroidTargetDevice.Status.UNAUTHORIZED;
			}
			// As compiled now, something has been missed in the enumeration
			// above.
			throw new AssertionError("Unexpected AdbDeviceState " + deviceState);
		}
	}

	/**
	 * Null details become an empty string; status and run-as information both come from the same
	 * BrowseResult.
	 */
	private static @NonNull IAndroidTargetDevice adaptToAndroidTargetDevice(@NonNull BrowseResult device, @NonNull AdbDeviceRootMode rootMode) {
		IAndroidTargetDevice.Status status = adaptStatus(device);
		Optional<RunAsInfo> runAsInfo = getRunAsInfo(device.getGatorCurrentConfig());
		return new AndroidTargetDevice(status,
				device.getTargetAddressString(),
				NullChecking.neverNullOr(device.getDetails(), ""),
				runAsInfo,
				rootMode, device.isMaliGpuDetected());
	}

	/**
	 * A missing command runner and a failed detection both fall back to AdbDeviceRootMode.NONE.
	 */
	private static @NonNull AdbDeviceRootMode detectRootMode(@Nullable IAdbCommandRunner commandrunner) {
		if(commandrunner == null){
			// No command runner is available for the device.
			return AdbDeviceRootMode.NONE;
		}
		try{
			return commandrunner.detectRootMode();
		} catch(IOException e){
			// Treat a failed detection as no root access.
			return AdbDeviceRootMode.NONE;
		}
	}

	/**
	 * Every method is empty, so it never calls back its clients; setAdbProcessRunner publishes the
	 * empty state itself for that reason.
	 */
	private static class NullTargetBrowser implements ITargetBrowser {
		@Override
		public void addClient(ITargetBrowserClient client){}

		@Override
		public void closeBrowser(){}

		@Override
		public void startBrowsing(int browseTimeoutInSeconds,
				boolean browseContinuously){}

		@Override
		public void stopBrowsing(){}

		@Override
		public void pauseContinuousBrowsing(){}

		@Override
		public void resumeContinuousBrowsing(){}
	}
}
