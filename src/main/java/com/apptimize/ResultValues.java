/*
 * Accumulates numeric values per metric name under the object's own lock: set overwrites, add sums
 * onto any existing value, clear empties, and toMap returns a copy.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The metric values of one experiment, by metric name.
 */
class ResultValues {
    final Map<String, Double> values = new HashMap<>();

    synchronized void set(String metric, double value) {
        values.put(metric, value);
    }

    synchronized void add(String metric, double value) {
        Double old = values.get(metric);
        // A missing metric starts from the added value; for example add("x", 2) then add("x", 3)
        // leaves 5.0.
        values.put(metric, old == null ? value : old + value);
    }

    synchronized void clear() {
        values.clear();
    }

    synchronized Map<String, Double> toMap() {
        return new HashMap<>(values);
    }

    @Override
    public boolean equals(Object o) {
        // Compares snapshot copies taken one after the other under each object's own lock, never
        // under both locks at once.
        return o instanceof ResultValues && toMap().equals(((ResultValues) o).toMap());
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }
}
