/*
 * Caches downloaded key sets by URL and fetches the missing ones. On both prepare and process it
 * asks each listener for the URLs its snapshot uses and starts one background KeySetFetchTask for
 * each URL that is neither stored nor already loading, then passes on at once without waiting.
 * onResult stores the set and notifies listeners only when it differs from the stored one.
 * onFailure only clears the loading mark, so the URL is tried again on the next pass.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The downloaded key sets (URL to keys). As a processing step it starts the download of each key set
 * the current snapshot uses and does not hold yet; a new key set re-evaluates the experiments.
 */
public class KeyRegistry implements Processor {
    static final String logTag = KeyRegistry.class.getSimpleName();

    private final ConfigFetcher fetcher;
    private final Map<String, Set<String>> keySets = new ConcurrentHashMap<String, Set<String>>();
    /**
     * URLs with a fetch in progress; add returns false for a URL already present, so two passes
     * never start the same download twice.
     */
    private final Set<String> loading = ConcurrentHashMap.<String>newKeySet();
    private final List<KeyRegistryListener> listeners = new CopyOnWriteArrayList<KeyRegistryListener>();

    public KeyRegistry(ConfigFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public void addListener(KeyRegistryListener listener) {
        listeners.add(listener);
    }

    public Processor getRegistry() {
        return this;
    }

    public KeySetProvider getKeys() {
        return new KeySetProvider(this);
    }

    public Map<String, Set<String>> getKeySets() {
        return keySets;
    }

    public Map<String, Set<String>> getGroups() {
        return keySets;
    }

    @Override
    public void prepare(BaseConfig config, Callback next) {
        fetchMissing();
        next.run();
    }

    @Override
    public void process(BaseConfig config, Callback next) {
        fetchMissing();
        next.run();
    }

    private void fetchMissing() {
        for (KeyRegistryListener listener : listeners) {
            for (String url : listener.getKeyUrls()) {
                if (!keySets.containsKey(url) && loading.add(url)) {
                    AsyncExecutors.threadPool.execute(new KeySetFetchTask(new KeySetRequest(url, this), fetcher));
                }
            }
        }
    }

    void onResult(String url, Set<String> keys) {
        loading.remove(url);
        Set<String> previous = keySets.put(url, keys);
        // An equal set, such as a re-fetch returning the same keys, causes no re-evaluation.
        if (keys.equals(previous)) {
            return;
        }
        for (KeyRegistryListener listener : listeners) {
            listener.onKeysChanged();
        }
    }

    void onFailure(String url) {
        loading.remove(url);
    }
}
