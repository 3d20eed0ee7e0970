/*
 * Wraps one region object whose "name" key identifies it; diff requires equal names and subtracts
 * the contents through JsonTreeDiff, and equality rests on the content alone because the name
 * lives inside it.
 */
package com.belbelio.streamline.performanceadvisor.json;

import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * One entry of a JSON report's "regions": a user region's name and its sections.
 */
public class JsonRegionSection implements Diffable<JsonRegionSection, JsonRegionSection> {

    private static final String NAME = "name"; //$NON-NLS-1$

    private final JsonObject content;

    public JsonRegionSection(JsonObject _content) {
        this.content = _content;
    }

    public String getName() {
        // A missing "name" gives "", so two nameless regions count as the same region when diffed.
        return content.has(NAME) ? content.get(NAME).getAsString() : ""; //$NON-NLS-1$
    }

    public JsonObject getContent() {
        return content;
    }

    @Override
    public JsonRegionSection diff(JsonRegionSection _other) {
        if (!getName().equals(_other.getName())) {
            throw new IllegalArgumentException("Regions differ: " + getName() + ", " + _other.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The name is a string, so JsonTreeDiff keeps this side's value and the result carries the
        // same name; the name also starts every error path.
        return new JsonRegionSection(JsonTreeDiff.diff(content, _other.content, getName()).getAsJsonObject());
    }

    @Override
    public int hashCode() {
        return Objects.hash(content);
    }

    @Override
    public boolean equals(Object _obj) {
        if (this == _obj) {
            return true;
        }
        if (!(_obj instanceof JsonRegionSection other)) {
            return false;
        }
        return Objects.equals(content, other.content);
    }

    @Override
    public String toString() {
        return "JsonRegionSection [" + content + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
