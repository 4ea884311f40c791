/*
 * Carries the owner, client and guid of one uid request; run performs the request synchronously by
 * running a RequestGuidRunnable built from this task.
 */
package com.apptimize;

/**
 * One uid request of a UidManager.
 */
class UidRequestTask extends Callback {
    final UidManager owner;
    final ConfigFetcher apiClient;
    final String guid;

    UidRequestTask(UidManager owner, ConfigFetcher apiClient, String guid) {
        this.owner = owner;
        this.apiClient = apiClient;
        this.guid = guid;
    }

    @Override
    public void run() {
        new RequestGuidRunnable(this).run();
    }
}
