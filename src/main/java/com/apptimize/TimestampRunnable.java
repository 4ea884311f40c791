/*
 * Stamps the executor's lastRunTime with the current wall-clock time under the executor's lock,
 * then runs the wrapped callback.
 */
package com.apptimize;

class TimestampRunnable extends Callback
{
    final TimedExecutor owner;
    final Callback  runnable;

    TimestampRunnable(TimedExecutor executor, Callback runnable)
    {
        this.owner = executor;
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        synchronized (owner) {
            owner.lastRunTime = System.currentTimeMillis();
        }

        // Called outside the synchronized block, so a long callback does not hold the executor's
        // monitor.
        runnable.run();
    }
}
