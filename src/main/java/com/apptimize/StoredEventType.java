/*
 * Names the kinds of stored event; getLabel returns a kind's constant name as its label.
 */
package com.apptimize;

/**
 * The kinds of stored events; each event carries its kind's label.
 */
public enum StoredEventType {
    LISTED_ENTRIES,
    NAMED_ATTRIBUTES,
    STRING_VALUE,
    TEXT_VALUE,
    RESULT,
    REQUEST,
    REQUEST2,
    GAP,
    LIMIT,
    DATE;

    public String getLabel() {
        return name();
    }
}
