/*
 * Immutable pair. OverrideTask matches each entry's selector against the bound property and writes
 * the expected value back when the view's value differs.
 */
package com.apptimize;

/**
 * One expected property value of a view: the property's selector and the value it must have.
 */
class PathEntry {
    private final String selector;
    private final Object expected;

    PathEntry(String selector, Object expected) {
        this.selector = selector;
        this.expected = expected;
    }

    String getSelector() {
        return selector;
    }

    Object getExpected() {
        return expected;
    }
}
