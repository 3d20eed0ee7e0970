package com.belbelio.streamline.performanceadvisor.config;

/**
 * A setting an analyser offers on the command line as "--&lt;name&gt;". A hidden setting is only
 * shown and applied in developer mode.
 *
 * @param <T> the type of the value
 */
public class ConfigItem<T> {

    private final String name;
    private final String description;
    private final Class<T> type;
    private final T defaultValue;
    private final boolean hidden;
    private T value;

    public ConfigItem(String _name, String _description, Class<T> _type, T _defaultValue, boolean _hidden) {
        this.name = _name;
        this.description = _description;
        this.type = _type;
        this.defaultValue = _defaultValue;
        this.hidden = _hidden;
        this.value = _defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Class<T> getType() {
        return type;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }

    public T getValue() {
        return value;
    }

    /** Sets the value from a parsed option value of this item's type. */
    public void setValue(Object _value) {
        this.value = type.cast(_value);
    }
}
