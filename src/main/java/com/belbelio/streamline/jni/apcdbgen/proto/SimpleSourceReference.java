/*
 * Holds one line of a function's source as an immutable value that can key a map.
 * Symbol.asSourceLineReference builds one from its source location and its referenced symbol.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A source line of a function. Equal when function, file and line are equal, so it can key a map.
 */
public final class SimpleSourceReference implements ISourceLineReference
{
    private final @NonNull ReferencedSymbol m_function;
    private final @NonNull SourceFile m_sourceFile;
    private final int m_line;

    public SimpleSourceReference(@NonNull ReferencedSymbol _function, @NonNull SourceFile _sourceFile, int _line)
    {
        m_function = _function;
        m_sourceFile = _sourceFile;
        m_line = _line;
    }

    @Override
    public @NonNull SourceFile getSourceFile()
    {
        return m_sourceFile;
    }

    @Override
    public int getStartLine()
    {
        return m_line;
    }

    @Override
    public @NonNull ReferencedSymbol getAssociatedFunction()
    {
        return m_function;
    }

    @Override
    public boolean equals(Object _obj)
    {
        if (this == _obj)
        {
            return true;
        }
        if (!(_obj instanceof SimpleSourceReference))
        {
            return false;
        }
        final SimpleSourceReference other = (SimpleSourceReference) _obj;
        // The int line is compared first so that most unequal pairs are rejected before the two
        // object comparisons run.
        return m_line == other.m_line && m_function.equals(other.m_function) && m_sourceFile.equals(other.m_sourceFile);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal references hash alike; the
        // line is boxed because Objects.hash takes objects.
        return Objects.hash(m_function, m_sourceFile, Integer.valueOf(m_line));
    }

    @Override
    public String toString()
    {
        return "SimpleSourceReference [function=" + m_function + ", sourceFile=" + m_sourceFile + ", line=" + m_line + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
