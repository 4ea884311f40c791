/*
 * Flush errors are logged and swallowed, so the callback itself never throws.
 */
package com.apptimize;

/**
 * Flushes TraceLogger's file and lets the next write schedule another flush.
 */
class FlushTask extends Callback {
    final TraceLogger logger;

    FlushTask(TraceLogger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.flushScheduled = false;
        if (logger.writer == null) {
            return;
        }
        // Synchronising on the writer keeps the flush from interleaving with writes that lock the
        // same object.
        synchronized (logger.writer) {
            try {
                logger.writer.flush();
            } catch (Exception e) {
                Logger.warn(TraceLogger.TAG, String.valueOf(e.getMessage()), e);
            }
        }
    }
}
