/*
 * Maps a Drawable[] to a JSON array of URI objects through the registry, keeping positions. Null
 * entries become JSON null, and JSON null reads back as a null slot.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes an array of drawables to a JSON array through a DrawableRegistry, and reads it back.
 */
class DrawableArrayValueType extends ValueCodec<JSONArray> {
    private final DrawableRegistry registry;

    DrawableArrayValueType(DrawableRegistry registry) {
        this.registry = registry;
    }

    @Override
    JSONArray toJson(Object value) throws JSONException {
        JSONArray json = new JSONArray();
        // The value must be a Drawable[]; anything else throws ClassCastException.
        for (Drawable drawable : (Drawable[]) value) {
            json.put(drawable == null ? JSONObject.NULL : registry.toJson(DrawableUtils.wrap(drawable)));
        }
        return json;
    }

    @Override
    Object fromJson(JSONArray json) throws JSONException {
        Drawable[] drawables = new Drawable[json.length()];
        for (int i = 0; i < json.length(); i++) {
            if (!json.isNull(i)) {
                // Passes null options to toDrawable, which looks the drawable up in the registry's
                // cache by its URI.
                drawables[i] = registry.fromJson(json.getJSONObject(i)).toDrawable(null);
            }
        }
        return drawables;
    }
}
