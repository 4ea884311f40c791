/*
 * Every method locks the instance. Adding when the queue is at capacity first evicts the head, so
 * with capacity 2, adding a, b, then c leaves b and c. drainAll returns a copy and empties the
 * queue.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded queue: when full, adding drops the oldest item. drainAll takes every item out.
 */
class PendingQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();

    PendingQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        if (items.size() == capacity) {
            items.poll();
        }
        items.add(item);
    }

    synchronized Iterable<T> drainAll() {
        List<T> drained = new ArrayList<>(items);
        items.clear();
        return drained;
    }
}
