/*
 * Callback interface whose single method receives each new ResultSet.
 */
package com.apptimize;

/**
 * Receives each new result set of the SyncStateManager.
 */
public interface ResultsListener {
    void onResults(ResultSet results);
}
