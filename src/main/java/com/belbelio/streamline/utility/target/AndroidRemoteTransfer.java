/*
 * Copies a file from an Android device to the host over ADB and then gives the local copy the
 * device's modification time. The constructor detects the root mode, picks a wrap mode and probes
 * once whether `stat` exists. copy first tries a plain pull. If that fails, it looks up an
 * installed package named by the path's last segment and pulls that package's file. If no package
 * matches, it reads a /data/data/ file with cat, either as root or via run-as. Each route records
 * the remote path and an optional package, so the timestamp step can rerun stat or ls -la under
 * the same run-as identity.
 */
package com.belbelio.streamline.utility.target;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.adb.AdbDeviceRootMode;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.utils.AdbCommandIOException;
import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class AndroidRemoteTransfer implements IRemoteTransfer {
	/** Regex pattern to check mod-time from the rendered ls command */
	private static final Pattern ANDROID_LS_TIME = Pattern.compile(" (\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}) ");
	/** Regex pattern to check mod-time from the rendered GNU stat command */
	private static final Pattern GNU_STAT = Pattern
			.compile("Modify: (\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})");
	/**
	 * Only sources starting with this prefix reach the cat/run-as fallback in copy.
	 */
	private static final @NonNull String RUN_AS_DATA_PATH = "/data/data/";
	private static final @NonNull String ANDROID_FILE_SEPARATOR_CHAR = "/";
	private final @NonNull IProgressMonitor monitor;
	private final @NonNull IAdbCommandRunner commandRunner;
	private final @NonNull AdbDeviceRootMode rootMode;
	private final IAdbCommandRunner.@NonNull WrapMode wrapMode;
	private final boolean hasStat;

	public AndroidRemoteTransfer(@NonNull IAdbCommandRunner commandRunner, @NonNull IProgressMonitor monitor)
			throws IOException {
		this.commandRunner = commandRunner;
		this.monitor = monitor;
		this.rootMode = IAdbCommandRunner.detectRootMode(commandRunner);
		IAdbCommandRunner.WrapMode currentRootMode = IAdbCommandRunner.rootWrapMode(rootMode);
		// rootWrapMode can yield null, in which case commands run with PLAIN wrapping.
		this.wrapMode = currentRootMode == null ? IAdbCommandRunner.WrapMode.PLAIN : currentRootMode;
		// Probed once, so every later timestamp update chooses between stat and ls without asking
		// the device again.
		this.hasStat = checkIfStatExistOnDevice();
	}

	/**
	 * Returns true only when `which stat` succeeds and prints exactly one line; a failed status,
	 * zero or several lines, or an IOException all give false.
	 */
	private boolean checkIfStatExistOnDevice() {
		try {
			IBasicInteractiveShell.InteractiveCommandResult resultForWhichStat = commandRunner.runCommandAndGetOutput("which",
					new String[] { "stat" });
			if (!resultForWhichStat.status.isSuccessful()) {
				return false;
			}
			if (resultForWhichStat.output.size() == 1) { // stat exists on the device
				return true;
			}
		} catch (IOException e) { // expected: stat doesn't exist
			return false;
		}
		return false;
	}

	/**
	 * No connection or stream is held by this class, so there is nothing to release.
	 */
	@Override
	public void close() throws IOException {
	}

	/**
	 * remotePackage is non-null only for the /data/data/ fallback; updateLocalFileTimeStamp then
	 * wraps stat or ls in run-as for that package.
	 */
	private static final class PullTuple {
		public final @NonNull File localFile;
		public final @NonNull String remotePath;
		public final @Nullable String remotePackage;

		public PullTuple(@NonNull File localFile, @NonNull String remotePath, @Nullable String remotePackage) {
			this.localFile = localFile;
			this.remotePath = remotePath;
			this.remotePackage = remotePackage;
		}
	}

	private @NonNull PullTuple pull(@NonNull File localFile, @NonNull String remotePath) throws IOException {
		// The File returned by adbPull is recorded rather than localFile, because copy renames and
		// timestamps that returned file.
		return new PullTuple(commandRunner.adbPull(false, localFile, remotePath), remotePath, null);
	}

	@Override
	public @Nullable File copy(@NonNull String src, @NonNull File dst) throws IOException, InterruptedException {
		// A cancelled monitor returns null before any device command is sent.
		if (monitor.isCanceled()) {
			return null;
		}
		// get files from device
		PullTuple pullResult;
		try {
			pullResult = pull(dst, src);
		} catch (IOException e) {
			// get package name
			int lastIndexOf = src.lastIndexOf(ANDROID_FILE_SEPARATOR_CHAR);
			@NonNull
			String apkPackageName = src.substring(lastIndexOf == -1 ? 0 : lastIndexOf + 1);
			@Nullable
			Pair<@NonNull String, @NonNull String> androidFileNameAndPath = getAndroidFileNameAndPath(apkPackageName);
			if (androidFileNameAndPath != null) {
				@NonNull
				String name = androidFileNameAndPath.first;
				@NonNull
				String path = androidFileNameAndPath.second;
				try {
					pullResult = pull(dst, path);
				} catch (IOException e1) {
					// The first pull failure stays attached to the second one.
					e1.addSuppressed(e);
					throw e1;
				}

				// For a package file named base.apk, the local copy is renamed to the package name
				// plus ".apk", e.g. com.example.app.apk. If the rename fails, base.apk is kept.
				if (pullResult.localFile.getName().contentEquals("base.apk")) {
					// special case, rename file on host
					@NonNull
					File renamedApk = new File(pullResult.localFile.getParentFile(),
							name.endsWith(".apk") ? name : name + ".apk");
					if (pullResult.localFile.renameTo(renamedApk)) {
						pullResult = new PullTuple(renamedApk, pullResult.remotePath, pullResult.remotePackage);
					}
				}
			} else {
				// last resort: read from the app's data directory as root or via run-as
				if (!src.startsWith(RUN_AS_DATA_PATH)) {
					throw e;
				}

				@NonNull
				String replaceFirst = src.replaceFirst(RUN_AS_DATA_PATH, "");
				int indexOfSeparator = replaceFirst.indexOf(ANDROID_FILE_SEPARATOR_CHAR);
				@NonNull
				String apkNamePath = replaceFirst.substring(0, indexOfSeparator);
				@NonNull
				String toDownload = replaceFirst.substring(indexOfSeparator + 1);
				@NonNull
				String remoteFilename = toDownload.substring(toDownload.lastIndexOf(ANDROID_FILE_SEPARATOR_CHAR) + 1);
				@NonNull
				File targetFile = new File(dst, remoteFilename);

				// As root, the absolute path is read with cat under wrapMode; otherwise run-as
				// reads the path relative to the package. In both cases the output bytes are
				// streamed straight into targetFile.
				IBasicInteractiveShell.InteractiveCommandResult result = commandRunner.isRootAs(wrapMode)
						? commandRunner.runCommandAndGetOutputAsStream(wrapMode,
								() -> new AbstractAsyncByteReaderLineReaderAndLogger.OutputStreamByteConsumer(targetFile),
								"cat", new String[] { src })
						: commandRunner.runCommandAndGetOutputAsStream(
								() -> new AbstractAsyncByteReaderLineReaderAndLogger.OutputStreamByteConsumer(targetFile),
								"run-as", new String[] { apkNamePath, "cat", toDownload });
				if (!result.status.isSuccessful()) {
					// The exception carries a readable form of whichever command was run, plus the
					// result.
					throw new AdbCommandIOException(
							commandRunner.isRootAs(wrapMode) ? String.format("ROOT-PREFIX cat %s", src)
									: String.format("run-as %s cat %s", apkNamePath, toDownload),
							result);
				}

				// The package is recorded even on the root route, so the timestamp query also goes
				// through run-as.
				pullResult = new PullTuple(targetFile, src, apkNamePath);
			}
		}

		// Runs for all three successful routes; if stat or ls fails, the local file keeps its own
		// time.
		updateLocalFileTimeStamp(pullResult, pullResult.localFile);
		return pullResult.localFile;
	}

	private void updateLocalFileTimeStamp(final @NonNull PullTuple pullResult, final @NonNull File dst)
			throws IOException {
		// The stat output is preferred when available because it has seconds, while ls -la only
		// has minutes.
		if (hasStat) {
			IBasicInteractiveShell.InteractiveCommandResult resultForStat = (pullResult.remotePackage != null)
					? commandRunner.runCommandAndGetOutput("run-as",
							new String[] { NullChecking.neverNull(pullResult.remotePackage), "stat", pullResult.remotePath })
					: commandRunner.runCommandAndGetOutput("stat", new String[] { pullResult.remotePath });
			if (resultForStat.status.isSuccessful()) {
				updateTimeStampDetails(dst, resultForStat.output);
			}
		} else {
			IBasicInteractiveShell.InteractiveCommandResult resultForLs = (pullResult.remotePackage != null)
					? commandRunner.runCommandAndGetOutput("run-as",
							new String[] { NullChecking.neverNull(pullResult.remotePackage), "ls", "-la", pullResult.remotePath })
					: commandRunner.runCommandAndGetOutput("ls", new String[] { "-la", pullResult.remotePath });
			if (resultForLs.status.isSuccessful()) {
				updateTimeStampDetails(dst, resultForLs.output);
			}
		}
	}

	/**
	 * Scans the output lines in order and applies the first timestamp found, testing the ls
	 * pattern before the stat pattern on each line. The calendar uses the host's default time zone
	 * and zero-based months, hence month - 1.
	 */
	private static void updateTimeStampDetails(final @NonNull File dst, final @NonNull List<@NonNull String> output) {
		for (String line : output) {
			Matcher lsMatcher = ANDROID_LS_TIME.matcher(line);
			if (lsMatcher.find()) {
				// There is a time-stamp
				int year = Integer.parseInt(lsMatcher.group(1));
				int month = Integer.parseInt(lsMatcher.group(2));
				int day = Integer.parseInt(lsMatcher.group(3));
				int hour = Integer.parseInt(lsMatcher.group(4));
				int minute = Integer.parseInt(lsMatcher.group(5));
				// ls only shows minutes, so push the time past the end of the listed minute
				dst.setLastModified(new GregorianCalendar(year, month - 1, day, hour, minute + 1).getTimeInMillis()
						+ 999);
				break;
			}
			Matcher statMatcher = GNU_STAT.matcher(line);
			if (statMatcher.find()) {
				// There is a time-stamp
				int year = Integer.parseInt(statMatcher.group(1));
				int month = Integer.parseInt(statMatcher.group(2));
				int day = Integer.parseInt(statMatcher.group(3));
				int hour = Integer.parseInt(statMatcher.group(4));
				int minute = Integer.parseInt(statMatcher.group(5));
				int second = Integer.parseInt(statMatcher.group(6));
				dst.setLastModified(new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis());
				break;
			}
		}
	}

	/**
	 * @return A {@link Pair} with: The first element is android package name (like com.belbelio.test) and the second is the
	 *         path of the package file on the device, taken from a "pm list packages -f" line of the form
	 *         "package:/data/app/com.belbelio.test-1/base.apk=com.belbelio.test". <br/>
	 *         The function may returns 'null' if file can't be found on the device
	 */
	private @Nullable Pair<@NonNull String, @NonNull String> getAndroidFileNameAndPath(final @NonNull String exePath)
			throws IOException {
		// Runs pm with wrapMode and the name as a filter. The filter can also list packages whose
		// names merely contain it, so only an exact name match is returned.
		IBasicInteractiveShell.InteractiveCommandResult commandResult = commandRunner.runCommandAndGetOutput(wrapMode, "pm",
				new String[] { "list", "packages", "-f", exePath });
		if (!commandResult.status.isSuccessful()) {
			return null;
		}

		for (String line : commandResult.output) {
			if (!line.startsWith("package:")) {
				continue;
			}
			String substr = line.substring("package:".length());
			// The last '=' is used so a path containing '=' still splits at the package name.
			int lastIndexOf = substr.lastIndexOf('=');
			if (lastIndexOf < 0) {
				continue;
			}

			String packageName = substr.substring(lastIndexOf + 1);
			if (packageName.equals(exePath)) {
				return new Pair<>(exePath, substr.substring(0, lastIndexOf));
			}
		}
		return null;
	}

	@Override
	public boolean shouldCacheTargetAuthentication() {
		return false;
	}
}
