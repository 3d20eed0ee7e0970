/*
 * Stand-in for the FlexLM licensing library's list exception. It is not the real library: this
 * stand-in ALWAYS refuses; the list holds the refusal of each licence source tried.
 */
package com.macrovision.flexlm;

import java.util.ArrayList;
import java.util.List;

public class FlexlmListException extends FlexlmException
{
    private static final long serialVersionUID = 1L;

    private final List<FlexlmException> m_exceptions = new ArrayList<>();

    public FlexlmListException(String _message, List<FlexlmException> _exceptions)
    {
        super(_message);
        m_exceptions.addAll(_exceptions);
    }

    public List<FlexlmException> getExceptionList()
    {
        return m_exceptions;
    }
}
