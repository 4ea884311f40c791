/*
 * A config processing step that walks the new config's JSON and asks the ImageLoader to load every
 * string that parses as an absolute URI with a host. prepare passes straight on; process gives
 * each run a new batch number and always calls next, even when the walk throws.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.Iterator;

/**
 * Processing step that starts loading the images a new config names (string values that are absolute
 * URIs with a host), so that they are in the image cache when its changes are applied.
 */
class ImagePrefetcher implements Processor {
    private final ImageLoader loader;
    private int batch;

    ImagePrefetcher(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void prepare(BaseConfig config, Callback next) {
        next.run();
    }

    @Override
    public void process(BaseConfig config, Callback next) {
        // Pre-increment gives the first processed config batch 1, the next batch 2, and so on;
        // every image found in one config shares that number.
        int number = ++batch;
        try {
            load(config.toJson(), number);
        } finally {
            next.run();
        }
    }

    private void load(Object value, int number) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                load(json.opt(keys.next()), number);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                load(array.opt(i), number);
            }
        } else if (value instanceof String) {
            try {
                URI uri = new URI((String) value);
                // Relative or host-less strings are skipped, for example "images/a.png" or
                // "file:/x", which is absolute but has no host.
                if (uri.isAbsolute() && uri.getHost() != null) {
                    loader.load(uri, number);
                }
            } catch (Exception e) {
                // A string that is not valid URI syntax is only logged at verbose level and the
                // walk goes on.
                Logger.verbose(ImageStore.tag, String.valueOf(value));
            }
        }
    }
}
