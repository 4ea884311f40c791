/*
 * Maps Drawables to and from URIs, registers them and supplies the Resources used with them.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

public interface DrawableCache {
    URI toUri(Drawable drawable) throws URISyntaxException;

    void register(Drawable drawable);

    Drawable fromUri(URI uri);

    Resources getResources();
}
