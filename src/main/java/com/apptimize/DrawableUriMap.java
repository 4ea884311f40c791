/*
 * Gives each Drawable a numbered URI and keeps drawable-to-URI and URI-to-drawable maps in the
 * shared ImageStore, locking on that store for every map access. toUri alone fills only the
 * forward map, so a drawable must go through register before fromUri can find it.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriMap implements DrawableCache {
    final ImageStore images;
    DrawableUriMap(ImageStore images) {
        super();
        this.images = images;
    }

    @Override
    public URI toUri(Drawable drawable) throws URISyntaxException{
        synchronized(images) {
            // A drawable that already has a URI gets the same one back on every call.
            if (images.drawableToUri.containsKey(drawable)) {
                return images.drawableToUri.get(drawable);
            } else {
                // The new URI is numbered by the current map size, so the first drawable gets 0
                // and the second gets 1. The numbers stay distinct only while no entries are
                // removed.
                int count = images.drawableToUri.size();
                URI drawableUri = new URI(strings[0],
                        Integer.toString(count),
                        null);
                images.drawableToUri.put(drawable, drawableUri);
                return drawableUri;
            }
        }
    }

    @Override
    public void register(Drawable drawable) {
        // toUri locks the same monitor again, which is allowed because Java monitors are
        // reentrant.
        synchronized(images) {
            try {
                images.uriToDrawable.put(toUri(drawable), drawable);
            } catch (URISyntaxException e) {
                Logger.error(ImageStore.tag, strings[1]);
                // The URI error is logged and rethrown unchecked, because register declares no
                // checked exception.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable fromUri(URI uri) {
        synchronized(images) {
            // Returns null for a URI that was never registered.
            return images.uriToDrawable.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return images.getResources();
    }
    private static final String[] strings;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        strings = decoded;
    }

    // Each character is XOR-ed with a key that repeats every five characters.
    private static String decode(String value) {
        char[] array = value.toCharArray();
        int i = 0;
        if (array.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 5;
                    break;
            }
            array[i] = (char) (array[i] ^ key);
            i++;
        } while (i < array.length);
        return new String(array).intern();
    }
}
