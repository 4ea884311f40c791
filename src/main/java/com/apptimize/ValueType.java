/*
 * Kinds of comparison value that a targeting operator can take.
 */
package com.apptimize;

/**
 * The kind of comparison value a targeting rule's operator takes.
 */
enum ValueType {
    SCALAR,
    LIST,
    SET,
    MAP,
    CONDITIONS,
    LITERAL,
    UNKNOWN
}
