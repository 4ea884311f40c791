/*
 * Coalesces upload requests so that at most one is pending, and forwards each posted batch to the
 * sink only when a connection was made.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Requests the upload of the stored events (at most one request pending) and hands each posted batch to the event log.
 */
class EntryUploader {
    private final EventSink sink;
    private final Subscription timer;
    private boolean requestPending;

    EntryUploader(EventSink sink, Scheduler scheduler, Callback upload) {
        this.sink = sink;
        this.timer = scheduler.createTimer(upload);
    }

    synchronized void clearRequest() {
        requestPending = false;
    }

    synchronized void scheduleNext() {
        // The flag stays set until clearRequest runs, so calls made in between start no second
        // timer run.
        if (requestPending) {
            return;
        }
        requestPending = true;
        timer.schedule(0);
    }

    void onEntriesPosted(List entries, HttpURLConnection connection) {
        if (connection != null) {
            sink.onEventsSent(entries, connection);
        }
    }
}
