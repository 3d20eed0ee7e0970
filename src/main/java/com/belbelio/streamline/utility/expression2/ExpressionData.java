package com.belbelio.streamline.utility.expression2;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The text of a chart expression and, once asked for, its syntax tree.
 */
public final class ExpressionData
{
    private final @NonNull String m_text;
    private ExpressionNodeFactory.IBaseExpressionNode m_syntaxTree;
    private ExpressionException m_error;
    private boolean m_parsed;

    public ExpressionData(final String _text)
    {
        m_text = _text == null ? "" : _text; //$NON-NLS-1$
    }

    public @NonNull String getText()
    {
        return m_text;
    }

    /**
     * The parsed tree, or null for an empty expression.
     *
     * @throws ExpressionException when the text does not parse
     */
    public synchronized ExpressionNodeFactory.IBaseExpressionNode getSyntaxTree() throws ExpressionException
    {
        if (!m_parsed)
        {
            try
            {
                m_syntaxTree = ExpressionNodeFactory.parse(m_text);
            }
            catch (final ExpressionException e)
            {
                m_error = e;
            }
            m_parsed = true;
        }
        if (m_error != null)
        {
            throw m_error;
        }
        return m_syntaxTree;
    }

    @Override
    public boolean equals(final Object _other)
    {
        return _other instanceof ExpressionData && m_text.equals(((ExpressionData) _other).m_text);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_text);
    }

    @Override
    public String toString()
    {
        return m_text;
    }
}
