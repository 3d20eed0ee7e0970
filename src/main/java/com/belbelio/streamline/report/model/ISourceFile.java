package com.belbelio.streamline.report.model;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A source file or an image file, with the functions found in it.
 */
public interface ISourceFile extends Comparable<ISourceFile>
{
    void add(IFunction function);

    @NonNull
    String computeFullPath();

    ArrayList<IFunction> getFunctions();

    int getImageIndex();

    int getIndex();

    @NonNull
    String getName();

    ISourceFile getSourceFile();

    long getTimeStamp();

    boolean isBinary();
}
