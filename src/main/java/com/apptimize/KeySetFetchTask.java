/*
 * Run on a pool thread, it asks fetchKeys for the request's URL and passes a
 * ResponseCallbackAdapter wrapping this task, which holds the request.
 */
package com.apptimize;

/**
 * Downloads one key set through the ConfigFetcher and hands the outcome to the registry.
 */
class KeySetFetchTask extends Callback {
    final KeySetRequest request;
    final ConfigFetcher fetcher;

    KeySetFetchTask(KeySetRequest request, ConfigFetcher fetcher) {
        this.request = request;
        this.fetcher = fetcher;
    }

    @Override
    public void run() {
        fetcher.fetchKeys(request.url, new ResponseCallbackAdapter(this));
    }
}
