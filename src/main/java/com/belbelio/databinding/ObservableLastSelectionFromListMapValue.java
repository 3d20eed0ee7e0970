package com.belbelio.databinding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.databinding.observable.Diffs;
import org.eclipse.core.databinding.observable.list.IListChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.AbstractObservableValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The selected item of an observable list, remembered for each value of an observable key. When the
 * key changes, the selection last made under that key comes back if the list still holds it; else the
 * first item of the list is selected (null for an empty list). Setting the value records it under the
 * current key.
 *
 * @param <K> the key type
 * @param <V> the list item type
 */
public class ObservableLastSelectionFromListMapValue<K, V> extends AbstractObservableValue<V>
{
    private final @NonNull IObservableValue<K> m_key;
    private final @NonNull IObservableList<V> m_list;
    private final @NonNull Map<K, V> m_lastSelection = new HashMap<>();
    private final @NonNull IValueChangeListener<K> m_keyListener = event -> update();
    private final @NonNull IListChangeListener<V> m_listListener = event -> update();
    private @Nullable V m_value;

    public ObservableLastSelectionFromListMapValue(@NonNull IObservableValue<K> _key, @NonNull IObservableList<V> _list)
    {
        super(_key.getRealm());
        m_key = _key;
        m_list = _list;
        m_value = choose();
        m_key.addValueChangeListener(m_keyListener);
        m_list.addListChangeListener(m_listListener);
    }

    private @Nullable V choose()
    {
        final List<V> items = m_list;
        final V last = m_lastSelection.get(m_key.getValue());
        if (last != null && items.contains(last))
        {
            return last;
        }
        return items.isEmpty() ? null : items.get(0);
    }

    private void update()
    {
        final V oldValue = m_value;
        final V newValue = choose();
        if (!Objects.equals(oldValue, newValue))
        {
            m_value = newValue;
            fireValueChange(Diffs.createValueDiff(oldValue, newValue));
        }
    }

    @Override
    protected V doGetValue()
    {
        return m_value;
    }

    @Override
    protected void doSetValue(V _value)
    {
        final V oldValue = m_value;
        m_lastSelection.put(m_key.getValue(), _value);
        m_value = _value;
        if (!Objects.equals(oldValue, _value))
        {
            fireValueChange(Diffs.createValueDiff(oldValue, _value));
        }
    }

    @Override
    public Object getValueType()
    {
        return m_list.getElementType();
    }

    @Override
    public synchronized void dispose()
    {
        m_key.removeValueChangeListener(m_keyListener);
        m_list.removeListChangeListener(m_listListener);
        super.dispose();
    }
}
