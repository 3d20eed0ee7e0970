package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A line of a source file, and the function it belongs to.
 */
public interface ISourceLineReference extends IBasicSourceReference
{
    int getStartLine();

    @NonNull
    ReferencedSymbol getAssociatedFunction();
}
