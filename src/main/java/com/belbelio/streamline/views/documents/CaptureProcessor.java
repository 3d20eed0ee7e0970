package com.belbelio.streamline.views.documents;

import com.belbelio.streamline.widget.Error;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.model.session.Session;

import java.io.File;

/**
 * A thread responsible for running a processor in the background and reporting any error thrown by the processor.
 */
public class CaptureProcessor extends Thread {

    private Session mSession;

    private File mCaptureDir;
    private File mAnalysisDir;

    CaptureProcessor(Session session, File captureDir, File analysisDir) {
        // The thread name carries the leaf name of the analysis directory.
        super("Capture Processor for " + analysisDir.getName());

        mSession = session;
        mCaptureDir = captureDir;
        mAnalysisDir = analysisDir;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // Throwable is caught so any failure, including errors, reaches Error.show instead of
        // ending the thread silently.
        try {
            SessionProcessor processor = new SessionProcessor();
            processor.loadFromDisk(mCaptureDir, mAnalysisDir, mSession);
        } catch (Throwable t) {
            Error.show(t);
        }
    }

}
