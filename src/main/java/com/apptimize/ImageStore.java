/*
 * The image cache that ImageLoader fills: each loaded Bitmap is wrapped as a BitmapDrawable with
 * the given Resources and recorded in two maps, so a URI finds its drawable and a drawable finds
 * its URI. The batches map holds the callbacks waiting on each batch number, and after every image
 * put posts a BatchFlushTask for that batch to the main looper.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The image cache: the loaded images as drawables by URI and back, and the tasks waiting for each
 * batch of images. Also holds opaque static flags.
 */
class ImageStore implements ImageCache {
    static int loopGuard;
    static int guard;
    static String tag = ImageStore.class.getSimpleName();

    final Map<Drawable, URI> drawableToUri = new HashMap<Drawable, URI>();
    final Map<URI, Drawable> uriToDrawable = new HashMap<URI, Drawable>();
    final Map<Integer, List<Callback>> batches = new HashMap<Integer, List<Callback>>();
    private final Resources resources;

    ImageStore(Resources resources) {
        this.resources = resources;
    }

    Resources getResources() {
        return resources;
    }

    /**
     * Keeps the image as a drawable under its URI, then runs the batch's waiting tasks on the main thread.
     */
    @Override
    public void put(URI uri, Bitmap bitmap, int batch) {
        // Both maps are updated together under the instance lock; the flush is posted after the
        // lock is released.
        synchronized (this) {
            Drawable drawable = new BitmapDrawable(resources, bitmap);
            uriToDrawable.put(uri, drawable);
            drawableToUri.put(drawable, uri);
        }
        new Handler(Looper.getMainLooper()).post(new BatchFlushTask(this, batch));
    }
}
