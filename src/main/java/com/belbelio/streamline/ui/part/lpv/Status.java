package com.belbelio.streamline.ui.part.lpv;

/**
 * Whether an Android package can be profiled ("run-as" works for debuggable packages).
 */
public enum Status
{
    DEBUGGABLE,
    NON_DEBUGGABLE;
}
