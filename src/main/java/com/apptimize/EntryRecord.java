/*
 * Holds one trace entry's mutable state, filled in after construction, next to the logger it was
 * created with, which never changes.
 */
package com.apptimize;

/**
 * One open trace entry: its kind, label and start time.
 */
class EntryRecord {
    final TraceLogger logger;
    EventKind kind;
    String label;
    long timeNanos;

    EntryRecord(TraceLogger logger) {
        this.logger = logger;
    }
}
