package com.belbelio.streamline.utility.expression2;

/**
 * A chart expression that can not be parsed.
 */
public class ExpressionException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_expression;
    private final int m_position;

    public ExpressionException(final String _expression, final int _position, final String _message)
    {
        super(_message);
        m_expression = _expression;
        m_position = _position;
    }

    public String getExpression()
    {
        return m_expression;
    }

    /**
     * The character offset the error was found at.
     */
    public int getPosition()
    {
        return m_position;
    }
}
