/*
 * An ActivityTask whose execute ignores the Activity it is given and only runs the stored
 * Callback; the dispatcher is kept in a field.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runs a plain task once an Activity is attached to the dispatcher.
 */
class IdleAction extends ActivityTask {
    final ActivityDispatcher dispatcher;
    final Callback action;

    IdleAction(ActivityDispatcher dispatcher, Callback action) {
        this.dispatcher = dispatcher;
        this.action = action;
    }

    @Override
    public void execute(Activity activity) {
        action.run();
    }
}
