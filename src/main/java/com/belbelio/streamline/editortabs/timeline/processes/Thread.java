/*
 * Tree node holding an annotation flag and a list of child nodes; getChildren returns the live
 * list, so children are added through it. Inside this package the name shadows java.lang.Thread.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import java.util.ArrayList;

public class Thread {
    private boolean mIsAnnotation;
    private ArrayList<Thread> mChildren = new ArrayList<Thread>();

    public Thread(boolean isAnnotation) {
        setIsAnnotation(isAnnotation);
    }

    public ArrayList<Thread> getChildren() {
        return mChildren;
    }

    public boolean isAnnotation() {
        return mIsAnnotation;
    }

    public void setIsAnnotation(boolean value) {
        mIsAnnotation = value;
    }
}
