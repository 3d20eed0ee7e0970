package com.belbelio.streamline.widget;

/**
 * A control that remembers the modifier keys held when the mouse was last pressed on it.
 */
public interface IProvidesStateMaskAtMouseDown
{
    int getStateMaskAtMouseDown();
}
