/*
 * Pairs a section name with its JSON content; diff checks that the names match and subtracts the
 * contents through JsonTreeDiff with the name as the root of the error path, while equals and
 * hashCode use both fields.
 */
package com.belbelio.streamline.performanceadvisor.json;

import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * One top-level section of a JSON report: its name and content.
 */
public class JsonSection implements Diffable<JsonSection, JsonSection> {

    private final String name;
    private final JsonObject content;

    public JsonSection(String _name, JsonObject _content) {
        this.name = _name;
        this.content = _content;
    }

    public String getName() {
        return name;
    }

    public JsonObject getContent() {
        return content;
    }

    @Override
    public JsonSection diff(JsonSection _other) {
        // Names must match exactly; a mismatch throws before any content is compared.
        if (!name.equals(_other.name)) {
            throw new IllegalArgumentException("Sections differ: " + name + ", " + _other.name); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The result keeps this section's name; getAsJsonObject holds because two non-null objects
        // diff to an object.
        return new JsonSection(name, JsonTreeDiff.diff(content, _other.content, name).getAsJsonObject());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, content);
    }

    @Override
    public boolean equals(Object _obj) {
        if (this == _obj) {
            return true;
        }
        if (!(_obj instanceof JsonSection other)) {
            return false;
        }
        return Objects.equals(name, other.name) && Objects.equals(content, other.content);
    }

    @Override
    public String toString() {
        return "JsonSection [name=" + name + ", content=" + content + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
