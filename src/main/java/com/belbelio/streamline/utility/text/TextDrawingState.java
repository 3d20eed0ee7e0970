package com.belbelio.streamline.utility.text;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;

import com.belbelio.streamline.gcwrapper.GC;

/**
 * Sets a GC up for drawing text (anti-aliased) and puts back what it changed on restore().
 */
public final class TextDrawingState
{
    private final @NonNull GC m_gc;
    private final int m_textAntialias;
    private final int m_antialias;

    /**
     * Saves the GC's text settings and enables text drawing on it.
     */
    public TextDrawingState(@NonNull GC _gc)
    {
        m_gc = _gc;
        m_textAntialias = _gc.getTextAntialias();
        m_antialias = _gc.getAntialias();
        enable(_gc);
    }

    /**
     * Turns on anti-aliased text on the GC.
     */
    public static void enable(@NonNull GC _gc)
    {
        _gc.setTextAntialias(SWT.ON);
    }

    /**
     * Puts back the settings saved when this state was made.
     */
    public void restore()
    {
        m_gc.setTextAntialias(m_textAntialias);
        m_gc.setAntialias(m_antialias);
    }
}
