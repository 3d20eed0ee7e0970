/*
 * Carries out each command-line mode by calling the matching processor, importer or adb helper,
 * and turns the outcome into the process exit status: 0 on success, or EXIT_FAILURE after a
 * message on stderr. Report output goes through ReportPrintStream, which sends each report kind to
 * its own named file or to one shared default stream; report creates it and closes it in a finally
 * block. Analysis collects errors through an ErrorHandler per capture, so one bad capture fails
 * the run without stopping the others. Android modes find adb through the preferences, choose a
 * device and run adb as a child process. Status messages go to stderr, leaving stdout for
 * listings, help and reports.
 */
package com.belbelio.streamline.cmdline;

import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.eclipse.toolkit.plugin.PluginVersion;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.barmancfg.BarmanGenerator;
import com.belbelio.streamline.common.IErrorHandler;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.databrowser.ICapture;
import com.belbelio.streamline.databrowser.IProgressObserver;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.databrowser.browser.BrowseResult;
import com.belbelio.streamline.databrowser.browser.ConnectionType;
import com.belbelio.streamline.databrowser.browser.ITargetBrowserClient;
import com.belbelio.streamline.databrowser.browser.UdpTargetBrowserService;
import com.belbelio.streamline.dataimport.BarmanDataImporter;
import com.belbelio.streamline.dataimport.ImportFileType;
import com.belbelio.streamline.dataimport.TraceDumpImporter;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDevice;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDeviceEnumeration;
import com.belbelio.streamline.deviceconn.adb.utils.AdbInstalledPackage;
import com.belbelio.streamline.deviceconn.adb.utils.AdbPackageEnumeration;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.perf.PerfToAPCTransformer;
import com.belbelio.streamline.perf.misc.ResourceEventsXmlProvider;
import com.belbelio.streamline.perf.transform.IPerfTransformMonitor;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.utility.AdbRunnerFactory;
import com.belbelio.utils.collections.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The command-line handler: CmdLineParser parses the mode and its options, and this class runs the
 * mode through its processor. Every mode returns the process exit status, 0 on success.
 */
public class CmdLine implements CmdLineParser.ICommandLineHandler
{
    /** Exit status for a mode that failed or was given bad arguments. */
    public static final int EXIT_FAILURE = 1;

    /**
     * Prints each analysis error to stderr and remembers that one was seen.
     */
    public static class ErrorHandler implements IErrorHandler
    {
        /**
         * Set by reportError and read by analyze after capture.analyze returns. It is never reset,
         * so analyze makes a new handler for each capture.
         */
        public boolean seenError;

        @Override
        public void reportError(@NonNull Throwable _throwable)
        {
            seenError = true;
            // When the throwable has no message, its toString is used, so the printed line still
            // names the exception class.
            String message = _throwable.getMessage();
            if (message == null)
            {
                message = _throwable.toString();
            }
            System.err.println(MessageFormat.format(CmdLineMessages.ANALYSIS_ERROR, message));
        }
    }

    /**
     * Sends the reports to -o's file, or to stdout without it. A report given its own file name
     * (for example -bookmarks=b.csv) goes to that file; files are opened once and shared by every
     * capture of the run. The streams handed out are never closed by the caller, only by close.
     */
    static class ReportPrintStream implements IReportPrintStream
    {
        /**
         * Either the -o file or System.out. It receives every report with no file of its own and
         * every capture header.
         */
        private final @NonNull PrintStream m_default;
        /**
         * Tells close whether the default stream is owned here. An owned stream is closed;
         * System.out is only flushed.
         */
        private final boolean m_defaultIsFile;
        /**
         * Streams opened so far, keyed by the exact file name string. Two reports naming the same
         * file share one stream and write in call order. Names that differ as text but point to
         * the same file, such as "a.csv" and "./a.csv", get separate streams.
         */
        private final @NonNull Map<@NonNull String, @NonNull PrintStream> m_files = new HashMap<>();
        private final @Nullable String m_bookmarkFile;
        /**
         * Keyed by call path source name, with a null value meaning the default stream. The entry
         * under the empty-string key is also the base name for the per-thread call path files.
         */
        private final @NonNull Map<@NonNull String, @Nullable String> m_callpathFiles;
        private final @Nullable String m_camFile;
        private final @NonNull Map<@NonNull String, @Nullable String> m_functionFiles;
        private final @Nullable String m_logFile;
        private final @Nullable String m_openclFile;
        private final @Nullable String m_timelineFile;
        private final @Nullable String m_warningsFile;
        private final @NonNull Map<@NonNull String, @Nullable String> m_heatmapFiles;

