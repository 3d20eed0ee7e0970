package com.belbelio.eclipse.toolkit.expression;

/**
 * Supplies the values of the variables an Evaluator meets.
 */
public interface VariableResolver
{
    /**
     * @return the variable's value as text (a number, or an expression), or null if it is unknown
     */
    String resolveVariable(String variable);
}
