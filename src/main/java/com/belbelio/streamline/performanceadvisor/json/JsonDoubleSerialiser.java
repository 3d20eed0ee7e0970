package com.belbelio.streamline.performanceadvisor.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes doubles for JSON: NaN and infinities, which JSON cannot hold, as null; whole numbers
 * without a fraction.
 */
public class JsonDoubleSerialiser implements JsonSerializer<Double> {

    @Override
    public JsonElement serialize(Double _value, Type _type, JsonSerializationContext _context) {
        if (_value == null || _value.isNaN() || _value.isInfinite()) {
            return JsonNull.INSTANCE;
        }
        if (_value == Math.rint(_value) && Math.abs(_value) < 1e15) {
            return new JsonPrimitive(_value.longValue());
        }
        return new JsonPrimitive(_value);
    }
}