        ReportPrintStream(@Nullable String _outputPath, @Nullable String _bookmarkFile, @NonNull Map<@NonNull String, @Nullable String> _callpathFiles,
                @Nullable String _camFile, @NonNull Map<@NonNull String, @Nullable String> _functionFiles, @Nullable String _logFile,
                @Nullable String _openclFile, @Nullable String _timelineFile, @Nullable String _warningsFile,
                @NonNull Map<@NonNull String, @Nullable String> _heatmapFiles) throws IOException
        {
            if (_outputPath != null)
            {
                // FileOutputStream truncates an existing file. Auto-flush is on, and text is
                // written as UTF-8.
                m_default = new PrintStream(new FileOutputStream(_outputPath), true, StandardCharsets.UTF_8.name());
                m_defaultIsFile = true;
            }
            else
            {
                m_default = System.out;
                m_defaultIsFile = false;
            }
            m_bookmarkFile = _bookmarkFile;
            m_callpathFiles = _callpathFiles;
            m_camFile = _camFile;
            m_functionFiles = _functionFiles;
            m_logFile = _logFile;
            m_openclFile = _openclFile;
            m_timelineFile = _timelineFile;
            m_warningsFile = _warningsFile;
            m_heatmapFiles = _heatmapFiles;
        }

        /**
         * A stream whose close only flushes, so callers' try-with-resources leave it open.
         */
        private static @NonNull PrintStream unclosable(@NonNull PrintStream _stream)
        {
            return new PrintStream(_stream, true)
            {
                @Override
                public void close()
                {
                    flush();
                }
            };
        }

        private @NonNull PrintStream open(@Nullable String _fileName)
        {
            // A null or empty name selects the default stream. It is wrapped so that a caller's
            // close cannot close System.out or the -o file.
            if (_fileName == null || _fileName.isEmpty())
            {
                return unclosable(m_default);
            }
            // Files are opened lazily on the first request and then reused for every later report
            // and capture of the run.
            PrintStream stream = m_files.get(_fileName);
            if (stream == null)
            {
                try
                {
                    stream = new PrintStream(new FileOutputStream(_fileName), true, StandardCharsets.UTF_8.name());
                }
                catch (IOException ex)
                {
                    // open declares no checked exception, so the IOException is rethrown
                    // unchecked. report's catch block then turns it into a message and
                    // EXIT_FAILURE.
                    throw new IllegalStateException(MessageFormat.format(CmdLineMessages.CmdLine_CANNOT_WRITE, _fileName, ex.getMessage()), ex);
                }
                m_files.put(_fileName, stream);
            }
            // Each call returns a fresh wrapper around the shared stream. Closing the wrapper only
            // flushes it.
            return unclosable(stream);
        }

        /**
         * "timeline.csv" and 42 give "timeline-42.csv"; a name without extension gets "-42" appended.
         */
        private static @Nullable String withSuffix(@Nullable String _fileName, int _suffix)
        {
            if (_fileName == null || _fileName.isEmpty())
            {
                return null;
            }
            // The dot must fall after at least one character of the last path element. For
            // "out/run.v1/log" the dot lies in the directory part, so the result is
            // "out/run.v1/log-7". For ".hidden" the dot is at 0 and slash is -1, so the result is
            // ".hidden-7".
            int dot = _fileName.lastIndexOf('.');
            // Both '/' and the platform separator are checked, so forward-slash paths are also
            // split correctly on Windows.
            int slash = Math.max(_fileName.lastIndexOf('/'), _fileName.lastIndexOf(File.separatorChar));
            if (dot > slash + 1)
            {
                return _fileName.substring(0, dot) + "-" + _suffix + _fileName.substring(dot); //$NON-NLS-1$
            }
            return _fileName + "-" + _suffix; //$NON-NLS-1$
        }

        @Override
        public void message(@NonNull String _message)
        {
            System.err.println(_message);
        }

        @Override
        public void captureHeader(boolean _first, @NonNull File _capture)
        {
            // Output from consecutive captures on the default stream is separated by one blank
            // line.
            if (!_first)
            {
                m_default.println();
            }
            // The header always goes to the default stream, even when every report has its own
            // file.
            m_default.println(MessageFormat.format(CmdLineMessages.CmdLine_CAPTURE_HEADER, _capture.getAbsolutePath()));
        }

        @Override
        public void captureFooter()
        {
            // Streams are flushed but kept open after each capture, so earlier results reach disk
            // before the next capture runs, and the same files keep receiving output.
            m_default.flush();
            for (PrintStream stream : m_files.values())
            {
                stream.flush();
            }
        }

        @Override
        public @NonNull PrintStream forBookmarks()
        {
            return open(m_bookmarkFile);
        }

