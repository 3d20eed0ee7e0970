package com.belbelio.streamline.cmdline;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;

import java.io.File;
import java.io.PrintStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Where ReportProcessor writes each report. Callers may close the streams returned; the
 * implementation decides whether that closes the underlying file.
 */
public interface IReportPrintStream
{
    /** An informational line about the run, kept apart from the report data. */
    void message(@NonNull String _message);

    /** Written before each capture's reports when more than one capture is reported. */
    void captureHeader(boolean _first, @NonNull File _capture);

    void captureFooter();

    @NonNull PrintStream forBookmarks();

    @NonNull PrintStream forCAM(@NonNull ICAMDataProvider _model);

    @NonNull PrintStream forCallpath(@NonNull String _sourceName, boolean _useDefaultFilename);

    @NonNull PrintStream forDisasm(@NonNull String _fileName, @Nullable String _sourceName);

    @NonNull PrintStream forFunctions(@NonNull String _sourceName, boolean _useDefaultFilename);

    @NonNull PrintStream forHeatmap(@NonNull String _sourceName);

    @NonNull PrintStream forLog();

    @NonNull PrintStream forOpenCL(long _vmUid);

    @NonNull PrintStream forThreadCallpath(int _tid);

    @NonNull PrintStream forThreadTimeline(int _tid);

    @NonNull PrintStream forTimeline();

    @NonNull PrintStream forWarnings();
}
