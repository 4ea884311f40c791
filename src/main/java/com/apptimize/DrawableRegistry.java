/*
 * Turns a drawable into an object with a "uri" key by asking the DrawableCache for a URI and
 * registering the drawable there. It turns such an object back into a Wrapped that resolves the
 * URI through the same cache. DEFAULT uses a DrawableUriMap over an ImageStore built with null,
 * and forCache binds any other cache.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes drawables to JSON as the URIs a DrawableCache gives them, and reads them back.
 */
class DrawableRegistry {
    static final DrawableRegistry DEFAULT = new DrawableRegistry(new DrawableUriMap(new ImageStore(null)));

    private final DrawableCache cache;

    private DrawableRegistry(DrawableCache cache) {
        this.cache = cache;
    }

    static DrawableRegistry forCache(DrawableCache cache) {
        return new DrawableRegistry(cache);
    }

    JSONObject toJson(DrawableUtils.Wrapped wrapped) throws JSONException {
        URI uri;
        try {
            uri = cache.toUri(wrapped.drawable);
        } catch (URISyntaxException e) {
            // URI errors surface as JSONException, so callers handle one exception type.
            throw new JSONException(e.getMessage());
        }
        // Registered only after the URI is computed, so a URI failure leaves the cache unchanged.
        cache.register(wrapped.drawable);
        JSONObject json = new JSONObject();
        json.put("uri", uri.toString());
        return json;
    }

    DrawableUtils.Wrapped fromJson(JSONObject json) throws JSONException {
        try {
            return new DrawableUtils.Wrapped(null, new URI(json.getString("uri")), cache);
        } catch (URISyntaxException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
