package com.belbelio.streamline.widget;

/**
 * A control that scrolls itself for the mouse wheel; {@link MouseWheelTracker} hands it the
 * wheel events over it.
 */
public interface IMouseWheelHandler
{
    /**
     * @param _vertical true for the vertical wheel
     * @param _moves the wheel count: positive away from the user (up or left)
     */
    void handleMouseWheel(boolean _vertical, int _moves);
}
