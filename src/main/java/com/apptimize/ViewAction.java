/*
 * Holds an on-view goal action's type string and the event it sends, both fixed when the action is
 * built.
 */
package com.apptimize;

/**
 * An on-view goal action: its type (primary or secondary) and the event it sends.
 */
class ViewAction {
    private final String type;
    private final Object event;

    ViewAction(String type, Object event) {
        this.type = type;
        this.event = event;
    }

    String getType() {
        return type;
    }

    Object getEvent() {
        return event;
    }
}
