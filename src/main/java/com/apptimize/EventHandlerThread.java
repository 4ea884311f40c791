/*
 * A HandlerThread named with the EventManager tag that keeps the sender it serves.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * A thread with a looper for EventSender's handler.
 */
class EventHandlerThread extends HandlerThread {
    final EventSender sender;

    EventHandlerThread(EventSender sender) {
        super(EventManager.TAG);
        this.sender = sender;
    }

    Looper waitForLooper() {
        // getLooper blocks until the started thread has prepared its looper. It returns null if
        // the thread is not alive.
        return getLooper();
    }
}
