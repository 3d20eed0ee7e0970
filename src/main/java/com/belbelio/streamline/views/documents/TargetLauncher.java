package com.belbelio.streamline.views.documents;

import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.model.session.BufferMode;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Class to connect to the target and run a capture
 */
public class TargetLauncher implements Runnable {

    private Session mSession;
    private CaptureProxy mProxy;
    private String mOutputPath;
    private final SessionProcessor mSessionProcessor;


    /**
     * Constructor
     *
     * @param session The session to use
     * @param proxy the proxy receiving capture notifications
     * @param outputPath the path to write the capture to
     */
    public TargetLauncher(Session session, CaptureProxy proxy, String outputPath) {

        // Works on its own Session built from the given one, not on the caller's reference.
        mSession = new Session(session);
        mProxy = proxy;
        mOutputPath = outputPath;
        // Set at construction, so stop() calls made from any thread find a processor
        // even before run() begins or while the connection is being made.
        mSessionProcessor = new SessionProcessor();
    }

    /**
     * Connects to the target, sends the session and collects the capture.
     */
    @Override
    public void run() {
    	AnalysisDocument session = null;
        
    	Socket socket = null;
        
        try {
            socket = new Socket();
            // The connect timeout is 5000 ms. When it expires, a SocketTimeoutException is raised
            // and reported as a connection failure.
            socket.connect(new InetSocketAddress(mSession.getTargetAddress(), mSession.getTargetPort()),5000);
            GatorTarget target = new GatorTarget(socket, mSession.getBufferMode() == BufferMode.STREAMING, true);
            // The session is sent as UTF-8 XML before any capture data is collected.
            target.sendXML(mSession.toString().getBytes("UTF-8"));
            session = mSessionProcessor.collectAPC(mProxy, target, mOutputPath, mSession);
        } catch (UnknownHostException e) {
    		mProxy.captureError(String.format(TargetLauncher_LS.UNKNOWN_HOST, mSession.getTargetAddress()));
        }  catch (ConnectException e) {
    		mProxy.captureError(String.format(TargetLauncher_LS.CONNECT_FAILED, mSession.getTargetAddress(), mSession.getTargetPort(), 8));
    	} catch (SocketTimeoutException stex) {
    		mProxy.captureError(String.format(TargetLauncher_LS.CONNECT_FAILED, mSession.getTargetAddress(), mSession.getTargetPort(), 8));
		} catch (Exception ex) {
			StreamlinePlugin.error(ex);
            String error = ex.getMessage();
            // Used when the exception carries no message, so captureError never gets null or empty
            // text from this path.
            if (error == null || error.isEmpty()) {
                error = TargetLauncher_LS.UNKNOWN_ERROR;
            }
            mProxy.captureError(error);
        	
        } finally {
        	if(socket != null){
        		try {
					socket.close();
				} catch (Exception e) {
					// A failure on close is reported in addition to any error already reported.
					mProxy.captureError(e.getMessage());
				}
        	}
        }

        // Reached on success and on every caught failure. session stays null unless collectAPC
        // returned.
        mProxy.captureFinished(session);
    }
    
    /**
     * true forwards to the processor's discard(), false to its stop().
     */
    public void stop(boolean discard){
    	if(discard){
    		mSessionProcessor.discard();
    	}else{
    		mSessionProcessor.stop();
    	}
    }
    
    /**
     * Requests a normal stop, then polls every 100 ms until the processor reports done. An
     * interrupt ends the wait early, possibly before it is done.
     */
    public void stopAndWait(){
    	stop(false);
    	while (!mSessionProcessor.isDone()) {
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
    	}
    }
}
