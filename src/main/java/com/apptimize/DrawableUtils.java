/*
 * wrap holds a drawable directly. A Wrapped built from a URI holds none and resolves it through
 * its cache in toDrawable, which returns the held drawable when present.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Static helpers for drawables in JSON.
 */
class DrawableUtils {
    static Wrapped wrap(Drawable drawable) {
        return new Wrapped(drawable, null, null);
    }

    /**
     * A drawable, or the URI under which a DrawableCache keeps it.
     */
    static class Wrapped {
        final Drawable drawable;
        final URI uri;
        final DrawableCache cache;

        Wrapped(Drawable drawable, URI uri, DrawableCache cache) {
            this.drawable = drawable;
            this.uri = uri;
            this.cache = cache;
        }

        Drawable toDrawable(ImageOptions options) {
            if (drawable != null) {
                return drawable;
            }
            // Reached when no drawable is held; neither branch uses options.
            return cache.fromUri(uri);
        }
    }
}
