/*
 * An empty options class with only a package-private no-argument constructor.
 */
package com.apptimize;

/**
 * Options for comparing two Components.
 */
class ComparatorOptions {
    ComparatorOptions() {
    }
}
