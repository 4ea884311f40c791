/*
 * Wraps text in single quotes for a log line; null is rendered as the plain text null.
 */
package com.apptimize;

/**
 * Quotes a name for a log line.
 */
class LogText {
    static String format(String text) {
        return text == null ? String.valueOf((Object) null) : '\'' + text + '\'';
    }
}
