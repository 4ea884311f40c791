/*
 * Maps thread ids to their ThreadState and keeps a reference to the owning TraceLogger.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * TraceLogger's per-thread trace state, by thread id.
 */
class ThreadStateMap extends HashMap<Long, ThreadState> {
    final TraceLogger logger;

    ThreadStateMap(TraceLogger logger) {
        this.logger = logger;
    }
}
