/*
 * Subclasses must implement baseline(); runTest takes an instance of this type.
 */
package com.apptimize;

/**
 * A code-block test of the app: baseline() plus one public no-argument method per variant.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
