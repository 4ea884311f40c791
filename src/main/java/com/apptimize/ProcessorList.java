/*
 * A singly linked, immutable list of processors, walked by taking head and then tail.
 */
package com.apptimize;

import java.util.List;

/**
 * An immutable list of processing steps as head and tail; the empty list is null.
 */
final class ProcessorList<P extends Processor> {
    private final P head;
    private final ProcessorList<P> tail;

    private ProcessorList(P head, ProcessorList<P> tail) {
        this.head = head;
        this.tail = tail;
    }

    static <P extends Processor> ProcessorList<P> of(List<P> items) {
        ProcessorList<P> result = null;
        // Built from the end so that the head is the first item: [A, B, C] becomes A, then B, then
        // C, then null. An empty input list yields null.
        for (int i = items.size() - 1; i >= 0; i--) {
            result = new ProcessorList<P>(items.get(i), result);
        }
        return result;
    }

    P head() {
        return head;
    }

    ProcessorList<P> tail() {
        return tail;
    }
}
