package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Something that points into a source file.
 */
public interface IBasicSourceReference
{
    @NonNull
    SourceFile getSourceFile();
}
