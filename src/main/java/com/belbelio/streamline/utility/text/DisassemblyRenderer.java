package com.belbelio.streamline.utility.text;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

import com.belbelio.debug.disasslib.Disassembler;
import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties.RowType;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.utils.collections.LRUCache;

/**
 * Draws one line of disassembly with its parts told apart: the mnemonic in the foreground colour,
 * the operands in dark blue, and any comment (after ';' or '@') or symbolic target ("&lt;...&gt;") in
 * grey. Instructions are disassembled from the row's opcode bytes (little-endian) by the disassembler
 * library; data rows show their bytes as a DCB/DCW/DCD directive and label rows their symbol name.
 */
public final class DisassemblyRenderer
{
    /** The most disassembled rows remembered, so that repainting does not disassemble again. */
    private static final int CACHE_SIZE = 4096;

    private static final @NonNull LRUCache<@NonNull String, @NonNull String> CACHE = new LRUCache<>(CACHE_SIZE);

    private DisassemblyRenderer()
    {
    }

    private static int littleEndian(byte @NonNull [] _bytes, int _offset, int _count)
    {
        int value = 0;
        for (int i = _count - 1; i >= 0; i--)
        {
            value = (value << 8) | (_offset + i < _bytes.length ? _bytes[_offset + i] & 0xff : 0);
        }
        return value;
    }

    /**
     * @return the text of the row, "" when there is none or the disassembler library is missing
     */
    private static @NonNull String getText(@NonNull ISampleInstructionRowDataProperties _row)
    {
        final RowType type = _row.getRowType();
        final byte[] bytes = _row.getOpcodeOrData();
        switch (type)
        {
        case SYMBOL_LABEL:
            return _row.getSymbol().getName() + ':';
        case DATA:
            return formatData(bytes);
        case NONE:
            return ""; //$NON-NLS-1$
        default:
            break;
        }
        final StringBuilder key = new StringBuilder().append(type).append(':').append(_row.getAddress());
        for (byte b : bytes)
        {
            key.append(':').append(b);
        }
        final String cacheKey = key.toString();
        synchronized (CACHE)
        {
            final String cached = CACHE.get(cacheKey);
            if (cached != null)
            {
                return cached;
            }
        }
        final String text = disassemble(type, _row.getAddress(), bytes);
        if (text != null)
        {
            synchronized (CACHE)
            {
                CACHE.put(cacheKey, text);
            }
        }
        return text != null ? text : ""; //$NON-NLS-1$
    }

    private static @NonNull String formatData(byte @NonNull [] _bytes)
    {
        switch (_bytes.length)
        {
        case 4:
            return String.format("DCD 0x%08x", Integer.valueOf(littleEndian(_bytes, 0, 4))); //$NON-NLS-1$
        case 2:
            return String.format("DCW 0x%04x", Integer.valueOf(littleEndian(_bytes, 0, 2))); //$NON-NLS-1$
        default:
            final StringBuilder result = new StringBuilder("DCB "); //$NON-NLS-1$
            for (int i = 0; i < _bytes.length; i++)
            {
                if (i > 0)
                {
                    result.append(", "); //$NON-NLS-1$
                }
                result.append(String.format("0x%02x", Integer.valueOf(_bytes[i] & 0xff))); //$NON-NLS-1$
            }
            return result.toString();
        }
    }

    /**
     * @return the instruction's text, or null when the disassembler library cannot be used
     */
    private static @Nullable String disassemble(@NonNull RowType _type, long _address, byte @NonNull [] _bytes)
    {
        try
        {
            if (!Disassembler.prepare())
            {
                return null;
            }
            final StringBuilder result = new StringBuilder();
            final DisasslibCallbackBase callback = new DisasslibCallbackBase();
            try
            {
                switch (_type)
                {
                case ARM64:
                    Disassembler.disassembleAArch64(_address, littleEndian(_bytes, 0, 4), callback, result);
                    break;
                case THUMB:
                    final boolean is32bit = _bytes.length >= 4;
                    Disassembler.disassembleThumb(_address, (short) littleEndian(_bytes, 0, 2),
                            is32bit ? (short) littleEndian(_bytes, 2, 2) : 0, is32bit, callback, result);
                    break;
                default:
                    Disassembler.disassembleARM(_address, littleEndian(_bytes, 0, 4), callback, result);
                    break;
                }
            }
            finally
            {
                callback.delete();
            }
            return result.toString();
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            return null;
        }
    }

    /**
     * Draws the row's disassembly with its top left corner at x, y.
     *
     * @param _selected the row is selected: everything is drawn in the list selection colour
     * @param _plain draw everything in the GC's foreground colour, without telling the parts apart
     */
    public static void draw(@NonNull GC _gc, @NonNull Font _font, int _x, int _y, boolean _selected, boolean _plain,
            @NonNull ISampleInstructionRowDataProperties _row)
    {
        final String text = TextDrawing.expandTabs(getText(_row), 0, 8);
        if (text.isEmpty())
        {
            return;
        }
        final Font savedFont = _gc.getFont();
        final Color savedForeground = _gc.getForeground();
        _gc.setFont(_font);
        final Display display = Display.getCurrent();
        if (_selected || _plain || display == null)
        {
            if (_selected && display != null)
            {
                _gc.setForeground(display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
            }
            _gc.drawString(text, _x, _y, true);
        }
        else
        {
            final FontInfo info = FontInfo.get(_font);
            // split: mnemonic, operands, comment
            int mnemonicEnd = 0;
            while (mnemonicEnd < text.length() && text.charAt(mnemonicEnd) == ' ')
            {
                mnemonicEnd++;
            }
            while (mnemonicEnd < text.length() && text.charAt(mnemonicEnd) != ' ')
            {
                mnemonicEnd++;
            }
            int commentStart = text.length();
            for (int i = mnemonicEnd; i < text.length(); i++)
            {
                final char c = text.charAt(i);
                if (c == ';' || c == '@' || c == '<')
                {
                    commentStart = i;
                    break;
                }
            }
            int x = _x;
            final String mnemonic = text.substring(0, mnemonicEnd);
            _gc.drawString(mnemonic, x, _y, true);
            x += info.getWidth(mnemonic);
            final String operands = text.substring(mnemonicEnd, commentStart);
            if (!operands.isEmpty())
            {
                _gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_BLUE));
                _gc.drawString(operands, x, _y, true);
                x += info.getWidth(operands);
            }
            final String comment = text.substring(commentStart);
            if (!comment.isEmpty())
            {
                _gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
                _gc.drawString(comment, x, _y, true);
            }
        }
        _gc.setForeground(savedForeground);
        _gc.setFont(savedFont);
    }
}
