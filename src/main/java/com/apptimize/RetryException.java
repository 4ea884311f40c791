/*
 * Checked exception carrying only a message, marking work that may be attempted again later.
 */
package com.apptimize;

/**
 * Thrown when a preview frame cannot be built now; the upload is tried again after a pause.
 */
class RetryException extends Exception {
    RetryException(String message) {
        super(message);
    }
}
