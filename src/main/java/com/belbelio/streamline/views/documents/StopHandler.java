package com.belbelio.streamline.views.documents;

/**
 * Interface for receiving stop indications
 */
public interface StopHandler { 
    
    /**
     * Indicates that the capture should stop as soon as possible.
     */
	public void stop();
	/**
	 * A second stop indication next to stop(). What happens to data already captured is left to
	 * the implementation.
	 */
	public void discard();

}
