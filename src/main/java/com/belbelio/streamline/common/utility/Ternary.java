package com.belbelio.streamline.common.utility;

/**
 * A truth value that may also be undecided.
 */
public enum Ternary
{
    TRUE,
    FALSE,
    MAYBE;
}
