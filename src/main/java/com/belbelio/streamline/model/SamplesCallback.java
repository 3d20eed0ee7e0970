package com.belbelio.streamline.model;

import java.util.ArrayList;

/**
 * Interface used to be notified an argument has been computed and is ready to use.
 */
public interface SamplesCallback {

    /**
     * Sets the retrieved value.
     * 
     * @param value value for the requests.
     */
    void setSamples(ArrayList<SamplesData> value);
    
}
