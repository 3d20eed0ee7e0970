package com.belbelio.streamline.widget;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A text field for filtering a list. Shortly after the user stops typing, its matcher is asked to
 * apply the new text.
 */
public class FilterField extends TextField
{
    /** The pause in typing, in milliseconds, after which the filter is applied. */
    private static final int DELAY = 250;

    /**
     * Applies the text of a filter field.
     */
    public interface IFilterMatcher
    {
        void findMatches(FilterField _field);
    }

    private final IFilterMatcher mMatcher;
    private final boolean mUsesPattern;
    private final Runnable mApply = this::apply;

    public FilterField(Composite _parent, IFilterMatcher _matcher)
    {
        this(_parent, _matcher, null, null, true);
    }

    /**
     * @param _watermark the hint shown while the field is empty
     * @param _toolTip the field's tool tip
     */
    public FilterField(Composite _parent, IFilterMatcher _matcher, String _watermark, String _toolTip)
    {
        this(_parent, _matcher, _watermark, _toolTip, true);
    }

    /**
     * @param _usesPattern the text is a name pattern (see {@link #getPattern()}); else the
     *            matcher reads the text itself
     */
    public FilterField(Composite _parent, IFilterMatcher _matcher, String _watermark, String _toolTip,
            boolean _usesPattern)
    {
        super(_parent, SWT.SEARCH);
        mMatcher = _matcher;
        mUsesPattern = _usesPattern;
        if (_watermark != null)
        {
            setWatermark(_watermark);
        }
        if (_toolTip != null)
        {
            setCompositeTipText(_toolTip);
        }
        addFieldModifiedListener(_field -> {
            getDisplay().timerExec(-1, mApply);
            getDisplay().timerExec(DELAY, mApply);
        });
    }

    private void apply()
    {
        if (!isDisposed())
        {
            mMatcher.findMatches(this);
        }
    }

    /**
     * @return the text as a case-insensitive pattern that finds it anywhere in a name, where '*'
     *         stands for any run of characters and '?' for any one character; the empty pattern
     *         (it finds every name) when the text is empty. For a field whose text is no pattern,
     *         the text itself is matched literally.
     */
    public Pattern getPattern()
    {
        String text = getText().trim();
        if (text.isEmpty())
        {
            return Pattern.compile(""); //$NON-NLS-1$
        }
        StringBuilder regex = new StringBuilder(".*"); //$NON-NLS-1$
        if (mUsesPattern)
        {
            StringBuilder literal = new StringBuilder();
            for (char c : text.toCharArray())
            {
                if (c == '*' || c == '?')
                {
                    if (literal.length() > 0)
                    {
                        regex.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    regex.append(c == '*' ? ".*" : "."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    literal.append(c);
                }
            }
            if (literal.length() > 0)
            {
                regex.append(Pattern.quote(literal.toString()));
            }
        }
        else
        {
            regex.append(Pattern.quote(text));
        }
        regex.append(".*"); //$NON-NLS-1$
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}
