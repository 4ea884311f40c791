/*
 * Callback that, when run, passes a TracedRunTask wrapping itself to ActionRunner under the
 * dispatcher tag, so runnable executes inside that wrapper.
 */
package com.apptimize;

class LockedRunTask extends Callback {
    final Callback runnable;

    final ActivityDispatcher dispatcher;

    LockedRunTask(ActivityDispatcher dispatcher, Callback runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ActionRunner.execute(ActivityDispatcher.TAG, new TracedRunTask(this));
    }
}
