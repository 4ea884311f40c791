/*
 * Only create builds the thread, and it starts the thread before returning, so callers can get its
 * Looper at once; the thread is named after the class.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * The started background thread whose Looper runs the broker's incoming messages.
 */
class BrokerHandlerThread extends HandlerThread {
    private BrokerHandlerThread() {
        super(BrokerHandlerThread.class.getSimpleName());
    }

    static BrokerHandlerThread create() {
        BrokerHandlerThread thread = new BrokerHandlerThread();
        thread.start();
        return thread;
    }
}
