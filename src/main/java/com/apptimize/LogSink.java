/*
 * Contract for receiving a forwarded log call as a tag, an id, a method name and its arguments.
 */
package com.apptimize;

/**
 * Takes the named calls that a TagLogger forwards and runs them on the owner.
 */
interface LogSink {
    void write(String tag, String id, String method, Object[] args);
}
