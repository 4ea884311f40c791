/*
 * A checked exception that carries only a message, so every read or write path must declare it or
 * catch it; describeBindings turns it into a null value.
 */
package com.apptimize;

/**
 * Thrown when a view property cannot be read or written, so that the one property is skipped.
 */
class AbortException extends Exception {
    AbortException(String message) {
        super(message);
    }
}
