/*
 * Trace state of one thread; the entries array has TraceLogger.maxDepth slots, fixed at creation.
 */
package com.apptimize;

/**
 * The trace state of one thread: its name and id, the nesting depth, the paused count and the open entries.
 */
class ThreadState {
    final TraceLogger logger;
    final String name;
    final long id;
    int depth;
    int pauseCount;
    final EntryRecord[] entries = new EntryRecord[TraceLogger.maxDepth];

    ThreadState(TraceLogger logger, Long id, String name) {
        this.logger = logger;
        // The Long id is unboxed here, so a null id throws NullPointerException.
        this.id = id;
        this.name = name;
    }
}
