package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.common.analysis.IAnalysisHandler;
import com.belbelio.streamline.databrowser.ICaptureProxy;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.report.model.topology.IClustersInfo;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Builds the analysis database of a capture folder; stop() may be called from another thread to
 * end it early.
 */
public interface IDatabaseGenerator {

    /**
     * True when a database was built, false when an existing one was reused.
     */
    boolean generateDatabase(@NonNull IAnalysisInputSettings _analysisSettings, @NonNull String _capturePath,
            @NonNull ICaptureDetails _captureDetails, @NonNull IClustersInfo _clustersInfo,
            @NonNull SessionProcessor _sessionProcessor, ICaptureProxy _proxy, @NonNull IAnalysisHandler _handler,
            @NonNull AttachedApkEntries _attachedApkEntries) throws Exception;

    void stop();
}
