/*
 * Sink for loaded images by URI, each tagged with the batch number it was loaded for.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Receives the images that ImageLoader has loaded.
 */
interface ImageCache {
    void put(URI uri, Bitmap bitmap, int batch);
}
