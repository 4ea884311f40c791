package com.apptimize;

/**
 * run the original runnable
 */
class RunDelegateRunnable extends Callback
{
    final ThreadRunnable outer;

    RunDelegateRunnable(ThreadRunnable threadRunnable)
    {
        this.outer = threadRunnable;
    }

    @Override
    public void run()
    {
        outer.runnable.run();
    }
}