        @Override
        public @NonNull PrintStream forCAM(@NonNull ICAMDataProvider _model)
        {
            return open(m_camFile);
        }

        @Override
        public @NonNull PrintStream forCallpath(@NonNull String _sourceName, boolean _useDefaultFilename)
        {
            // A source with no map entry, or one mapped to null, writes to the default stream.
            return open(m_callpathFiles.get(_sourceName));
        }

        @Override
        public @NonNull PrintStream forDisasm(@NonNull String _fileName, @Nullable String _sourceName)
        {
            // The disassembly file name is chosen by the caller, and an empty name falls back to
            // the default stream.
            return open(_fileName);
        }

        @Override
        public @NonNull PrintStream forFunctions(@NonNull String _sourceName, boolean _useDefaultFilename)
        {
            return open(m_functionFiles.get(_sourceName));
        }

        @Override
        public @NonNull PrintStream forHeatmap(@NonNull String _sourceName)
        {
            return open(m_heatmapFiles.get(_sourceName));
        }

        @Override
        public @NonNull PrintStream forLog()
        {
            return open(m_logFile);
        }

        @Override
        public @NonNull PrintStream forOpenCL(long _vmUid)
        {
            // Reports for every OpenCL vm go to the same target.
            return open(m_openclFile);
        }

        @Override
        public @NonNull PrintStream forThreadCallpath(int _tid)
        {
            // Each thread's call paths go beside the default call path file, suffixed by tid.
            return open(withSuffix(m_callpathFiles.get(""), _tid)); //$NON-NLS-1$
        }

        @Override
        public @NonNull PrintStream forThreadTimeline(int _tid)
        {
            // For example, a timeline file "t.csv" and tid 5 give "t-5.csv". Without a timeline
            // file every thread's table goes to the default stream.
            return open(withSuffix(m_timelineFile, _tid));
        }

        @Override
        public @NonNull PrintStream forTimeline()
        {
            return open(m_timelineFile);
        }

        @Override
        public @NonNull PrintStream forWarnings()
        {
            return open(m_warningsFile);
        }

        void close()
        {
            // Only streams opened by open are closed here; the wrappers handed to callers hold no
            // resources of their own. The map is then cleared so it holds no closed streams.
            for (PrintStream stream : m_files.values())
            {
                stream.close();
            }
            m_files.clear();
            // System.out is never closed, so later prints by the process still work.
            if (m_defaultIsFile)
            {
                m_default.close();
            }
            else
            {
                m_default.flush();
            }
        }
    }

    /**
     * A progress observer that does nothing, for analyses run from the command line.
     */
    private static @NonNull IProgressObserver quietObserver()
    {
        return new IProgressObserver()
        {
            public void addToInProgress(@NonNull ICapture _placeholder)
            {
            }

            public void removeFromInProgress(@NonNull ICapture _placeholder)
            {
            }

            public void resume()
            {
            }

            public void pause()
            {
            }
        };
    }

    /**
     * With a null message the generic unknown-error text is printed. Because the result is always
     * EXIT_FAILURE, callers can write return fail(...).
     */
    private static int fail(@Nullable String _message)
    {
        System.err.println(_message != null ? _message : CmdLineMessages.UNKNOWN_ERROR);
        return EXIT_FAILURE;
    }

    private static int fail(@NonNull Throwable _throwable)
    {
        String message = _throwable.getMessage();
        // As in ErrorHandler, toString stands in for a missing message.
        return fail(message != null ? message : _throwable.toString());
    }

    @Override
    public int capture(@Nullable String _configPath, @Nullable Integer _durationSeconds, boolean _retrieveLibraries,
            @Nullable String _retrieveImagesRegex, @Nullable String _userName, @Nullable String _password, @Nullable String _idFilePath,
            @Nullable Integer _sshPort, @Nullable List<String> _templatePaths, @Nullable String _captureFilePath,
            @Nullable String _androidPackageName, @Nullable String _androidActivityName, String _androidActivityFlags,
            @Nullable String _executePath, @NonNull List<String> _arguments, boolean _cleanGator, boolean _deployGator,
            @NonNull String _destinationPath, @Nullable String _address)
    {
        CaptureProcessor processor = new CaptureProcessor();
        // The processor keeps its own duration setting unless one was given.
        if (_durationSeconds != null)
        {
            processor.setDuration(_durationSeconds.intValue());
        }
        try
        {
            // Any exception from the capture becomes a stderr message and exit status 1. Returning
            // normally counts as success.
            processor.start(_arguments, _configPath, _templatePaths, _captureFilePath, _retrieveImagesRegex, _retrieveLibraries, _userName,
                    _password, _idFilePath, _sshPort, _androidPackageName, _androidActivityName, _androidActivityFlags, _executePath,
                    _cleanGator, _deployGator, _destinationPath, _address);
        }
        catch (Exception ex)
        {
            return fail(ex);
        }
        return 0;
    }

