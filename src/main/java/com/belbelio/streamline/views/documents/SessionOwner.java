package com.belbelio.streamline.views.documents;

import com.belbelio.streamline.model.session.Session;

/**
 * Interface implemented by objects that own sessions
 */
public interface SessionOwner {

    /**
     * Mark the document dirty
     */
    public void markDirty();
    
    /**
     * Get the session object
     * 
     * @return the session
     */
    public Session getSession();
    
}
