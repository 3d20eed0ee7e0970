package com.belbelio.streamline.model.session;

/**
 * Whether kernel events are left out of a capture; AUTO lets the target decide.
 */
public enum ExcludeKernel
{
    AUTO,
    YES,
    NO
}
