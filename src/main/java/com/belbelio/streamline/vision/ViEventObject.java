/*
 * Holds a mutable descriptor string naming an event; the constructor and setter store it as given.
 */
package com.belbelio.streamline.vision;

public class ViEventObject {
    // Variables
    private String mDescriptor;

    // Constructor
    public ViEventObject(String descriptor) {
        super();

        mDescriptor = descriptor;
    }

    // Accessors
    public String getDescriptor() {
        return mDescriptor;
    }

    public void setDescriptor(String descriptor) {
        mDescriptor = descriptor;
    }    
}
