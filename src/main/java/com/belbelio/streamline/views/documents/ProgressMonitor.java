package com.belbelio.streamline.views.documents;

/**
 * Interface for progress monitor functions.
 */
public interface ProgressMonitor {
	
    /**
     * Update progress on current operation
     */
    public void progressUpdated();
    
}