    @Override
    public int report(@Nullable String _bookmarkStart, @Nullable String _bookmarkStop, double _start, double _stop, boolean _all,
            boolean _bookmark, boolean _callpath, boolean _cam, boolean _function, boolean _individualThreads, boolean _logTab,
            boolean _opencl, boolean _table, boolean _warningsTab, @Nullable String _bookmarkFile,
            @NonNull Map<@NonNull String, @Nullable String> _callpathFiles, @Nullable String _camFile,
            @NonNull Map<@NonNull String, @Nullable String> _functionFiles, @Nullable String _logTabFile, @Nullable String _openclFile,
            @Nullable String _tableFile, @Nullable String _warningsTabFile, @NonNull Map<@NonNull String, @Nullable String> _heatmapFiles,
            @NonNull Map<@NonNull String, @NonNull Pair<@Nullable String, @Nullable Set<String>>> _disasmFiles,
            ReportProcessor.@NonNull Format _reportFormat, @Nullable String _processSpecifier, @Nullable String _threadSpecifier,
            Analysis.@NonNull DefaultTemplateMode _defaultTemplateMode, @Nullable List<String> _templatePath,
            @NonNull ValueReporting _reportingMode, @NonNull ZoomLevel _scale, @Nullable String _outputPath,
            @NonNull List<String> _arguments, boolean _headroomPerCore)
    {
        ReportProcessor processor = new ReportProcessor();
        processor.setFormat(_reportFormat);
        // -all overrides every individual report flag. Only the individual-threads setting and the
        // source lists below apply in both branches.
        if (_all)
        {
            processor.setDumpAll();
        }
        else
        {
            processor.setDumpBookmarks(_bookmark);
            processor.setDumpCallPath(_callpath);
            processor.setDumpCAM(_cam);
            processor.setDumpFunctions(_function);
            // Heatmaps have no flag of their own. They are dumped when at least one heatmap source
            // was named.
            processor.setDumpHeatmap(!_heatmapFiles.isEmpty());
            processor.setDumpLog(_logTab);
            processor.setDumpOpenCL(_opencl);
            processor.setDumpTimeline(_table);
            processor.setDumpWarnings(_warningsTab);
        }
        processor.setDumpIndividualThreads(_individualThreads);
        // The map keys are the source names the processor reports on. The map values are the
        // output files that ReportPrintStream routes those reports to.
        processor.setCallpathSources(_callpathFiles.keySet());
        processor.setFunctionSources(_functionFiles.keySet());
        processor.setHeatmapSources(_heatmapFiles.keySet());
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Map<@NonNull String, @NonNull Pair<@Nullable String, @Nullable Set<@NonNull String>>> disasm = (Map) _disasmFiles;
        processor.setDisasmSourcesAndImageNames(disasm);
        processor.setProcessSpecifier(_processSpecifier);
        processor.setThreadSpecifier(_threadSpecifier);

        // Declared outside the try so that the finally block can close it. It stays null if the
        // constructor threw, for example when the -o file cannot be opened.
        ReportPrintStream print = null;
        try
        {
            print = new ReportPrintStream(_outputPath, _bookmarkFile, _callpathFiles, _camFile, _functionFiles, _logTabFile, _openclFile,
                    _tableFile, _warningsTabFile, _heatmapFiles);
            @SuppressWarnings({ "unchecked", "rawtypes" })
            List<@NonNull String> templates = (List) _templatePath;
            // A false result from start, without an exception, also yields EXIT_FAILURE.
            boolean success = processor.start(_arguments, _defaultTemplateMode, templates, _reportingMode, _scale, _start, _stop,
                    _bookmarkStart, _bookmarkStop, print, _headroomPerCore);
            return success ? 0 : EXIT_FAILURE;
        }
        catch (Exception ex)
        {
            return fail(ex);
        }
        finally
        {
            if (print != null)
            {
                // Runs on success, on failure and on an exception, so report files are closed
                // before the exit status is returned.
                print.close();
            }
        }
    }

    @Override
    public int help(@NonNull List<String> _arguments)
    {
        // Help goes to stdout with exit status 0.
        System.out.println(getBanner());
        System.out.println(CmdLineMessages.CmdLine_HELP);
        return 0;
    }

