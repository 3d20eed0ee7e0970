/*
 * Draws one cell of a code view's counter column, right aligned in the given rectangle: the
 * source-line overload adds up the ranking values of every per-symbol accessor of the line, and
 * the instruction overload takes the single accessor's ranking value. Both pass the number to
 * draw, which leaves the cell empty for a zero value and otherwise formats it and paints it in
 * black with the given font.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterDataSingleAccessor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataAccessorBase.PerSymbolAccessor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataAccessorForColumn;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

/**
 * Draws the counter column of the code tab's source and disassembly views: the value of the
 * chosen counter for a line, right aligned. A source line shows the sum over the functions it
 * belongs to; a line without samples stays empty.
 */
public final class CodeTabInstructionCounterColumn
{
    private CodeTabInstructionCounterColumn()
    {
    }

    /** One source line. */
    public static void render(final @NonNull ISampleSourceLineDataAccessorForColumn _view, final @NonNull GC _gc, final Font _font,
            final int _margin, final int _x, final int _y, final int _width, final int _height)
    {
        double total = 0.0;
        final PerSymbolAccessor<ISampleCounterDataSingleAccessor>[] accessors = _view.getPerSymbolDataAccessors();
        // A null accessor array leaves the total at 0.0, so draw paints nothing for the line.
        if (accessors != null)
        {
            for (final PerSymbolAccessor<ISampleCounterDataSingleAccessor> accessor : accessors)
            {
                // Each symbol the line belongs to adds its own value, so a line shared by two
                // functions with 3 and 5 shows 8.
                total += accessor.accessor.getRankingValue();
            }
        }
        draw(total, _gc, _font, _margin, _x, _y, _width, _height);
    }

    /** One instruction. */
    public static void render(final @NonNull ISampleCounterDataSingleAccessor _accessor, final @NonNull GC _gc, final Font _font,
            final int _margin, final int _x, final int _y, final int _width, final int _height)
    {
        draw(_accessor.getRankingValue(), _gc, _font, _margin, _x, _y, _width, _height);
    }

    private static void draw(final double _value, final GC _gc, final Font _font, final int _margin, final int _x, final int _y,
            final int _width, final int _height)
    {
        // Zero means no samples, and the cell stays blank rather than showing "0".
        if (_value == 0.0)
        {
            return;
        }
        // A whole value such as 12.0 is printed as the long 12 without decimals. A fractional
        // value such as 3.456 goes through the two-decimal formatter.
        final String text = (_value == Math.rint(_value)) ? NumberUtils.format((long) _value) : NumberUtils.format(_value, 2, true);
        _gc.setFont(_font);
        _gc.setForeground(Colors.getBlack());
        // The margin is taken off the right edge and the width clamped at zero: width 40 with
        // margin 6 leaves 34, and margin 50 leaves 0.
        TextDrawing.drawString(_gc, text, _x, _y, Math.max(0, _width - _margin), _height, SWT.RIGHT, SWT.CENTER);
    }
}
