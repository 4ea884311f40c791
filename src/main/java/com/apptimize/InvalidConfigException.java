/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.apptimize;

/**
 * Thrown when the override properties hold an unknown key or a bad value.
 */
public class InvalidConfigException extends RuntimeException {
    public InvalidConfigException(String message) {
        super(message);
    }
}
