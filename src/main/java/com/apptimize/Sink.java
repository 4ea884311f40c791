/*
 * Takes one event object per dispatch call, whatever its type.
 */
package com.apptimize;

/**
 * Receives the events of applied changes and of on-view actions.
 */
interface Sink {
    void dispatch(Object event);
}
