package com.belbelio.eclipse.toolkit.widget;

import org.eclipse.swt.graphics.Image;

/**
 * A part whose title image may be set from outside, for example by a {@link BusyTabHelper}.
 */
public interface SettableTitleImage
{
    void setTitleImage(Image _image);
}