    @Override
    public int invalidArguments(@NonNull List<String> _arguments)
    {
        // Each unrecognised argument gets its own line, followed by a single hint to use help.
        for (String argument : _arguments)
        {
            System.err.println(MessageFormat.format(CmdLineMessages.CmdLine_INVALID_OPTION, argument));
        }
        System.err.println(CmdLineMessages.CmdLine_TRY_HELP);
        return EXIT_FAILURE;
    }

    @Override
    public int error(@NonNull String _message)
    {
        System.err.println(_message);
        System.err.println(CmdLineMessages.CmdLine_TRY_HELP);
        return EXIT_FAILURE;
    }

    private static @NonNull String getBanner()
    {
        StreamlinePlugin plugin = StreamlinePlugin.getInstance();
        // When no plugin instance exists, getVersion is not called and the unknown-version text is
        // shown instead.
        String version = plugin != null ? StreamlinePlugin.getVersion().getPrimary() : CmdLineMessages.CmdLine_UNKNOWN_VERSION;
        return MessageFormat.format(CmdLineMessages.CmdLine_VERSION, version);
    }

    @Override
    public int version(boolean _detailed)
    {
        System.out.println(getBanner());
        if (_detailed)
        {
            // The same fallback as getBanner: without a plugin instance, the build is reported as
            // unknown.
            String build = CmdLineMessages.CmdLine_UNKNOWN_VERSION;
            if (StreamlinePlugin.getInstance() != null)
            {
                PluginVersion version = StreamlinePlugin.getVersion();
                build = version.getBuild();
            }
            // The details line adds the Java version, operating system name and CPU architecture
            // from the running JVM's system properties.
            System.out.println(MessageFormat.format(CmdLineMessages.CmdLine_VERSION_DETAILS, build, System.getProperty("java.version"), //$NON-NLS-1$
                    System.getProperty("os.name"), System.getProperty("os.arch"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return 0;
    }

    @Override
    public int generateConfig(@NonNull List<String> _templates, @NonNull TargetAddressString _address, @Nullable String _outputPath,
            boolean _includeDefault)
    {
        try
        {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            List<@NonNull String> templates = (List) _templates;
            // Any exception while generating the configuration is reported through fail.
            CaptureProcessor.generateConfiguration(templates, _address, _outputPath, _includeDefault);
        }
        catch (Exception ex)
        {
            return fail(ex);
        }
        return 0;
    }

    @Override
    public int disableAnalytics()
    {
        // Turns analytics off through the preferences, then confirms on stdout.
        StreamlinePreferences.setAnalyticsEnabled(false);
        System.out.println(CmdLineMessages.CmdLine_ANALYTICS_DISABLED);
        return 0;
    }

    @Override
    public int analyze(@NonNull ResolutionMode _resolutionMode, @NonNull List<String> _captureFiles)
    {
        // Analysing with no capture named is an error rather than a no-op.
        if (_captureFiles.isEmpty())
        {
            return fail(CmdLineMessages.CAPTURE_MUST_BE_SPECIFIED);
        }
        // Cleared by any failing capture, but the loop continues, so every capture is tried and a
        // single failure makes the exit status 1.
        boolean success = true;
        for (String fileName : _captureFiles)
        {
            File file = new File(fileName);
            // A capture must be a readable directory. A plain file is rejected here.
            if (!file.canRead() || !file.isDirectory())
            {
                System.err.println(MessageFormat.format(CmdLineMessages.BAD_FILE_ERROR, file.getAbsolutePath()));
                success = false;
                continue;
            }
            ICapture capture = ICapture.createCapture(file);
            if (!capture.isValid())
            {
                System.err.println(MessageFormat.format(CmdLineMessages.ANALYSIS_ERROR, capture.getInvalidReason()));
                success = false;
                continue;
            }
            // Progress goes to stderr, so stdout carries no status text.
            System.err.println(MessageFormat.format(CmdLineMessages.PROCESSING, file));
            try
            {
                IAnalysisInputSettings settings = capture.getAnalysisSettings();
                settings.setResolutionMode(_resolutionMode);
                // A new handler for each capture, so errors from one capture do not mark the next
                // one failed.
                ErrorHandler errorHandler = new ErrorHandler();
                capture.analyze(settings, new SessionProcessor(), capture, quietObserver(), errorHandler, false);
                // Errors that are reported through the handler rather than thrown still fail the
                // capture, and its analysis path is not printed.
                if (errorHandler.seenError)
                {
                    success = false;
                    continue;
                }
                System.err.println(MessageFormat.format(CmdLineMessages.CmdLine_ANALYSIS_DONE, capture.getAnalysisPath()));
            }
            catch (Exception ex)
            {
                // MessageFormat prints a null message as "null".
                System.err.println(MessageFormat.format(CmdLineMessages.ANALYSIS_ERROR, ex.getMessage()));
                success = false;
            }
        }
        return success ? 0 : EXIT_FAILURE;
    }

    private static @Nullable File getAdb()
    {
        // Callers treat a null result as adb not being found.
        return StreamlinePreferences.getApplicationPreferences().getAdbPathOrDefault();
    }

    /**
     * Runs adb with the given arguments and returns its standard output lines; a non-zero exit is an
     * IOException carrying adb's error output.
     */
    private static @NonNull List<@NonNull String> runAdb(@NonNull File _adb, @NonNull List<@NonNull String> _arguments)
            throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<>();
        command.add(_adb.getAbsolutePath());
        command.addAll(_arguments);
        // stderr is kept apart, so the returned lines hold only adb's standard output.
        Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
        List<@NonNull String> lines = new ArrayList<>();
        String errors;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                InputStream error = process.getErrorStream())
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                lines.add(line);
            }
            // stderr is read after stdout has reached end of stream. It is trimmed so that
            // whitespace-only output counts as empty.
            errors = new String(error.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // The exit code is read only after both streams have been read to their end.
        if (process.waitFor() != 0)
        {
            // When adb wrote nothing to stderr, the message is the command line itself, for
            // example "/sdk/adb -s X shell pm list packages".
            throw new IOException(errors.isEmpty() ? String.join(" ", command) : errors); //$NON-NLS-1$
        }
        return lines;
    }

    /**
     * The named device, or the only available one when none is named.
     */
    private static @NonNull String chooseDevice(@NonNull File _adb, @Nullable String _device) throws Exception
    {
        if (_device != null)
        {
            // A named device is returned as given, without checking that it exists or is
            // available.
            return _device;
        }
        // Only devices in the AVAILABLE state are counted. With one available device and one in
        // any other state, the available one is chosen.
        List<String> serials = AdbDeviceEnumeration.enumerate(AdbRunnerFactory.SINGLETON.create(_adb)).stream()
                .filter(d -> d.getState() == AdbDevice.AdbDeviceState.AVAILABLE).map(AdbDevice::getSerialNo).collect(Collectors.toList());
        if (serials.isEmpty())
        {
            throw new Exception(CmdLineMessages.CmdLine_NO_ANDROID_DEVICES);
        }
        // Several available devices are an error, because the choice would be ambiguous. The
        // message lists their serials joined by ", ".
        if (serials.size() > 1)
        {
            throw new Exception(MessageFormat.format(CmdLineMessages.CmdLine_MORE_THAN_ONE_DEVICE, String.join(", ", serials))); //$NON-NLS-1$
        }
        return serials.get(0);
    }

    @Override
    public int listPackages(@Nullable String _device, boolean _all, boolean _activity)
    {
        File adb = getAdb();
        if (adb == null)
        {
            return fail(CmdLineMessages.ADB_NOT_FOUND);
        }
        try
        {
            String serial = chooseDevice(adb, _device);
            // "-s serial" directs adb at the chosen device.
            List<@NonNull String> arguments = new ArrayList<>(List.of("-s", serial, "shell", "pm", "list", "packages")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            if (!_all)
            {
                // Third-party packages only.
                arguments.add("-3"); //$NON-NLS-1$
            }
            List<String> packages = new ArrayList<>();
            for (String line : runAdb(adb, arguments))
            {
                line = line.trim();
                // pm prints lines such as "package:com.example.app". The prefix is stripped, and
                // lines without it are ignored.
                if (line.startsWith("package:")) //$NON-NLS-1$
                {
                    packages.add(line.substring("package:".length())); //$NON-NLS-1$
                }
            }
            // A null comparator sorts the package names in natural String order.
            packages.sort(null);
            // The enumeration is built only when activities were requested, so plain listings run
            // no per-package query.
            AdbPackageEnumeration enumeration = _activity
                    ? new AdbPackageEnumeration(AdbRunnerFactory.SINGLETON.create(AdbRunnerFactory.SINGLETON.create(adb), serial), () -> true)
                    : null;
            for (String name : packages)
            {
                if (enumeration != null)
                {
                    AdbInstalledPackage installed = enumeration.discoverSinglePackage(name);
                    Set<String> activities = installed != null ? installed.getMainActivities() : null;
                    // A package with main activities prints one tab-separated line per activity.
                    // One without, or one the enumeration cannot find, prints its name alone.
                    if (activities != null && !activities.isEmpty())
                    {
                        for (String activity : activities)
                        {
                            System.out.println(name + "\t" + activity); //$NON-NLS-1$
                        }
                        continue;
                    }
                }
                System.out.println(name);
            }
        }
        catch (Exception ex)
        {
            return fail(ex);
        }
        return 0;
    }

    @Override
    public int listDevices(@Nullable Integer _networkWaitSeconds)
    {
        File adb = getAdb();
        if (adb == null)
        {
            return fail(CmdLineMessages.ADB_NOT_FOUND);
        }
        try
        {
            Set<@NonNull AdbDevice> devices = AdbDeviceEnumeration.enumerate(AdbRunnerFactory.SINGLETON.create(adb));
            // Having no devices is reported on stderr but is not an error, and the mode still
            // exits 0.
            if (devices.isEmpty())
            {
                System.err.println(CmdLineMessages.CmdLine_NO_ANDROID_DEVICES);
            }
            for (AdbDevice device : devices)
            {
                System.out.println(MessageFormat.format(CmdLineMessages.CmdLine_DEVICE_LINE, device.getSerialNo(), String.valueOf(device.getState())));
            }
            // Network discovery runs only when a wait time was given.
            if (_networkWaitSeconds != null)
            {
                // the daemons on the network answer the discovery broadcasts sent while we wait
                Set<@NonNull BrowseResult> found = ConcurrentHashMap.newKeySet();
                ITargetBrowserClient client = new ITargetBrowserClient()
                {
                    @Override
                    public void foundNewDebugHardware(@NonNull BrowseResult _newHardware)
                    {
                        found.add(_newHardware);
                    }

                    @Override
                    public void removeDebugHardware(@NonNull BrowseResult _removeHardware)
                    {
                    }

                    @Override
                    public void beginBrowse(@NonNull ConnectionType _connectionType)
                    {
                    }

                    @Override
                    public void endBrowse(@NonNull ConnectionType _connectionType)
                    {
                    }

                    @Override
                    public void debugHardwareSearchFailed(@NonNull String _reason)
                    {
                    }
                };
                // The client is registered before the wait so that answers arriving during the
                // wait are recorded.
                UdpTargetBrowserService.get().addClient(client);
                // 1000L makes the multiplication long, so 3 seconds becomes 3000 ms without int
                // overflow for large values.
                Thread.sleep(_networkWaitSeconds * 1000L);
                UdpTargetBrowserService.get().close();
                for (BrowseResult result : found)
                {
                    // Network targets are printed in the same line format as adb devices, with the
                    // address in place of the serial and the details in place of the state.
                    System.out.println(MessageFormat.format(CmdLineMessages.CmdLine_DEVICE_LINE, result.getTargetAddressString(), result.getDetails()));
                }
            }
        }
        catch (Exception ex)
        {
            return fail(ex);
        }
        return 0;
    }

    /**
     * Extracts a zipped .apc folder into _outputDir; entries that would land outside it are refused.
     */
    private static void unzip(@NonNull File _zip, @NonNull File _outputDir) throws IOException
    {
        // The canonical root lets the containment check compare fully resolved paths.
        File root = _outputDir.getCanonicalFile();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(_zip.toPath())))
        {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null)
            {
                // Canonicalising resolves "..": an entry "../x" lands outside root, fails the
                // check and aborts the import, while files from earlier entries stay written.
                File target = new File(root, entry.getName()).getCanonicalFile();
                // Path.startsWith compares whole name elements, so "/out2/a" does not count as
                // inside "/out".
                if (!target.toPath().startsWith(root.toPath()))
                {
                    throw new IOException(MessageFormat.format(CmdLineMessages.CmdLine_BAD_ZIP_ENTRY, entry.getName(), _zip));
                }
                if (entry.isDirectory())
                {
                    target.mkdirs();
                }
                else
                {
                    // Parents are created here because an archive may hold file entries without
                    // separate directory entries.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target))
                    {
                        // transferTo reads only up to the end of the current entry.
                        in.transferTo(out);
                    }
                }
            }
        }
    }

