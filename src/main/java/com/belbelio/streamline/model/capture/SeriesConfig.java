/*
 * Holds one expression series: its expression, an optional link to the wildcard series it was
 * expanded from, and change listeners. setExpression, and setDisplay when the display differs,
 * notify those listeners. setExpandedFromWildCard does not notify them. load and save read and
 * write the expression attribute alongside the base class attributes. clone gives the copy a fresh
 * listener list. An expression series expands into a list holding only itself.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.utility.expression2.ExpressionData;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;

/**
 * A series given by an expression over the capture's sources, saved as
 * &lt;series name=".." expression=".." .../&gt;.
 */
public class SeriesConfig extends AbstractSeriesConfig
{
    /**
     * Told when the expression or display of the series changes.
     */
    public interface IListener
    {
        void expressionOrDisplayModified();
    }

    static final String TAG = "series"; //$NON-NLS-1$
    private static final String ATTR_EXPRESSION = "expression"; //$NON-NLS-1$

    /**
     * Starts as an empty expression until create, setExpression or load replaces it.
     */
    private @NonNull ExpressionData m_expression = new ExpressionData(""); //$NON-NLS-1$
    /**
     * A non-null value is what makes isExpandedSeries true, and matches compares it.
     */
    private @Nullable WildcardSeriesConfig m_expandedFromWildCard;
    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners while fireModified iterates,
     * because iteration walks a snapshot and never throws ConcurrentModificationException.
     */
    private List<IListener> m_listeners = new CopyOnWriteArrayList<>();

    /**
     * A series with all its settings. _expandedSeries is true when a wildcard series is
     * being expanded into it; the caller then ties it to the wildcard with
     * setExpandedFromWildCard.
     */
    public static @NonNull SeriesConfig create(final String _name, final String _description,
            final String _expression, final @NonNull CounterDisplay _display, final String _units,
            final @NonNull RGB _color, final boolean _expandedSeries)
    {
        final SeriesConfig result = new SeriesConfig();
        result.setName(_name);
        result.setDescriptionFormat(_description);
        // The field is assigned directly instead of through setExpression, so nothing is fired.
        // The object is new here, so it has no listeners yet.
        result.m_expression = new ExpressionData(_expression);
        result.setDisplay(_display);
        result.setUnits(_units);
        result.setColor(_color);
        return result;
    }

    public void addListener(final @NonNull IListener _listener)
    {
        m_listeners.add(_listener);
    }

    public void removeListener(final @NonNull IListener _listener)
    {
        m_listeners.remove(_listener);
    }

    public @NonNull ExpressionData getExpression()
    {
        return m_expression;
    }

    public void setExpression(final String _expression)
    {
        // Fires on every call, even when the new text equals the old one.
        m_expression = new ExpressionData(_expression);
        fireModified();
    }

    @Override
    public void setDisplay(final @NonNull CounterDisplay _display)
    {
        // The comparison is captured before super.setDisplay replaces the value; computed
        // afterwards it would always be false. It compares by identity.
        final boolean changed = _display != getDisplay();
        super.setDisplay(_display);
        if (changed)
        {
            fireModified();
        }
    }

    public @Nullable WildcardSeriesConfig getExpandedFromWildCard()
    {
        return m_expandedFromWildCard;
    }

    public void setExpandedFromWildCard(final @Nullable WildcardSeriesConfig _wildcard)
    {
        // Fires no listeners, but it changes isExpandedSeries and the result of matches.
        m_expandedFromWildCard = _wildcard;
    }

    @Override
    public boolean isExpandedSeries()
    {
        return m_expandedFromWildCard != null;
    }

    @Override
    public @NonNull List<@NonNull SeriesConfig> createSeriesFromSources(final @NonNull IAllBinDataProvider _allBinData)
    {
        // Returns this very object in an immutable one-element list, not a copy.
        return Collections.singletonList(this);
    }

    private void fireModified()
    {
        for (final IListener listener : m_listeners)
        {
            listener.expressionOrDisplayModified();
        }
    }

    /**
     * A copy without listeners.
     */
    @Override
    public SeriesConfig clone()
    {
        // The base clone is followed by replacing the listener list, so listeners registered on
        // this object are not fired by changes to the copy. The expression and wildcard fields are
        // not replaced here.
        final SeriesConfig result = (SeriesConfig) super.clone();
        result.m_listeners = new CopyOnWriteArrayList<>();
        return result;
    }

    @Override
    public boolean matches(final @NonNull AbstractSeriesConfig _other, final boolean _ignoreColor)
    {
        // The casts run only when super.matches returned true. The wildcard link is compared with
        // Objects.equals, so two unlinked series match. _ignoreColor affects only the base
        // comparison.
        return super.matches(_other, _ignoreColor)
                && m_expression.equals(((SeriesConfig) _other).m_expression)
                && Objects.equals(m_expandedFromWildCard, ((SeriesConfig) _other).m_expandedFromWildCard);
    }

    @Override
    public int hashCode()
    {
        // Mixes in the expression with multiplier 31: a base hash of 2 and an expression hash of 5
        // give 31·2 + 5 = 67.
        return 31 * super.hashCode() + m_expression.hashCode();
    }

    @Override
    public boolean equals(final Object _other)
    {
        return super.equals(_other);
    }

    void load(final @NonNull XMLParser _parser) throws IOException
    {
        loadAttributes(_parser);
        // Attributes come first, and a missing expression attribute gives an empty expression.
        // skip then moves the parser past this element.
        m_expression = new ExpressionData(_parser.getAttribute(ATTR_EXPRESSION, "")); //$NON-NLS-1$
        _parser.skip();
    }

    @Override
    public void save(final @NonNull XMLGenerator _gen) throws IOException
    {
        // An empty tag, so every attribute must be added right after it. The expression is saved
        // by its text and written last.
        _gen.startEmptyTag(TAG);
        saveAttributes(_gen);
        _gen.addAttribute(ATTR_EXPRESSION, m_expression.getText());
    }

    @Override
    public String toString()
    {
        // Relies on ExpressionData's toString, giving, for example, "Name: " followed by the
        // expression.
        return getName() + ": " + m_expression; //$NON-NLS-1$
    }
}
