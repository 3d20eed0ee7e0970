package com.belbelio.databinding;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueDiff;
import org.eclipse.core.databinding.property.INativePropertyListener;
import org.eclipse.core.databinding.property.ISimplePropertyListener;
import org.eclipse.core.databinding.property.NativePropertyListener;
import org.eclipse.core.databinding.property.value.SimpleValueProperty;
import org.eclipse.jdt.annotation.NonNull;

/**
 * A value property of a source object whose value lives in an observable value that the subclass
 * supplies for each source.
 *
 * @param <S> the source type
 * @param <T> the value type
 */
public abstract class PropertyOnObservable<S, T> extends SimpleValueProperty<S, T>
{
    private final Object m_valueType;

    /**
     * @param _valueType the value type, as IValueProperty.getValueType reports it
     */
    public PropertyOnObservable(Object _valueType)
    {
        m_valueType = _valueType;
    }

    /**
     * @return the observable that holds the property's value for the source
     */
    protected abstract @NonNull IObservableValue<T> getObservable(@NonNull S _source);

    /**
     * Writes the value into the source's observable.
     */
    protected void setProperty(@NonNull S _source, T _value)
    {
        getObservable(_source).setValue(_value);
    }

    @Override
    public Object getValueType()
    {
        return m_valueType;
    }

    @Override
    protected T doGetValue(S _source)
    {
        return getObservable(_source).getValue();
    }

    @Override
    protected void doSetValue(S _source, T _value)
    {
        setProperty(_source, _value);
    }

    @Override
    public INativePropertyListener<S> adaptListener(ISimplePropertyListener<S, ValueDiff<? extends T>> _listener)
    {
        return new NativePropertyListener<S, ValueDiff<? extends T>>(this, _listener)
        {
            private final java.util.Map<S, IValueChangeListener<T>> m_listeners = new java.util.IdentityHashMap<>();

            @Override
            protected void doAddTo(S _source)
            {
                final IValueChangeListener<T> listener = event -> fireChange(_source, event.diff);
                m_listeners.put(_source, listener);
                getObservable(_source).addValueChangeListener(listener);
            }

            @Override
            protected void doRemoveFrom(S _source)
            {
                final IValueChangeListener<T> listener = m_listeners.remove(_source);
                if (listener != null)
                {
                    getObservable(_source).removeValueChangeListener(listener);
                }
            }
        };
    }
}