    private static void importPerf(@NonNull File _input, @NonNull File _outputDir) throws Exception
    {
        String name = _input.getName();
        // "run.data" becomes "run.data.apc", while a name that already ends in ".apc" is kept
        // unchanged.
        File apcDirectory = new File(_outputDir, name.endsWith(".apc") ? name : name + ".apc"); //$NON-NLS-1$ //$NON-NLS-2$
        // try-with-resources closes the transformer even when writeTo throws.
        try (PerfToAPCTransformer transformer = PerfToAPCTransformer.create(_input, new ResourceEventsXmlProvider()))
        {
            // The monitor discards all progress, so only the final line is printed.
            transformer.writeTo(apcDirectory, new IPerfTransformMonitor()
            {
                @Override
                public void incProgress()
                {
                }

                @Override
                public void setProgress(@NonNull ProgressStage _stage, long _maxSize)
                {
                }
            });
        }
        System.err.println(MessageFormat.format(CmdLineMessages.CmdLine_IMPORTED, _input, apcDirectory));
    }

    @Override
    public int importCapture(@NonNull ImportFileType _mode, @Nullable String _gatorPath, @Nullable String _barmanXmlPath,
            boolean _importAsSync, @Nullable String _outputPath, @NonNull List<String> _arguments)
    {
        if (_arguments.isEmpty())
        {
            return fail(CmdLineMessages.NO_FILES_ERROR);
        }
        // With no -o, output goes to the current directory.
        File outputDir = new File(_outputPath != null ? _outputPath : "."); //$NON-NLS-1$
        // A missing output directory is created. If creation fails, or the path is an existing
        // non-directory, the mode fails before any input is read.
        if (!outputDir.isDirectory() && !outputDir.mkdirs())
        {
            return fail(MessageFormat.format(CmdLineMessages.BAD_FILE_ERROR, outputDir.getAbsolutePath()));
        }
        try
        {
            for (String argument : _arguments)
            {
                File input = new File(argument);
                // The first unreadable or non-file input stops the run. Inputs imported before it
                // are left in place.
                if (!input.isFile() || !input.canRead())
                {
                    return fail(MessageFormat.format(CmdLineMessages.BAD_FILE_ERROR, input.getAbsolutePath()));
                }
                switch (_mode)
                {
                case PERF_DATA:
                    importPerf(input, outputDir);
                    break;
                case ZIP_APC:
                    unzip(input, outputDir);
                    System.err.println(MessageFormat.format(CmdLineMessages.CmdLine_IMPORTED, input, outputDir));
                    break;
                case BARMAN_RAW:
                    // The input stream is closed after importRaw returns. The message shows the
                    // result importRaw returns.
                    try (InputStream data = Files.newInputStream(input.toPath()))
                    {
                        System.err.println(MessageFormat.format(CmdLineMessages.CmdLine_IMPORTED, input,
                                BarmanDataImporter.importRaw(data, input.getName(), _barmanXmlPath != null ? new File(_barmanXmlPath) : null,
                                        _gatorPath != null ? new File(_gatorPath) : null, _importAsSync, outputDir)));
                    }
                    break;
                // Both dump kinds use the same importer, with _mode telling it which format to
                // read.
                case STPv2_DUMP:
                case ITM_DUMP:
                    System.err.println(MessageFormat.format(CmdLineMessages.CmdLine_IMPORTED, input,
                            TraceDumpImporter.importDump(_mode, input, _barmanXmlPath != null ? new File(_barmanXmlPath) : null,
                                    _gatorPath != null ? new File(_gatorPath) : null, _importAsSync, outputDir)));
                    break;
                default:
                    // Every import type has its case above.
                    return fail(MessageFormat.format(CmdLineMessages.CmdLine_IMPORT_NOT_AVAILABLE, _mode));
                }
            }
        }
        catch (Exception ex)
        {
            return fail(ex);
        }
        return 0;
    }

