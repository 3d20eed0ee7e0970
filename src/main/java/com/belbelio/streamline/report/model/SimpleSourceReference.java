/*
 * Ties one line of one source file to the function that holds it, and answers the reference
 * queries from that pair. Functions, files and the reference itself are added to the caller's
 * collection; call paths and thread ids are delegated to the function. The column is always 0.
 * Disassembly lines are found by walking the function's instructions and setting the index of each
 * one located at this file and line.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.IInstructionsFile.IInstructionsFileInstructionEntry;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.BitSet;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A line of a source file within a function, as an instruction refers to it.
 */
public class SimpleSourceReference implements ISourceLineReference
{
    /**
     * Supplies the instructions searched for disassembly lines, and the call paths and thread ids
     * handed out.
     */
    private final @NonNull IFunction m_function;
    /**
     * Compared with == against each instruction's original and inline source file, so it must be
     * the very object the instructions hold.
     */
    private final @NonNull ISourceFile m_file;
    /**
     * The constructor accepts any value; 0 or below makes extractDisassemblyLines set nothing.
     */
    private final int m_line;

    public SimpleSourceReference(@NonNull IFunction _function, @NonNull ISourceFile _file, int _line)
    {
        m_function = _function;
        m_file = _file;
        m_line = _line;
    }

    @Override
    public @NonNull ISourceFile getSourceFile()
    {
        return m_file;
    }

    @Override
    public int getStartLine()
    {
        return m_line;
    }

    @Override
    public int getStartColumn()
    {
        // Only a line is kept, so no column is known.
        return 0;
    }

    @Override
    public @NonNull IFunction getAssociatedFunction()
    {
        return m_function;
    }

    @Override
    public void extractCallChainLinks(Collection<ICallPath> _collection)
    {
        // These are the call paths of the whole function, not only those through this line.
        m_function.extractCallChainLinks(_collection);
    }

    /**
     * Sets the instructions of the function that were written on this line of this file.
     */
    @Override
    public void extractDisassemblyLines(BitSet _lines)
    {
        // With m_line 0, no instruction is marked, even one whose own line is also 0.
        if (m_line <= 0)
        {
            return;
        }
        m_function.forEachInstruction(entry -> {
            // Entries of any other kind are skipped.
            if (entry instanceof IInstructionsFileInstructionEntry)
            {
                final IInstructionsFileInstructionEntry instruction = (IInstructionsFileInstructionEntry) entry;
                if ((instruction.getOriginalSourceFile() == m_file && instruction.getOriginalLine() == m_line)
                        || (instruction.getInlineSourceFile() == m_file && instruction.getInlineLine() == m_line))
                {
                    // The bit is the instruction's index, and bits already set are left as they
                    // are, so several references can mark one set.
                    _lines.set(instruction.getIndex());
                }
            }
        });
    }

    @Override
    public void extractFunctions(Collection<IFunction> _collection)
    {
        _collection.add(m_function);
    }

    @Override
    public void extractSourceFiles(Collection<ISourceFile> _collection)
    {
        _collection.add(m_file);
    }

    @Override
    public void extractSourceLineReferences(Collection<ISourceLineReference> _collection)
    {
        _collection.add(this);
    }

    @Override
    public void extractBasicSourceReferences(Collection<IBasicSourceReference> _collection)
    {
        _collection.add(this);
    }

    @Override
    public void extractUniqueThreadIds(Collection<IUniqueThreadID> _collection)
    {
        // These are the threads of the whole function, not only of this line.
        m_function.extractUniqueThreadIds(_collection);
    }
}
