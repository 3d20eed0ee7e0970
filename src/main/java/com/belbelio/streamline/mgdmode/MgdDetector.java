/*
 * Finds the version of an installed host tool from its executable's location, and probes a target
 * device for a running daemon. getHostVersion resolves a symlink, maps a macOS .app bundle to its
 * inner executable, moves from the executable to its directory, and tries several
 * plugins-directory layouts in a fixed order. The first plugins directory found is handed to
 * getHostVersionFromPlugins, which needs exactly one matching core jar and parses the version from
 * its file name. getRunningDaemonVersion asks over TCP for a four-byte reply, while
 * isDaemonProcessRunning searches the process list from the provider given to the constructor.
 */
package com.belbelio.streamline.mgdmode;

import static com.belbelio.utils.NullChecking.neverNull;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.model.capture.IProcessDataProvider;
import com.belbelio.streamline.model.timeline.ProcessData;
import com.belbelio.util.Platform;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class MgdDetector implements IMgdDetector {
    /**
     * Group 2 is the dotted version including its trailing dot. For
     * "com.belbelio.mgd.core_4.2.0.123.jar" it is "4.2.0.123.".
     */
    private static final Pattern COM_ARM_MGD_CORE_FILENAME_PATTERN =
            Pattern.compile("com\\.arm\\.(mgd|aga)\\.core_((?:[0-9]+\\.)+)jar");
    /**
     * Read only by isDaemonProcessRunning.
     */
    private final @NonNull IProcessDataProvider mProcessDataProvider;

    /**
     * Precondition, checked by the assert: pluginsDir exists and is a directory. Returns null when
     * no jar or several jars match, so an ambiguous install yields no version.
     */
    private static @Nullable HostDetectionResult getHostVersionFromPlugins(@NonNull File mgdExePath, @NonNull File pluginsDir) {
        assert pluginsDir.exists() && pluginsDir.isDirectory();

        @NonNull File @Nullable [] comArmMgdCorePluginFiles = pluginsDir.listFiles(childFile -> {
            return COM_ARM_MGD_CORE_FILENAME_PATTERN.matcher(childFile.getName()).matches();
        });

        // listFiles returns null when the directory cannot be read, which is handled the same as
        // finding no match.
        if (comArmMgdCorePluginFiles == null || comArmMgdCorePluginFiles.length != 1) {
            return null;
        }

        File mgdPlugin = comArmMgdCorePluginFiles[0];
        // The filename is matched again only to get the groups; the filter above already proved it
        // matches, so the AssertionError cannot be reached.
        Matcher match  = COM_ARM_MGD_CORE_FILENAME_PATTERN.matcher(mgdPlugin.getName());
        if (!match.matches()) {
            throw new AssertionError();
        }

        String versionString = neverNull(match.group(2));
        // For group 2 "4.2.0.123." the split drops the trailing empty string and gives
        // ["4","2","0","123"], so partCount is min(3, 3) = 3 and the result is 4, 2, 0 with "123"
        // as the last part. For "5.7." the parts are ["5","7"], partCount is 1, giving 5, -1, -1,
        // "7".
        String[] versionParts = versionString.split("\\.");

        // The last part is passed on separately; up to three parts before it form the version numbers
        int partCount = Math.min(3, versionParts.length - 1);
        // A single part such as "5." gives partCount 0, and no version numbers can be formed.
        if (partCount < 1) {
            return null;
        }

        // Missing minor or patch parts are reported as -1. A part too large for an int makes
        // Integer.valueOf throw NumberFormatException.
        return new HostDetectionResult(
                mgdExePath,
                Integer.valueOf(versionParts[0]),
                partCount >= 2 ? Integer.valueOf(versionParts[1]) : -1,
                partCount >= 3 ? Integer.valueOf(versionParts[2]) : -1,
                versionParts[versionParts.length - 1]);
    }

    /**
     * Resolve symlinks and return the actual file.
     */
    private static @NonNull File resolveSymlinks(@NonNull File mgdExeFile) {
        try {
            Path path = mgdExeFile.toPath();

            // Only one level of link is followed. resolveSibling interprets a relative target
            // against the link's own directory, and an absolute target replaces the path outright.
            if (Files.isSymbolicLink(path)) {
                path = path.resolveSibling(Files.readSymbolicLink(path));
            }

            return neverNull(path.toFile());
        }
        catch (SecurityException | IOException e) {
            // When the link cannot be read, the unresolved file is used as is.
            return mgdExeFile;
        }
    }

    public MgdDetector(@NonNull IProcessDataProvider provider) {
        mProcessDataProvider = provider;
    }

    @Override
    public @Nullable HostDetectionResult getHostVersion(@NonNull File mgdExeFile) {
        /*
         * On macOS an .app bundle is redirected to <APP>/Contents/MacOS/aga.
         */
        @NonNull File mgdPath = resolveSymlinks(mgdExeFile);
        // The bundle path is a directory, so the search continues from the executable inside it,
        // and that inner path is also what the result reports.
        if (Platform.isMac() && mgdPath.getAbsolutePath().endsWith(".app")) {
            File realMgdExe = new File(mgdPath, "Contents/MacOS/aga");
            return getHostVersion(realMgdExe, realMgdExe);
        }
        return getHostVersion(mgdPath, mgdPath);
    }

    private @Nullable HostDetectionResult getHostVersion(@NonNull File mgdExeFile, @NonNull File originalMgdExeFile) {
        // Resolved again because this method also runs on the inner .app executable and on parent
        // directories, none of which were resolved by the caller.
        mgdExeFile = resolveSymlinks(mgdExeFile);
        if (!mgdExeFile.exists()) {
            return null;
        }
        if (mgdExeFile.isFile()) {
            // A file is replaced by its parent directory, so the next call takes the directory
            // branches; originalMgdExeFile is kept so the result names the executable, not the
            // directory.
            return getHostVersion(neverNull(mgdExeFile.getParentFile()), originalMgdExeFile);
        }
        if (!mgdExeFile.isDirectory()) {
            return null;
        }

        // Check common case from MGD inside, ./mgd/plugins/com.belbelio.mgd...jar
        File pluginsDir = new File(mgdExeFile, "plugins");
        // Layouts are tried in this order: plugins beside the executable, then the bin layout,
        // then the MacOS layout; the first existing directory decides the result even if it holds
        // no matching jar.
        if (pluginsDir.exists() && pluginsDir.isDirectory()) {
            return getHostVersionFromPlugins(originalMgdExeFile, pluginsDir);
        }

        File parentFile = mgdExeFile.getParentFile();

        // For unix, double check whether this is in the bin directory, and check ../sw/mgd/gui/
        if (parentFile != null && "bin".equalsIgnoreCase(mgdExeFile.getName())) {
            // For example, an executable in /opt/tool/bin leads to /opt/tool/sw/mgd/gui/plugins.
            pluginsDir = new File(parentFile, "sw" + File.separator + "mgd" + File.separator + "gui" + File.separator + "plugins");
            if (pluginsDir.exists() && pluginsDir.isDirectory()) {
                return getHostVersionFromPlugins(originalMgdExeFile, pluginsDir);
            }
        }

        // For mac, double-check whether this is in the MacOS directory
        if (parentFile != null && "MacOS".equalsIgnoreCase(mgdExeFile.getName())) {

            // Here mgdExeFile is the MacOS directory, parentFile its Contents directory and
            // parentFilesParent the bundle root.
            @Nullable File parentFilesParent = parentFile.getParentFile();

            // Search the bundle up to four levels deep for a plugins directory;
            // if the search fails, try Contents/Eclipse/plugins
            if (parentFilesParent != null) {
                try {
                    List<Path> pluginsPaths;
                    // Path.endsWith compares whole name elements, so only entries named exactly
                    // "plugins" match; the search goes at most four levels below the bundle root.
                    // The stream is closed by try-with-resources because Files.find keeps
                    // directories open while it walks.
                    try (Stream<Path> found = Files.find(Paths.get(parentFilesParent.getAbsolutePath()), 4, (filePath, fileAttr) ->
                                filePath.endsWith("plugins"))) {
                        pluginsPaths = found.collect(Collectors.toList());
                    }

                    // If the walk finds nothing, control falls through to the check beside the
                    // bundle; the Contents/Eclipse/plugins check below runs only when the walk
                    // throws.
                    if (!pluginsPaths.isEmpty()) {
                        return getHostVersionFromPlugins(originalMgdExeFile, neverNull(pluginsPaths.get(0).toFile()));
                    }
                } catch (Exception e) {
                    File pluginsFile = new File(parentFile, "Eclipse/plugins");
                    if (pluginsFile.exists() && pluginsFile.isDirectory()) {
                        return getHostVersionFromPlugins(originalMgdExeFile, pluginsFile);
                    }
                }
            }

            // Otherwise look for a plugins directory next to the .app bundle
            File parentFilesParentsParent = parentFilesParent != null ? parentFilesParent.getParentFile() : null;
            // This is the directory that contains the .app bundle.
            if (parentFilesParentsParent != null) {
                pluginsDir = new File(parentFilesParentsParent, "plugins");
                if (pluginsDir.exists() && pluginsDir.isDirectory()) {
                    return getHostVersionFromPlugins(originalMgdExeFile, pluginsDir);
                }
            }
        }

        // Reached when no layout produced a plugins directory.
        return null;
    }

    @Override
    public IMgdServer getMgdServer() {
        return MgdServer.create();
    }

    @Override
    @SuppressFBWarnings("UNENCRYPTED_SOCKET")
    public @NonNull DaemonDetectionResult getRunningDaemonVersion(@NonNull String targetDeviceIpAddress) {
        try (Socket socket = new Socket()) {
            final int TIMEOUT_MILISECS = 500;
            // Connects to port 5002. The 500 ms limit applies to the connect and, through
            // setSoTimeout, to each read.
            socket.connect(new InetSocketAddress(targetDeviceIpAddress, 5002), TIMEOUT_MILISECS);
            socket.setSoTimeout(TIMEOUT_MILISECS);
            try (DataInputStream is = new DataInputStream(socket.getInputStream())) {
                try (DataOutputStream os = new DataOutputStream(socket.getOutputStream())) {
                    // Sends the five ASCII characters followed by a NUL byte, six bytes in all.
                    os.write('Q');
                    os.write('U');
                    os.write('E');
                    os.write('R');
                    os.write('Y');
                    os.write('\0');

                    // If the peer closes before four bytes arrive, readByte throws EOFException,
                    // which is handled below as not detected.
                    byte s1 = is.readByte();
                    byte s2 = is.readByte();
                    byte s3 = is.readByte();
                    byte s4 = is.readByte();

                    // The four reply bytes are decoded as UTF-8 into the returned version text.
                    return new DaemonDetectionResult(new String(new byte[]{s1, s2, s3, s4}, StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException e) {
                // Connected, but no reply within the timeout
                return new DaemonDetectionResult(true);
            } catch (IOException e) {
                // A timeout during connect throws from outside this try and reaches the outer
                // IOException handler, so only a timeout while reading gives the true result
                // above.
                return new DaemonDetectionResult(false);
            }
        } catch (UnknownHostException e) {
            // Only an unresolvable address is logged; other connection failures return false
            // silently.
            StdLog.error(StreamlinePlugin.getInstance(),
                    "Unknown host when connecting to GA daemon: " + targetDeviceIpAddress, e);

            return new DaemonDetectionResult(false);
        } catch (IOException e) {
            // Any other IO exception
            return new DaemonDetectionResult(false);
        }
    }

    @Override
    public boolean isDaemonProcessRunning() {
        // The name must equal the string exactly, including case; one matching process is enough,
        // and an empty list gives false.
        for (ProcessData data : mProcessDataProvider.getProcessData(IProcessDataProvider.ThreadMode.PROCESS_ONLY)) {
            if (data.getProcessName().equals("aga-daemon")) {
                return true;
            }
        }
        return false;
    }
}
