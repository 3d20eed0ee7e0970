/*
 * Plain holder for one thread annotation's color, description, ID and start/end frame flags, kept
 * in public fields set by the constructor.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.streamline.vision.ViColor;

public class ThreadAnnotation {
    public ViColor color;
    public String description;
    public int id;
    public boolean isStartFrame;
    public boolean isEndFrame;
   
    public ThreadAnnotation(ViColor color, String description, int id, boolean isStartFrame, boolean isEndFrame) {
        this.color = color;
        this.description = description;
        this.id = id;
        this.isStartFrame = isStartFrame;
        this.isEndFrame = isEndFrame;
    }

    @Override
    public String toString() {
        // The description is left out; flags print as 1 or 0 and a null color as "null", e.g.
        // "color = null, start = 1, stop = 0, id = 7".
        return "color = " + (color == null ? "null" : color.toHexString()) + ", " +
                "start = " + (isStartFrame ? 1 : 0) + ", " +
                "stop = "  + (isEndFrame ? 1 : 0) + ", " +
                "id = "    + id;
    }
}
