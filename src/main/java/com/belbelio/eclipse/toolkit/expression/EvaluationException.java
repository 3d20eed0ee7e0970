package com.belbelio.eclipse.toolkit.expression;

/**
 * An expression could not be parsed or evaluated.
 */
public class EvaluationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public EvaluationException(String message)
    {
        super(message);
    }
}
