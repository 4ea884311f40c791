package com.apptimize;

/**
 * Receives each new result set of the SyncStateManager.
 */
public interface Listener2 {
    void onResults(ResultSet results);
}
