/*
 * The private constructor and the lack of any factory mean no instance can exist, so only null
 * fits this type.
 */
package com.apptimize;

/**
 * Marker parameter of the package constructors of EventReporter's helpers; always passed null.
 */
final class AccessMarker {
    private AccessMarker() {
    }
}
