/*
 * Runs the callback held by a ThreadRunnable on whichever thread executes it; ThreadRunnable uses
 * it to move that callback onto a named thread.
 */
package com.apptimize;

/**
 * run the original runnable
 */
class RunDelegateRunnable extends Callback
{
    final ThreadRunnable threadRunnable;

    RunDelegateRunnable(ThreadRunnable threadRunnable)
    {
        this.threadRunnable = threadRunnable;
    }

    @Override
    public void run()
    {
        threadRunnable.runnable.run();
    }
}
