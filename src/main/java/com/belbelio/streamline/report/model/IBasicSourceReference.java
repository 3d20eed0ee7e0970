package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.BitSet;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Something that refers to a place in the source or the image, and that can hand over the call
 * paths, functions, source files, instructions and threads it stands for.
 */
public interface IBasicSourceReference
{
    @Nullable
    ISourceFile getSourceFile();

    void extractCallChainLinks(Collection<ICallPath> collection);

    void extractDisassemblyLines(BitSet lines);

    void extractFunctions(Collection<IFunction> collection);

    void extractSourceFiles(Collection<ISourceFile> collection);

    void extractSourceLineReferences(Collection<ISourceLineReference> collection);

    void extractBasicSourceReferences(Collection<IBasicSourceReference> collection);

    void extractUniqueThreadIds(Collection<IUniqueThreadID> collection);
}
