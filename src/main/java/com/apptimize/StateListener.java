/*
 * When run, removes the value in the inspector's stackCache so it has to be recomputed.
 */
package com.apptimize;

/**
 * Drops the stack cached by a CallStackInspector for the calling thread when the SDK's state changes.
 */
class StateListener implements Runnable {
    final CallStackInspector inspector;

    StateListener(CallStackInspector inspector) {
        this.inspector = inspector;
    }

    @Override
    public void run() {
        inspector.stackCache.remove();
    }
}
