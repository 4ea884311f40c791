/*
 * Exposes the identifier string of the channel that a TagLogger forwards its calls through.
 */
package com.apptimize;

/**
 * Names the channel that a TagLogger forwards its calls through.
 */
interface Session {
    String getIdentifier();
}
