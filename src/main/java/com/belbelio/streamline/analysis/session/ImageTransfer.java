package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.analysis.elfdwarf.ElfDwarf;
import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.analysis.session.ImageSelectionDialog.ImageToDownload;
import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.authentication.TargetAuthentication;
import com.belbelio.streamline.authentication.TargetAuthenticationConfig;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.databrowser.ElfImage;
import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.jni.common.NativeException;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.jni.elfdwarf.ElfDwarfParser;
import com.belbelio.streamline.jni.elfdwarf.SeparateDwarfInfo;
import com.belbelio.streamline.model.live.ILiveProcessDataProvider;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.model.session.SessionImage;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.utility.target.CredentialsAddress;
import com.belbelio.streamline.utility.target.ICredentials;
import com.belbelio.streamline.utility.target.IRemoteTransfer;
import com.belbelio.streamline.utility.target.SimpleCredentials;
import com.belbelio.streamline.utility.target.TargetCredentials;
import com.belbelio.streamline.utility.text.TextFilter;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.io.FileUtils;
import com.belbelio.utils.text.BasicTextFilter;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Transfer/copy all images and debug info files from the device to local storage.
 */
public class ImageTransfer extends AnalysisBase {

    class ImageTransferJob extends Job {
        final @NonNull Set<ImageToDownload> imagesToDownload;
        final @NonNull File imagesDir;
        final @NonNull File debugSymbolsDir;

