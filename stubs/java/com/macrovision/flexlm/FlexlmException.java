/*
 * Stand-in for the FlexLM licensing library's exception class. It is not the real library: this
 * stand-in ALWAYS refuses, and License.checkout throws this exception for every feature.
 */
package com.macrovision.flexlm;

public class FlexlmException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FlexlmException(String _message)
    {
        super(_message);
    }
}
