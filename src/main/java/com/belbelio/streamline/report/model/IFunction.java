package com.belbelio.streamline.report.model;

import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A function (symbol) of an image, with its place in the instruction table and in its source.
 */
public interface IFunction extends ISourceLineReference, Comparable<IFunction>
{
    @NonNull
    String getName();

    String getMangledName();

    String getUnmangledName();

    long getAddress();

    /**
     * The image uid the function belongs to.
     */
    long getSection();

    int getSize();

    int getStackSize();

    boolean hasUnknownStack();

    boolean isUnknown();

    boolean isScript();

    int getFirstSourceLine();

    int getLastSourceLine();

    int getFirstInstructionIndex();

    int getLastInstructionIndex();

    int getInstructionTableIndex();

    @NonNull
    ISourceFile getImageFile();

    @Override
    @NonNull
    ISourceFile getSourceFile();

    /**
     * Hands each entry of the function's range of the instruction table to the consumer.
     */
    void forEachInstruction(@NonNull Consumer<IInstructionsFile.@NonNull IInstructionsFileEntry> consumer);
}
