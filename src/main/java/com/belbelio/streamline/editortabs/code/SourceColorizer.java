/*
 * Colours source lines for display. colorize first checks the file extension against the keyword
 * data; a file that does not match gets one run in the default colour. For a matching file it
 * scans the line left to right, classifying comments, literals, identifiers, numbers and
 * preprocessor lines. It appends each piece through add, which joins neighbouring pieces of the
 * same colour. The open block comment state survives from one call to the next, so the lines of a
 * file must be passed in order.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.widget.Colors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;

/**
 * Splits the lines of one source file into coloured runs: keywords, type names, comments, string
 * and character literals, numbers and preprocessor lines. Lines are given in order, since a block
 * comment may go on over several lines. Files that are not C-family sources get one run in the
 * default colour.
 */
public class SourceColorizer
{
    private final Color mDefaultColor;
    private final CFamilyKeywordColorData mData;
    private final Color mKeywordColor;
    private final Color mTypeColor;
    private final Color mCommentColor;
    private final Color mLiteralColor;
    private final Color mPreprocessorColor;
    private boolean mInBlockComment;

    public SourceColorizer(final Color _defaultColor, final CFamilyKeywordColorData _data)
    {
        mDefaultColor = _defaultColor;
        mData = _data;
        mKeywordColor = Colors.create(_data.mKeywordColor);
        mTypeColor = Colors.create(_data.mTypeColor);
        mCommentColor = Colors.create(_data.mCommentColor);
        mLiteralColor = Colors.create(_data.mLiteralColor);
        mPreprocessorColor = Colors.create(_data.mPreprocessorColor);
    }

    private boolean appliesTo(final SourceFile _sourceFile)
    {
        if (_sourceFile == null)
        {
            return false;
        }
        final String name = _sourceFile.getFileName();
        final int dot = name.lastIndexOf('.');
        // The text after the last dot must be a listed extension: "main.c" tests "c", while a name
        // with no dot never matches.
        return (dot >= 0) && mData.mExtensions.contains(name.substring(dot + 1));
    }

    /** The runs of the next line of the file; together they cover the whole line. */
    public ColorRun[] colorize(final String _text, final SourceFile _sourceFile)
    {
        final List<ColorRun> runs = new ArrayList<>();
        final int length = _text.length();
        if (!appliesTo(_sourceFile))
        {
            add(runs, mDefaultColor, length);
            return runs.toArray(new ColorRun[runs.size()]);
        }

        int pos = 0;
        // Leading whitespace is allowed, as in "  #include", but a line continuing a block comment
        // is never treated as a preprocessor line.
        if (!mInBlockComment && _text.trim().startsWith("#")) //$NON-NLS-1$
        {
            // A preprocessor line; a comment on it is still shown as a comment.
            final int comment = findCommentStart(_text, 0);
            // In "#define N 4 // size" the preprocessor run ends where "//" starts, and the loop
            // below colours the rest as a comment.
            add(runs, mPreprocessorColor, (comment >= 0) ? comment : length);
            pos = (comment >= 0) ? comment : length;
        }

        while (pos < length)
        {
            if (mInBlockComment)
            {
                final int end = _text.indexOf("*/", pos); //$NON-NLS-1$
                if (end < 0)
                {
                    add(runs, mCommentColor, length);
                    pos = length;
                }
                else
                {
                    mInBlockComment = false;
                    pos = end + 2;
                    add(runs, mCommentColor, pos);
                }
                continue;
            }
            final char c = _text.charAt(pos);
            if ((c == '/') && (pos + 1 < length) && (_text.charAt(pos + 1) == '/'))
            {
                add(runs, mCommentColor, length);
                pos = length;
            }
            else if ((c == '/') && (pos + 1 < length) && (_text.charAt(pos + 1) == '*'))
            {
                mInBlockComment = true;
                pos += 2;
                add(runs, mCommentColor, pos);
            }
            else if ((c == '"') || (c == '\''))
            {
                int end = pos + 1;
                while ((end < length) && (_text.charAt(end) != c))
                {
                    // A backslash skips the next character, so an escaped quote in "a\"b" does not
                    // end the literal. Because a trailing backslash can push end one past the
                    // line, the next line clamps it. An unclosed literal runs to the end of the
                    // line.
                    end += (_text.charAt(end) == '\\') ? 2 : 1;
                }
                pos = Math.min(length, end + 1);
                add(runs, mLiteralColor, pos);
            }
            else if (Character.isJavaIdentifierStart(c))
            {
                int end = pos + 1;
                while ((end < length) && Character.isJavaIdentifierPart(_text.charAt(end)))
                {
                    end++;
                }
                final String word = _text.substring(pos, end);
                // Keywords are checked before types, so a word in both sets gets the keyword
                // colour.
                final Color color = mData.mKeywords.contains(word) ? mKeywordColor : (mData.mTypes.contains(word) ? mTypeColor : mDefaultColor);
                pos = end;
                add(runs, color, pos);
            }
            else if (Character.isDigit(c))
            {
                int end = pos + 1;
                // Letters and dots are taken along with digits, so 0x1F, 1.5f and 10UL each form
                // one literal.
                while ((end < length) && (Character.isLetterOrDigit(_text.charAt(end)) || (_text.charAt(end) == '.')))
                {
                    end++;
                }
                pos = end;
                add(runs, mLiteralColor, pos);
            }
            else
            {
                // Any other character becomes a one-character default run, which add merges with
                // neighbouring default runs.
                pos++;
                add(runs, mDefaultColor, pos);
            }
        }
        // Only an empty line gets here with no runs; it receives one default run ending at 0.
        if (runs.isEmpty())
        {
            add(runs, mDefaultColor, length);
        }
        return runs.toArray(new ColorRun[runs.size()]);
    }

    /** The start of a comment outside literals, or -1. */
    private static int findCommentStart(final String _text, final int _from)
    {
        char quote = 0;
        // The last character is never examined on its own, since a comment opener needs two
        // characters.
        for (int i = _from; i + 1 < _text.length(); i++)
        {
            final char c = _text.charAt(i);
            if (quote != 0)
            {
                if (c == '\\')
                {
                    // Skips the escaped character so that "\"" does not close the literal early.
                    i++;
                }
                else if (c == quote)
                {
                    quote = 0;
                }
            }
            else if ((c == '"') || (c == '\''))
            {
                quote = c;
            }
            else if ((c == '/') && ((_text.charAt(i + 1) == '/') || (_text.charAt(i + 1) == '*')))
            {
                return i;
            }
        }
        return -1;
    }

    /** Ends the last run at _upTo, joining it to the previous one when the colour is the same. */
    private static void add(final List<ColorRun> _runs, final Color _color, final int _upTo)
    {
        // Colours are compared by identity, which works because each colour is one instance held
        // in the fields. For example, the runs for "a = b" join into one default run up to 5.
        if (!_runs.isEmpty() && (_runs.get(_runs.size() - 1).mColor == _color))
        {
            _runs.set(_runs.size() - 1, new ColorRun(_color, _upTo));
        }
        else
        {
            _runs.add(new ColorRun(_color, _upTo));
        }
    }
}
