/*
 * Persists the recorder's last sequence number under the key version. On load it restores the
 * number into the recorder's version field while holding the recorder's lock; a null load leaves
 * that field unchanged.
 */
package com.apptimize;

/**
 * Stores the version of the last result set EventRecorder committed.
 */
class StoredResultsVersion implements StoredValue<Long> {
    final EventRecorder recorder;

    StoredResultsVersion(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public String getKey() {
        return "version";
    }

    @Override
    public void onLoaded(Long value) {
        if (value == null) {
            return;
        }
        synchronized (recorder) {
            recorder.version = value;
        }
    }

    @Override
    public boolean isRemoved() {
        return false;
    }

    @Override
    public Long getValue() {
        return recorder.getLastSequence();
    }
}
