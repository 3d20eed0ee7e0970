package com.belbelio.streamline.performanceadvisor.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The facts about the capture a JSON report was made from: the values of its header section.
 */
public class CaptureInfo {

    private final Map<String, String> values;

    public CaptureInfo(Map<String, String> _values) {
        this.values = _values;
    }

    /** The plain values of a header section. */
    public static CaptureInfo fromJson(JsonObject _header) {
        Map<String, String> values = new LinkedHashMap<>();
        if (_header != null) {
            for (Map.Entry<String, JsonElement> entry : _header.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    values.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return new CaptureInfo(values);
    }

    public Map<String, String> getValues() {
        return values;
    }

    /** Both captures' facts, side by side. */
    public CaptureInfoDiff diff(CaptureInfo _previous) {
        return new CaptureInfoDiff(_previous, this);
    }
}
