package com.apptimize;

import android.os.HandlerThread;

/**
 * The started background thread whose Looper runs the broker's incoming messages.
 */
class WorkerLooperFactory extends HandlerThread {
    private WorkerLooperFactory() {
        super(WorkerLooperFactory.class.getSimpleName());
    }

    static WorkerLooperFactory create() {
        WorkerLooperFactory thread = new WorkerLooperFactory();
        thread.start();
        return thread;
    }
}
