/*
 * Reads the facade's volatile manager on every call, so it returns null before setup.
 */
package com.apptimize;

/**
 * Gives the SDK's current manager, as set up by the facade.
 */
class ApptimizeProvider {
    static ApptimizeManager current() {
        return Apptimize.getManager();
    }
}
