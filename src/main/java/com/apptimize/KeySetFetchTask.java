package com.apptimize;

/**
 * Downloads one key set through the ConfigFetcher and hands the outcome to the registry.
 */
class KeySetFetchTask extends Callback {
    final KeySetRequest task;
    final ConfigFetcher fetcher;

    KeySetFetchTask(KeySetRequest task, ConfigFetcher fetcher) {
        this.task = task;
        this.fetcher = fetcher;
    }

    @Override
    public void run() {
        fetcher.fetchKeys(task.url, new ResponseCallbackAdapter(this));
    }
}
