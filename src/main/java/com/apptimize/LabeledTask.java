/*
 * Abstract task that reports a label; subclasses supply getLabel.
 */
package com.apptimize;

/**
 * A labelled task, and the opaque loop guard of the JSON helpers.
 */
abstract class LabeledTask {
    static boolean loopGuard;

    abstract String getLabel();
}
