package com.belbelio.streamline.utility;

/**
 * Gives the text to show for a value in the user interface.
 */
@FunctionalInterface
public interface IUIStringProvider
{
    String getUIString(Object _value);
}
