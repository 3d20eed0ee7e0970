/*
 * Reference to one line of a source file, with an optional column that stays 0 when the
 * two-argument constructor is used. Its extraction methods map the line to a function through the
 * source file. The file and the reference itself are added to the collections directly.
 */
package com.belbelio.streamline.model;

import java.util.BitSet;
import java.util.Collection;

/**
 * Simple source line class
 */
public class SimpleSourceReference implements SourceReference, Extractable {

    /** Source file */
    private SourceFile mFile;
    /** starting line */
    private int mLine;
    /** starting column */
    private int mColumn;

    /**
     * Constructor
     * 
     * @param file source file
     * @param line line
     */
    public SimpleSourceReference(SourceFile file, int line) {
        mFile = file;
        mLine = line;
    }

    /**
     * Constructor
     * 
     * @param file source file
     * @param line line
     * @param column column
     */
    public SimpleSourceReference(SourceFile file, int line, int column) {
        mFile = file;
        mLine = line;
        mColumn = column;
    }
    
    @Override
    public SourceFile getSourceFile() {
        return mFile;
    }

    @Override
    public int getStartLine() {
        return mLine;
    }

    @Override
    public int getStartColumn() {
        return mColumn;
    }

    @Override
    public void extractCallChainLinks(Collection<CallPath> callChainLinks) {
        // A line of 0 or below counts as no line, so nothing is extracted.
        if (mLine > 0) {
            Function f = mFile.getFunction(mLine);
            if (f != null) f.extractCallChainLinks(callChainLinks);
        }
    }

    @Override
    public void extractFunctions(Collection<Function> functions) {
        if (mLine > 0) {
            Function f = mFile.getFunction(mLine);
            if (f != null) functions.add(f);
        }
    }

    @Override
    public void extractSourceFiles(Collection<SourceFile> sourceFiles) {
        // Adds the file whatever the line value.
        sourceFiles.add(mFile);
    }

    @Override
    public void extractSourceReferences(Collection<SourceReference> sourceRefs) {
        sourceRefs.add(this);
    }

    @Override
    public void extractDisassemblyLines(BitSet disassemblyLines) {
        InstructionsFile instructionsFile = mFile.getAnalysis().getInstructionsFile();
        Function f = mFile.getFunction(mLine);
        if (f != null) {
            // Scans from the instruction after the function's first index up to and including its
            // last index.
            for (int index = f.getFirstInstructionIndex() + 1, last = f.getLastInstructionIndex(); index<=last; index++) {
                // The file is compared by identity, and an instruction is marked only when both
                // its source file and its line match this reference.
                if (instructionsFile.getSourceFile(index) == mFile && instructionsFile.getLine(index) == mLine) {
                    disassemblyLines.set(index);
                }
            }
        }
    }
}
