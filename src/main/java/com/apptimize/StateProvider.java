/*
 * Exposes an event reader, an event writer and a reset operation.
 */
package com.apptimize;

public interface StateProvider {
    EventReader reader();

    EventWriter writer();

    void reset();
}
