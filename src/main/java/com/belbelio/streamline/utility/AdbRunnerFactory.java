/*
 * Caches one adb process runner per canonicalised adb file and, under each process runner, one
 * command runner per device serial number, so repeated requests for the same adb file or device
 * return the same object. The shared SINGLETON serves these lookups, and the two static helpers
 * check adb locations read from the application preferences. The outer command cache is locked
 * only long enough to find or create a per-runner map. That map is then locked on its own for
 * lookups and changes, so work on different process runners does not contend.
 */
package com.belbelio.streamline.utility;

import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.deviceconn.adb.AdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.AdbProcessRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AdbRunnerFactory implements IAdbRunnerFactory, IAdbRunnerCache {
    public static final @NonNull AdbRunnerFactory SINGLETON = new AdbRunnerFactory();
    /**
     * Only checks that the preferences return a non-null file; whether the file exists is not
     * tested here.
     */
    public static boolean isAdbPathSet() {
		File adbPath = StreamlinePreferences.getApplicationPreferences().getAdbPathOrDefault();
		if (adbPath != null) {
			return true;
		}
		return false;
	}
	
    /**
     * A null or nonexistent default file gives false without running the adb validity check.
     */
    public static boolean isDefaultAdbValid() {
        File adbFile = StreamlinePreferences.getDefaultAdbPath();
        if (adbFile != null && adbFile.exists()) {
        	return AdbProcessRunner.isValidAdb(adbFile.getAbsolutePath());
        }
        return false;
    }

	public AdbRunnerFactory() { }
	
	private final @NonNull Map<@NonNull File, @NonNull IAdbProcessRunner> processRunnerCache = new HashMap<> ();
	private final @NonNull Map<@NonNull IAdbProcessRunner, @NonNull Map<@NonNull String, @NonNull IAdbCommandRunner>> commandRunnerCache = new HashMap<> ();
	
	@Override
	public @NonNull IAdbProcessRunner create(@NonNull File adbPath)
			throws IOException {
		// Resolve the path
		File cononicalPath = FileUtils.canonicalise(adbPath);
		// Keying by the canonicalised path lets equivalent spellings of one adb file share a
		// single cached runner.
		synchronized (processRunnerCache) {
			IAdbProcessRunner existing = processRunnerCache.get(cononicalPath);
			if (existing == null) {
				existing = new AdbProcessRunner(cononicalPath);
				processRunnerCache.put(cononicalPath, existing);
			}
			return existing;
		}
	}

	@Override
	public @NonNull IAdbCommandRunner create(
			@NonNull IAdbProcessRunner adbProcessRunner, @NonNull String serialNo)
			throws IOException {


		
		Map<@NonNull String, @NonNull IAdbCommandRunner> map;
		
		synchronized (commandRunnerCache) {
			// The per-runner map is created on the first request and is never removed here; the
			// outer lock is released before the inner map is locked.
			map = commandRunnerCache.computeIfAbsent(adbProcessRunner, (k -> new HashMap<>()));
		}
		
		synchronized (map) {
			IAdbCommandRunner result = map.get(serialNo);
			
			// Construction happens while the map is locked, so two threads asking for the same
			// serial get one runner; an IOException from the constructor propagates and leaves no
			// entry.
			if (result == null) {
				result = new AdbCommandRunner(adbProcessRunner, serialNo);
				
				map.put(serialNo, result);
			}

			return result;
		}
	}

	@Override
	public @Nullable IAdbCommandRunner getCommandRunnerForDevice(
			@NonNull IAdbProcessRunner adbProcessRunner,
			@NonNull String serialNo) {
		Map<@NonNull String, @NonNull IAdbCommandRunner> map;
		
		synchronized (commandRunnerCache) {
			map = commandRunnerCache.get(adbProcessRunner);
		}
		
		// No map means no command runner was ever requested or kept for this process runner, and
		// nothing is created on this path.
		if (map == null) {
			return null;
		}
			
		synchronized (map) {
			return map.get(serialNo);
		}
	}
	
	@Override
	public @Nullable IAdbCommandRunner updateCacheStateOnDeviceChange(@NonNull IAdbProcessRunner adbProcessRunner, @NonNull String serialNo, boolean retainOrCreateCacheItem) {
		Map<@NonNull String, @NonNull IAdbCommandRunner> map;
		
		synchronized (commandRunnerCache) {
			map = commandRunnerCache.computeIfAbsent(adbProcessRunner, (k -> new HashMap<>()));
		}
		
		synchronized (map) {
			// true keeps an existing runner or builds one, false drops any cached runner for the
			// serial.
			if (retainOrCreateCacheItem) {
				return map.compute(serialNo, (k, v) -> {
					if (v != null) {
						return v;
					}
					// If construction throws, compute receives null, so HashMap.compute stores no
					// entry and the method returns null instead of throwing.
					try {
						return new AdbCommandRunner(adbProcessRunner, k);
					} catch (IOException e) {
						return null;
					}
				});
			} else {
				map.remove(serialNo);
				return null;
			}
		}
	}
}
