/*
 * A value holder: the event object given at construction is returned unchanged by getEvent.
 */
package com.apptimize;

/**
 * A visual change applied to a view, with the event sent when it is applied.
 */
class Change {
    private final Object event;

    Change(Object event) {
        this.event = event;
    }

    Object getEvent() {
        return event;
    }
}
