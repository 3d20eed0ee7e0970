/*
 * Tells Gson to drop any field that carries GsonExclude; no class is skipped as a whole, so
 * exclusion works field by field only.
 */
package com.belbelio.streamline.performanceadvisor.renderer;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves fields marked {@link GsonExclude} out of JSON.
 */
public class GsonExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes _field) {
        return _field.getAnnotation(GsonExclude.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> _class) {
        return false;
    }
}