        public ImageTransferJob(final @NonNull File imagesDir, final @NonNull Set<ImageToDownload> imagesToDownload,
                final @NonNull File debugSymbolsDir) {
            super(SessionMessages.DIALOG_TITLE);

            this.imagesDir = imagesDir;
            this.imagesToDownload = imagesToDownload;
            this.debugSymbolsDir = debugSymbolsDir;
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {

            int numImagesToCopy = defaultImages.size() + imagesToDownload.size();
            monitor.beginTask(SessionMessages.TASK_COPYING_DEFAULT_IMAGES, numImagesToCopy);

            // Default images are handled first. The names added to preLoadedImages here are what
            // addImageFile checks during the headless search below, so those images are not
            // fetched again from the device.
            for (ElfImage image : defaultImages) {
                try {
                    monitor.subTask(image.getName());
                    // this is a pre-loaded image, so copy it into the images directory
                    CommonFileUtils.copyFile(image.getFile(),
                            new File(imagesDir, image.getName()));

                    // preloaded images should not be copied again from the device
                    preLoadedImages.add(image.getFile().getName());

                    // The separate debug file is only queried after processFile. If processFile
                    // throws, the image copy has already happened, but its debug file is skipped.
                    image.processFile();
                    // if the image has a separate debug file, copy it as well
                    if (image.getSeparateDebugFile() != null) {
                        CommonFileUtils.copyFile(image.getSeparateDebugFile(),
                                new File(debugSymbolsDir, image.getName()));
                    }
                } catch (NativeException | CodecException e) {
                    // A failure on one image only warns. The loop carries on with the next image.
                    WarningItem warningItem = new WarningItem(WarningType.ELF_DWARF, WarningSeverity.HIGH,
                            AnalysisMessages.ELF_DWARF_WARNING, image.getName());
                    warning(warningItem);
                } catch (IOException | InterruptedException e) {
                    WarningItem warningItem = new WarningItem(WarningType.RETRIEVE_IMAGE, WarningSeverity.HIGH,
                            AnalysisMessages.COPY_IMAGE_ERROR, image.getName());
                    warning(warningItem);
                }
                monitor.worked(1);
                // Cancelling during the default copies returns before any device download or
                // authentication happens.
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
            }

            Set<ImageToDownload> filesForDownload;
            if (mHeadless) {
                filesForDownload = new HashSet<>();
                String regex = session.getRetrieveImageRegex();
                boolean fetchLibs = session.isRetrieveLibraries();
                // In headless mode with no regex, nothing is downloaded from the device.
                if (regex == null || regex.isEmpty()) {
                    return Status.OK_STATUS;
                }
                final Pattern pattern;
                try {
                    // If the filter pattern does not contain any case options specified by a (?<options>) group then
                    // make it case insensitive
                    pattern = Pattern.compile(TextFilter.enableCaseInsensitivityIfNoDirectivesPresent(regex));
                    // The headless search reads every process executable and image, so it must
                    // wait for all capture data. An invalid regex or an interrupt cancels the job
                    // without a warning.
                    captureDataSource.waitUntilAllDataIsProcessed();
                } catch (InterruptedException | PatternSyntaxException e) {
                    return Status.CANCEL_STATUS;
                }
                findImagesForDownloadInHeadless(fetchLibs, filesForDownload, pattern);
            } else {
                filesForDownload = imagesToDownload;
            }

            monitor.setTaskName(SessionMessages.TASK_DOWNLOADING_FROM_TARGET);
            // If imagesToDownload is empty then there is no more work to do
            if (filesForDownload.size() > 0) {
                try {
                    ICredentials credentials;
                    TargetAuthentication targetAuthentication = null;
                    // Headless runs use command-line credentials, and Android targets use
                    // address-only credentials with no user prompt. Other targets authenticate
                    // through the SSH launcher if one is given, otherwise through the cache or an
                    // interactive prompt.
                    if (mHeadless) {
                        credentials = session.getCommandlineCredentials();
                    } else if (session.getTargetAddress().isAndroid()) {
                        // For Android extract the images if possible without authenticating the user
                        credentials = new SimpleCredentials(new CredentialsAddress(session.getTargetAddress()),
                                null, null, null, null, 0);
                    } else {
                        // The field is copied into a local so the null check applies to the value
                        // that is then used.
                        ISshTargetLauncher sshLauncher = sshTarget;
                        // For other targets always authenticate if necessary
                        TargetAuthenticationConfig config = TargetAuthenticationConfig
                                .createForImageExtraction(appSettings.getAdbPathOrDefault());
                        if (sshLauncher == null) {
                            targetAuthentication = TargetAuthentication.getFromCacheOrCreate(
                                    new CredentialsAddress(session.getTargetAddress()), config, true);

                            // A null result means the user cancelled the prompt, so nothing is
                            // downloaded.
                            if (targetAuthentication == null) {
                                // Authentication cancelled
                                return Status.CANCEL_STATUS;
                            }
                        } else {
                            targetAuthentication = TargetAuthentication.fromSSHTargetLauncher(sshLauncher);
                        }
                        credentials = new TargetCredentials(targetAuthentication, config, true);
                    }
                    CommonFileUtils.makeDirectory(imagesDir);

                    ElfDwarf[] threads = new ElfDwarf[filesForDownload.size()];
                    int s = 0;
                    // Copy the selected images from the device
                    try (IRemoteTransfer transferInstance = IRemoteTransfer.construct(credentials,
                            appSettings.getAdbPathOrDefault(), monitor)) {
                        Set<File> imagesForAnalysis = new HashSet<>();

                        for (ImageToDownload imageToDownload : filesForDownload) {
                            monitor.subTask(imageToDownload.path);
                            boolean needsApkChange = false;
                            // This is a substring test, so any device path containing "base.apk"
                            // is renamed after its parent directory.
                            if (imageToDownload.path.contains("base.apk")) {
                                needsApkChange = true;
                            }
                            // s is the next free slot in threads. Each image fills at most one
                            // slot, so the array sized to filesForDownload never overflows. Images
                            // that are neither ELF nor zip leave their slot null.
                            s = transferOneImage(transferInstance,
                                    imagesForAnalysis, threads, s, imageToDownload.path, needsApkChange);
                            monitor.worked(1);
                            if (monitor.isCanceled()) {
                                // Cancelling here stops further downloads only. Images already
                                // fetched are still joined and saved, and the job returns
                                // OK_STATUS.
                                break;
                            }
                        }
                    } finally {
                        // Resources are closed before this finally runs, so every started parser
                        // is joined after the transfer ends, even on cancel or exception. This is
                        // also why session.save below only runs once parsing has finished.
                        for (ElfDwarf thread : threads) {
                            if (thread != null) {
                                thread.join();
                            }
                        }
                    }
                    session.save(sessionPath);
                } catch (InterruptedIOException e) {
                    // Canceled.
                } catch (EOFException e) {
                    // End of the input stream; treated like a cancellation.
                } catch (Exception e) {
                    // There may or may not be an error message.
                    WarningItem item = new WarningItem(WarningType.RETRIEVE_IMAGE, WarningSeverity.HIGH,
                            AnalysisMessages.RETRIEVE_IMAGE_ERROR, NullChecking.neverNullOr(e.getMessage(), ""));
                    warning(item);
                }
            }
            monitor.done();
            return Status.OK_STATUS;
        }

        private int transferOneImage(final @NonNull IRemoteTransfer transferInstance,
                @NonNull Set<File> imagesForAnalysis, ElfDwarf[] threads, int s, @NonNull String cookie,
                boolean needsApkChange) {
            try {
                @Nullable File dest = transferInstance.copy(cookie, imagesDir);
                // No file, a directory, or an empty file counts as a failed retrieval. No parser
                // thread is started, so s is returned unchanged.
                if (dest == null || !dest.isFile() || dest.length() == 0) {
                    WarningItem item = new WarningItem(WarningType.RETRIEVE_IMAGE, WarningSeverity.HIGH,
                            AnalysisMessages.RETRIEVE_IMAGE_ERROR, cookie);
                    warning(item);
                    return s;
                }

                // An APK fetched as base.apk is renamed after the parent directory of its path on the device
                if (needsApkChange) {
                    String cachedApkName = "base.apk";
                    // Get the name of the apk file from the parent directory of the cookie for the image
                    File parentDir = new File(cookie).getParentFile();
                    if (parentDir == null) {
                        String warning = "Couldn't find a parent directory for image to establish correct apk name, " +
                                "image will be saved as base.apk";
                        CommonPlugin.warning(warning);
                    } else {
                        // The part of the parent directory name before the first '-' is used as the apk name
                        String parentName = parentDir.getName();
                        // Example: "/data/app/com.example.app-1/base.apk" has parent
                        // "com.example.app-1", which gives "com.example.app.apk". With no '-' the
                        // whole parent name is kept, and the warning below is logged.
                        String[] parts = parentName.split("-");
                        String apkRenamePath = parts[0] + ".apk";
                        if (parts.length == 1) {
                            String warning = "True apk name could not be parsed from the parent directory of image, " +
                                    "apk will be saved as: " + apkRenamePath;
                            CommonPlugin.warning(warning);
                        }
                        Path parentApk = Paths.get(imagesDir.toString(), cachedApkName);
                        // This assumes the copy wrote the APK as imagesDir/base.apk. Files.move
                        // throws if the renamed file already exists, and the outer catch then
                        // reports the cookie.
                        Files.move(parentApk, parentApk.resolveSibling(apkRenamePath));
                        dest = new File(parentApk.resolveSibling(apkRenamePath).toString());
                    }
                }

                @NonNull File cookieFile = new File(cookie);

                @NonNull String name = NullChecking.neverNull(dest.getName());
                // This is checked again because dest may now be the renamed file. The exception is
                // caught below and turned into a warning that names the cookie.
                if (!dest.isFile() || dest.length() == 0) {
                    Exception exception;
                    exception = new Exception(AnalysisMessages.RETRIEVE_IMAGE_CHECK_CREDENTIALS);
                    throw exception;
                }

                // Add to the list of images which need to be analysed.
                imagesForAnalysis.add(dest);
                if (FileUtils.isElfFile(dest)) {

                    @NonNull SeparateDwarfInfo separateDwarfInfo = ElfDwarfParser.getSeparatedDwarfInfo(dest);
                    if (separateDwarfInfo.getGnuDebugLinkInfo() != null) {
                        // A cookie with no parent directory makes neverNull throw, and the outer
                        // catch turns that into a warning.
                        @NonNull File srcImageDir = NullChecking.neverNull(cookieFile.getParentFile());
                        @NonNull String debugFileName = NullChecking.neverNull(separateDwarfInfo.getGnuDebugLinkInfo());
                        @NonNull File destDebugFile = new File(debugSymbolsDir, debugFileName);
                        // A link name that resolves outside debugSymbolsDir is only reported, and
                        // nothing is copied for it. An IOException from canonicalisation reaches
                        // the outer catch, which warns with the cookie.
                        if (!isInsideDirectory(debugSymbolsDir, destDebugFile)) {
                            WarningItem item = new WarningItem(WarningType.RETRIEVE_IMAGE,
                                    WarningSeverity.HIGH,
                                    AnalysisMessages.RETRIEVE_IMAGE_ERROR,
                                    MessageFormat.format(AnalysisMessages.NO_SPLIT_DEBUG_FOR, debugFileName,
                                            cookie));
                            warning(item);
                        } else if (!destDebugFile.exists()) {
                            @NonNull String@NonNull[] potentialDebugDataLocations =
                                    ElfDwarfParser.getPossibleDebugDataLocations(srcImageDir, name,
                                            separateDwarfInfo);

                            // Look to see if it is contained on the device and copy it if it is
                            boolean foundDebugFile = false;
                            // Each candidate location is copied to the same destDebugFile. The
                            // first successful copy ends the search. A null result (nothing
                            // copied) also ends it. An IOException moves on to the next location,
                            // and the debug file is reported as missing if no location succeeds.
                            loop: for (String remoteDebugFile : potentialDebugDataLocations) {
                                try {
                                    File debugFile = transferInstance.copy(remoteDebugFile, destDebugFile);
                                    foundDebugFile = debugFile != null;
                                    break  loop;
                                } catch (IOException e) {
                                    // *usually* we want immediate warning feedback, but here we are currently in a
                                    // loop, looking for the best place to read debug info from, and that might be
                                    // at a non-existent path, so we can't throw immediately.  We need to wait and see
                                    // if all possible paths have been checked for debug info.
                                }
                            }
                            if (!foundDebugFile) {
                                WarningItem item = new WarningItem(WarningType.RETRIEVE_IMAGE,
                                        WarningSeverity.HIGH,
                                        AnalysisMessages.RETRIEVE_IMAGE_ERROR,
                                        MessageFormat.format(AnalysisMessages.NO_SPLIT_DEBUG_FOR, debugFileName,
                                                cookie));
                                warning(item);
                            }
                        }
                    }

                    // Parse the files we have downloaded
                    threads[s++] = new ElfDwarf(capturePath, Set.of(dest.getName()),
                            session.isParseDebugInfoEnabled(), sessionProcessor, true);
                    session.getImages().add(new SessionImage(name, true));
                } else if (FileUtils.isZipFile(dest)) {
                    // Parse the files we have downloaded
                    threads[s++] = new ElfDwarf(capturePath, Set.of(dest.getName()),
                            session.isParseDebugInfoEnabled(), sessionProcessor, true);
                    session.getImages().add(new SessionImage(name, true));
                }
            } catch (Exception e) {
                // There may or may not be an error message.
                String message = e.getMessage();
                // Example: a message "Permission denied" for cookie "/system/bin/app" becomes
                // "/system/bin/app : Permission denied". Messages that already name the cookie are
                // left as they are.
                if (message == null) {
                    message = cookie;
                } else if (!message.contains(cookie)) {
                    message = cookie + " : " + message; //$NON-NLS-1$
                }

                WarningItem item = new WarningItem(WarningType.RETRIEVE_IMAGE, WarningSeverity.HIGH,
                        AnalysisMessages.RETRIEVE_IMAGE_ERROR, message);
                warning(item);
            }
            return s;
        }
    }

