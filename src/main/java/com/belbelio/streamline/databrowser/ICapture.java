package com.belbelio.streamline.databrowser;

import java.io.File;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.capture.apc.APCCapture;
import com.belbelio.streamline.capture.astf.ASTFCapture;
import com.belbelio.streamline.common.IErrorHandler;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;

/**
 * A capture folder, as the Data view and the command line see it.
 */
public interface ICapture extends IOpenable, Comparable<ICapture>
{
    /**
     * @return the capture of the folder: an ASTF capture when it holds astf-trace.xml, else an APC
     *         capture; null when the folder is no directory
     */
    static @Nullable ICapture createCapture(@NonNull File _directory)
    {
        if (!_directory.isDirectory())
        {
            return null;
        }
        Optional<ASTFCapture> astf = ASTFCapture.tryCreateFor(_directory);
        if (astf.isPresent())
        {
            return astf.get();
        }
        return new APCCapture(_directory);
    }

    @NonNull
    File getApcDirectory();

    /**
     * @return the folder the analysis writes to
     */
    @NonNull
    String getAnalysisPath();

    boolean isValid();

    @Nullable
    String getInvalidReason();

    boolean isDataMissing();

    /**
     * @param _checkVersion true to count only a report of the current version
     */
    boolean hasReport(boolean _checkVersion);

    void analyze(@NonNull IAnalysisInputSettings _analysisSettings, @NonNull SessionProcessor _sessionProcessor,
            @Nullable IOpenable _captureToOpen, @NonNull IProgressObserver _documentsScanner, @NonNull IErrorHandler _errorHandler,
            boolean _openResult);

    @NonNull
    IAnalysisInputSettings getAnalysisSettings();

    long getCreatedOnSeconds();

    long getDurationInTimeUnits();

    @Nullable
    TimeUnit getTimeUnit();

    @NonNull
    String getHumanReadableVersion();

    @Nullable
    ResolutionMode getResolutionMode();

    @NonNull
    SampleRate getSampleRate();

    @NonNull
    String getTargetDescription();

    boolean usesEBS();

    boolean isCapturing();

    /**
     * @return true while an analysis or a capture works on it
     */
    boolean isInProgress();

    /**
     * @return the progress of the work, 0 to 100
     */
    int getProgress();

    void setProgressMonitor(@Nullable IProgressMonitor _monitor);

    boolean isStoppable();

    /**
     * Stops the work on it.
     *
     * @param _discard true to throw away what it has made
     */
    void stop(boolean _discard);
}
