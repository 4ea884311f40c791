package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriMap implements DrawableCache {
    final ImageStore buildFlags;
    DrawableUriMap(ImageStore buildFlags) {
        super();
        this.buildFlags = buildFlags;
    }

    @Override
    public URI toUri(Drawable d) throws URISyntaxException{
        synchronized(buildFlags) {
            if (buildFlags.drawableToUri.containsKey(d)) {
                return (URI) buildFlags.drawableToUri.get(d);
            } else {
                int count = buildFlags.drawableToUri.size();
                URI drawableUri = new URI(strings[0],
                        Integer.toString(count),
                        null);
                buildFlags.drawableToUri.put(d, drawableUri);
                return drawableUri;
            }
        }
    }

    @Override
    public void release(Drawable d) {
        synchronized(buildFlags) {
            try {
                buildFlags.uriToDrawable.put(toUri(d), d);
            } catch (URISyntaxException e) {
                Logger.error(ImageStore.tag, strings[1]);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable fromUri(URI uri) {
        synchronized(buildFlags) {
            return (Drawable) buildFlags.uriToDrawable.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return buildFlags.getResources();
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
