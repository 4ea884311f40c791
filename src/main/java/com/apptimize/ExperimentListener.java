/*
 * A single callback with no arguments about what changed.
 */
package com.apptimize;

/**
 * Told after each evaluation of the experiments.
 */
public interface ExperimentListener {
    void onChanged();
}