    private @NonNull Set<ElfImage> defaultImages;
    private final @NonNull File capturePath;

    /**
     * @param dir the directory that should contain the file
     * @param file the file to check
     * @return whether {@code file} resolves to a location below {@code dir}
     * @throws IOException if a canonical path cannot be determined
     */
    private static boolean isInsideDirectory(final @NonNull File dir, final @NonNull File file) throws IOException {
        Path base = dir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        // Canonical paths resolve "..", "." and symbolic links before the prefix test, so a debug
        // link name such as "../x.debug" resolves to imagesDir/x.debug and is rejected. A name
        // that resolves to the directory itself is rejected too. Path.startsWith compares whole
        // name elements, so "debug-files2" is not inside "debug-files".
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Extract the (file) name from the full path passed in.
     *
     * @param fullPath a filepath.
     * @return the name of the file, or null if the input was null or no {@code /} is found.
     */
    private static String getName(final String fullPath) {
        if (fullPath == null) {
            return null;
        }
        // Example: "/system/lib/libc.so" gives "libc.so". "libc.so" gives null, and "/dir/" gives
        // an empty name.
        int slashPos = fullPath.lastIndexOf('/');
        if (slashPos == -1) {
            return null;
        } else {
            return fullPath.substring(slashPos + 1);
        }

    }

    private final @NonNull Set<String> preLoadedImages = new HashSet<>();
    private boolean mHeadless;
    private final @NonNull Session session;
    private final @NonNull File sessionPath;
    private final @NonNull SessionProcessor sessionProcessor;

    public static final String HELP_ID = "com.belbelio.streamline.fetch_images_dialog";

    private final @Nullable ILiveProcessDataProvider liveProcessDataProvider;
    private final @NonNull IPreferences appSettings;
    private final @NonNull IImageTransferCaptureDataSource captureDataSource;
    private final @Nullable ISshTargetLauncher sshTarget;

    /**
     *
     * @param handler capture data handler
     * @param captureDataSource capture data source
     * @param liveProcessDataProvider live services adapter/proxy for querying live processes, optional
     * @param session top level data interface
     * @param capturePath {@code File} with location of the capture directory
     * @param sessionPath {@code File} with location of the session directory
     * @param headless A boolean flag to fetch images in the background
     * @param appSettings application preferences
     * @param defaultImages The pre-loaded default images
     * @param sshTarget launcher used to authenticate with the target over SSH, optional
     */
    public ImageTransfer(final @NonNull SessionProcessor handler, final @NonNull IImageTransferCaptureDataSource captureDataSource, final @Nullable ILiveProcessDataProvider liveProcessDataProvider,
            final @NonNull Session session, final @NonNull File capturePath, final @NonNull File sessionPath, boolean headless,
            final @NonNull IPreferences appSettings, final @NonNull Set<ElfImage> defaultImages, @Nullable ISshTargetLauncher sshTarget) {
        super(handler);

        this.appSettings = appSettings;
        this.captureDataSource = captureDataSource;
        this.defaultImages = defaultImages;
        this.liveProcessDataProvider = liveProcessDataProvider;
        this.sessionProcessor = handler;
        this.session = session;
        this.capturePath = capturePath;
        this.sessionPath = sessionPath;
        this.sshTarget = sshTarget;

        mHeadless = headless;

        // start() must come after every field is set, because process() runs on the new thread and
        // reads them.
        setName("ImageTransfer", capturePath.getAbsolutePath());
        setPriorityLower();
        start();
    }

    @Override
    protected void process() {
        // We have to wait until the capture stops because we don't know enough about
        // what images to fetch until we've read all the data.
        sessionProcessor.waitUntilCaptureStops();
        // Without a valid capture, no job is created and nothing is copied.
        if (!sessionProcessor.hasValidCapture()) {
            return;
        }

        final File imagesDir = new File(capturePath, "images");
        final File debugSymbolsDir = new File(imagesDir, "debug-files");

        try {
            // A failure here is only printed. Later copies into the missing directories then fail
            // with per-image warnings.
            CommonFileUtils.makeDirectory(debugSymbolsDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        @NonNull
        Set<ImageToDownload> imagesToDownload = new TreeSet<>();

        final @Nullable ILiveProcessDataProvider liveProcessDataProvider = this.liveProcessDataProvider;
        // The dialog is shown only in interactive mode when live processes exist and image
        // retrieval is enabled. Otherwise the set stays empty, and a non-headless run copies only
        // the default images.
        if (!mHeadless && liveProcessDataProvider != null && ImageSelectionDialog.hasProcesses(liveProcessDataProvider)
                && StreamlinePreferences.getRetrieveImages()) {
            final Display display = Display.getDefault();
            // syncExec runs the dialog on the UI thread and blocks this thread until it closes.
            // The dialog fills imagesToDownload directly.
            display.syncExec(() -> {
                final Shell shell = display.getActiveShell();
                ImageSelectionDialog dialog = new ImageSelectionDialog(shell, captureDataSource, liveProcessDataProvider,
                        imagesToDownload);

                if (dialog.open() != Window.OK) {
                    // Dialog cancelled, so download nothing from the target.
                    imagesToDownload.clear();
                }
            });
        }

        ImageTransferJob job = new ImageTransferJob(imagesDir, imagesToDownload, debugSymbolsDir);

        // Run as a user job and wait for it to finish.
        job.setUser(true);
        job.schedule();
        try {
            // This blocks process() until the job ends. An interrupt only ends the wait and does
            // not cancel the job.
            job.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param imagePath image name
     * @param fullPathMatches sets which will get the path added to them
     * @param imageMatches sets which will get the image name added to them
     * @return whether the path was added
     */
    private boolean addImageFile(@Nullable String imagePath, @NonNull Set<ImageToDownload> fullPathMatches,
            @NonNull Set<String> imageMatches) {

        // Null, empty and "//anon" paths return false, so the caller records them as failed.
        if (imagePath != null && !BasicTextFilter.isEmpty(imagePath) && !"//anon".equals(imagePath)) {
            String imageName = getName(imagePath);
            if (imageName == null) {
                return false; // The path contains no '/'.
            }
            // Duplicates are judged by file name, not by full path. "/a/libfoo.so" and
            // "/b/libfoo.so" download only the first, yet both return true and neither is reported
            // as failed.
            if (!preLoadedImages.contains(imageName) && !imageMatches.contains(imageName)) {
                // (else) Not already found (by full path) and not due to preloading, so this is newly found.
                ImageToDownload image = new ImageToDownload(imagePath);
                fullPathMatches.add(image);
                imageMatches.add(imageName);
            }
            return true;
        }
        return false;
    }

    /**
     * @param fetchLibs whether the set of image libraries should also be inspected for matches
     * @param fullPathMatches accumulates the actual image file paths
     * @param pattern is the regex match pattern to search for
     */
    private void findImagesForDownloadInHeadless(boolean fetchLibs, @NonNull Set<ImageToDownload> fullPathMatches,
            @NonNull Pattern pattern) {
        Map<IUniqueThread, IExecutablePath> processExecutablePaths = captureDataSource.getAllProcessExecutables();
        Map<IUniqueThread, Set<IExecutablePath>> processLibraryPaths = captureDataSource.getAllProcessImages();

        HashSet<String> imageMatches = new HashSet<>();

        ArrayList<String> failedCookies = new ArrayList<>();
        for (Map.Entry<IUniqueThread, IExecutablePath> entry : processExecutablePaths.entrySet()) {
            IUniqueThread process = entry.getKey();
            IExecutablePath executablePath = entry.getValue();
            // Only executables of type FILE_OR_ZIP are considered for headless download.
            if (executablePath.getType() != IExecutablePath.Type.FILE_OR_ZIP) {
                continue;
            }
            String imagePath = entry.getValue().getFullPath();
            // find() matches anywhere in the path unless the regex is anchored.
            if (!BasicTextFilter.isEmpty(imagePath) && pattern.matcher(imagePath).find()) {
                // Get the libraries for the process
                Set<IExecutablePath> processLibraries = processLibraryPaths.get(process);

                boolean addedImage;
                // Abstract paths have no file to fetch, so matching APKs are looked up among the
                // process libraries instead.
                if (executablePath.isAbstractPath()) {
                    addedImage = addApkName(process.getName(), imagePath, processLibraries, fullPathMatches, imageMatches);
                } else {
                    addedImage = addImageFile(imagePath, fullPathMatches, imageMatches);
                }

                // Libraries are only fetched for a process whose own image was added. Abstract
                // library paths are skipped, and libraries that fail to add are reported.
                if (addedImage) {
                    // This cookie matched the Regex
                    // Do we need to search for or handle library cookies ?
                    if (fetchLibs) {
                        // Do we have any libraries for this process?
                        if (processLibraries != null) {
                            // Add each concrete library path of the process
                            for (IExecutablePath moduleLibrary : processLibraries) {
                                String libraryPath;
                                if (moduleLibrary.isAbstractPath()) {
                                    continue;
                                } else {
                                    libraryPath = moduleLibrary.getFullPath();
                                }
                                if (!addImageFile(libraryPath, fullPathMatches, imageMatches)) {
                                    failedCookies.add(libraryPath);
                                }
                            }
                        }
                    }
                    // Do nothing if we don't need libraries
                } else {
                    failedCookies.add(imagePath);
                }
            }
        }

        // All failed paths go into a single warning rather than one warning each.
        if (!failedCookies.isEmpty()) {
            WarningItem item = new WarningItem(WarningType.RETRIEVE_IMAGE, WarningSeverity.HIGH,
                    AnalysisMessages.RETRIEVE_IMAGE_ERROR,
                    MessageFormat.format(AnalysisMessages.NO_IMAGES_FOR, failedCookies));
            warning(item);
        }

    }

    /**
     * Add those APK names which match either the process or one of its libraries to the list of images which must be
     * extracted for analysis
     *
     * @param processName the name of the process to be used for matching
     * @param imagePath An image path which may match the apk name
     * @param processLibraries The set of apks of the process
     * @param fullPathMatches The set of images being downloaded for the process
     * @param imageMatches The set of images added to the process
     * @return {@code true} if the true APK name for an image has been added, false otherwise
     */
    private boolean addApkName(@Nullable String processName, @NonNull String imagePath,
            @Nullable Set<IExecutablePath> processLibraries, @NonNull Set<ImageToDownload> fullPathMatches,
            @NonNull Set<String> imageMatches) {
        // A missing process name or library set adds nothing, so the caller reports imagePath as
        // failed.
        if (processName != null && processLibraries != null) {
            boolean result = false;

            // Match the APK name against the process or one of its libraries
            for (IExecutablePath moduleLibrary : processLibraries) {
                if (moduleLibrary.isAbstractPath()) {
                    continue;
                }
                String packageName = moduleLibrary.extractAndroidPackageName();
                // A package-name match takes precedence. Otherwise a base-name match is used, and
                // any library whose base name ends in ".apk" is also added. The result is true if
                // any addImageFile call succeeded.
                if (packageName != null &&
                        (packageName.contentEquals(processName) || packageName.contentEquals(imagePath))) {
                    // Does package or image name match the module library ?
                    result |= addImageFile(moduleLibrary.getFullPath(), fullPathMatches, imageMatches);
                } else if (processName.contentEquals(moduleLibrary.getBaseName()) ||
                        imagePath.contentEquals(moduleLibrary.getBaseName()) || moduleLibrary.getBaseName().endsWith(".apk")) {
                    // Does the module match the process or image name ?
                    // Does the module name end with apk ?
                    result |= addImageFile(moduleLibrary.getFullPath(), fullPathMatches, imageMatches);
                }
            }
            return result;
        }
        return false;
    }
}