    @Override
    public int generateBareMetalAgent(@Nullable String _configPath, @Nullable String _eventsXmlPath, @Nullable String _pmusXmlPath,
            @Nullable String _outputPath, @NonNull List<String> _arguments)
    {
        // Both required options are checked before any leftover arguments.
        if (_configPath == null)
        {
            return fail(CmdLineMessages.MISSING_BARMAN_CONFIG_PATH);
        }
        if (_outputPath == null)
        {
            return fail(CmdLineMessages.MISSING_BARMAN_OUTPUT_PATH);
        }
        // Positional arguments are not accepted, and any present are reported one per line by
        // invalidArguments.
        if (!_arguments.isEmpty())
        {
            return invalidArguments(_arguments);
        }
        try
        {
            File outputDir = new File(_outputPath);
            // The events and PMU XML paths are passed as given, and may be null.
            BarmanGenerator.generateAgent(new File(_configPath), _eventsXmlPath, _pmusXmlPath, outputDir);
            System.err.println(MessageFormat.format(CmdLineMessages.CmdLine_AGENT_GENERATED, outputDir.getAbsolutePath()));
        }
        catch (Exception ex)
        {
            return fail(ex);
        }
        return 0;
    }

    @Override
    public int launchPA(@NonNull List<String> _arguments)
    {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        List<@NonNull String> arguments = (List) _arguments;
        // A null result from the application maps to EXIT_FAILURE. Any other value is returned as
        // the exit status.
        Integer result = new Application().start(arguments);
        return result != null ? result.intValue() : EXIT_FAILURE;
    }
}
