/*
 * The kinds a trace entry can have.
 */
package com.apptimize;

/**
 * The kinds of trace entries that TraceLogger writes.
 */
enum EventKind {
    METHOD,
    CREATION,
    CALL,
    DESTROY,
    EVENT
}
