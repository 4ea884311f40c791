/*
 * Static registry of Subscriptions; stopFlushing cancels each one and then clears the list, so a
 * cancelled flush is not cancelled again on a later stop.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pending lifecycle flushes (timers) that stop when the SDK gets disabled while a listener runs.
 */
class LifecycleFlusher {
    private static final List<Subscription> pending = new CopyOnWriteArrayList<>();

    static void register(Subscription flush) {
        pending.add(flush);
    }

    static void stopFlushing() {
        for (Subscription flush : pending) {
            flush.cancel();
        }
        pending.clear();
    }
}
