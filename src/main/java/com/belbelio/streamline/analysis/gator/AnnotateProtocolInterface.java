/*
 * Callbacks for annotation events, each carrying a time, thread id and group. They name groups and
 * channels, link a channel with a color, and add annotations or annotation errors; only
 * nameChannel declares no IOException.
 */
package com.belbelio.streamline.analysis.gator;

import java.io.IOException;

public interface AnnotateProtocolInterface {
    
    void nameGroup(long time, int tid, int group, String name) throws IOException;
    
    void nameChannel(long time, int tid, int group, String name);
    
    void linkChannel(long time, int tid, int group, int color) throws IOException;
    
    void addAnnotation(long time, int tid, int group, String text, int color, boolean hasVisual, byte[] visual, int code) throws IOException;
    
    void addAnnotationError(long time, int tid, int group, String text) throws IOException;
    
}
