/*
 * Stops database generation once a stop flag is set; otherwise it works out from the analysis
 * settings whether an SPE sample log is wanted and passes every input on to the subclass's
 * processRecords. stop only sets the flag, and the flag is checked on entry to generateDatabase,
 * so it affects later calls, not a processRecords run already under way. The flag is volatile so a
 * stop on one thread is seen by the thread that starts generation.
 */
package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.session.IDatabaseGenerator;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.report.model.topology.IClustersInfo;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Base of the database generators: refuses to start once stopped, and hands the records of the
 * capture to processRecords.
 */
public abstract class AbstractDatabaseGenerator implements IDatabaseGenerator {
    /**
     * Nothing here clears it, so once stopped this instance refuses every later generation.
     */
    private volatile boolean m_stopped;

    @Override
    public boolean generateDatabase(@NonNull IAnalysisInputSettings _analysisSettings, @NonNull String _capturePath,
            @NonNull ICaptureDetails _captureDetails, @NonNull IClustersInfo _clustersInfo,
            @NonNull SessionProcessor _sessionProcessor, ICaptureProxy _proxy, @NonNull IAnalysisHandler _handler,
            @NonNull AttachedApkEntries _attachedApkEntries) throws Exception {
        // Checked once, on entry; a stop arriving after this line does not halt this call from
        // here.
        if (m_stopped) {
            throw new InterruptedException();
        }
        // Only a capture session says whether the SPE sample log is wanted
        boolean generateSpeSampleLog = _analysisSettings instanceof Session
                && ((Session) _analysisSettings).isGenerateSpeSampleLogEnabled();
        // Settings that are not a Session always pass false for the log flag; every other argument
        // is passed through as given.
        return processRecords(_analysisSettings, generateSpeSampleLog, _capturePath, _captureDetails, _clustersInfo,
                _sessionProcessor, _proxy, _handler, _attachedApkEntries);
    }

    @Override
    public void stop() {
        m_stopped = true;
    }

    /**
     * Does the actual work; the boolean it returns becomes the result of generateDatabase.
     */
    protected abstract boolean processRecords(IAnalysisInputSettings _analysisSettings, boolean _generateSpeSampleLog,
            @NonNull String _capturePath, @NonNull ICaptureDetails _captureDetails, @NonNull IClustersInfo _clustersInfo,
            @NonNull SessionProcessor _sessionProcessor, ICaptureProxy _proxy, IAnalysisHandler _handler,
            @NonNull AttachedApkEntries _attachedApkEntries) throws Exception;
}
