/*
 * Walks two trees in step, recursing through objects and arrays and extending a path string such
 * as "cpu/cores[2]" at each level, which is what the error messages report. Numbers become current
 * minus previous as doubles, strings and booleans come from the current tree, and a null on either
 * side yields null.
 */
package com.belbelio.streamline.performanceadvisor.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * The difference of two JSON trees of the same shape: numbers are subtracted, objects compared
 * key by key and arrays element by element; other values are taken from the current tree.
 */
final class JsonTreeDiff {

    private JsonTreeDiff() {
    }

    /**
     * current minus previous.
     * @throws IllegalArgumentException when the trees differ in shape
     */
    static JsonElement diff(JsonElement _current, JsonElement _previous, String _path) {
        // A null on either side ends the walk at that point, so a value present in only one report
        // diffs to JSON null instead of failing.
        if (_current == null || _current.isJsonNull() || _previous == null || _previous.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (_current.isJsonObject() && _previous.isJsonObject()) {
            JsonObject current = _current.getAsJsonObject();
            JsonObject previous = _previous.getAsJsonObject();
            // Key sets must match exactly; their order does not matter, and the result follows the
            // current object's key order.
            if (!current.keySet().equals(previous.keySet())) {
                throw new IllegalArgumentException("Keys differ at " + _path); //$NON-NLS-1$
            }
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : current.entrySet()) {
                result.add(entry.getKey(), diff(entry.getValue(), previous.get(entry.getKey()), _path + "/" + entry.getKey())); //$NON-NLS-1$
            }
            return result;
        }
        if (_current.isJsonArray() && _previous.isJsonArray()) {
            JsonArray current = _current.getAsJsonArray();
            JsonArray previous = _previous.getAsJsonArray();
            // Elements pair up by index, so both arrays must be the same length.
            if (current.size() != previous.size()) {
                throw new IllegalArgumentException("Array lengths differ at " + _path); //$NON-NLS-1$
            }
            JsonArray result = new JsonArray();
            for (int i = 0; i < current.size(); i++) {
                result.add(diff(current.get(i), previous.get(i), _path + "[" + i + "]")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return result;
        }
        if (_current.isJsonPrimitive() && _previous.isJsonPrimitive()) {
            JsonPrimitive current = _current.getAsJsonPrimitive();
            JsonPrimitive previous = _previous.getAsJsonPrimitive();
            if (current.isNumber() && previous.isNumber()) {
                // Subtraction is done in double: current 12 and previous 10.5 give 1.5, and whole
                // numbers come back as doubles, so 3 minus 1 gives 2.0.
                return new JsonPrimitive(current.getAsDouble() - previous.getAsDouble());
            }
            // Any other pair of primitives, including a number against a string, keeps the current
            // value without raising.
            return current;
        }
        throw new IllegalArgumentException("Values differ in kind at " + _path); //$NON-NLS-1$
    }
}
