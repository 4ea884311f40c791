/*
 * Starts a uid request for the user on the shared executor, tagged with a fresh random guid each
 * time. The answer arrives later through setUid, so getUid returns null until then.
 */
package com.apptimize;

import java.util.UUID;

/**
 * Asks the server for the uid of a user, with a fresh request guid, and keeps the answer.
 */
class UidManager {
    static final String logTag = UidManager.class.getSimpleName();

    final String userId;
    final ConfigFetcher apiClient;
    private volatile String uid;

    UidManager(String userId, ConfigFetcher apiClient) {
        this.userId = userId;
        this.apiClient = apiClient;
    }

    void requestUid() {
        AsyncExecutors.executor.execute(new UidRequestTask(this, apiClient, UUID.randomUUID().toString()));
    }

    String getUid() {
        return uid;
    }

    void setUid(String uid) {
        this.uid = uid;
    }
}
