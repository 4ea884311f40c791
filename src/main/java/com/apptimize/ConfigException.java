/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.apptimize;

/**
 * A config that cannot be read.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
