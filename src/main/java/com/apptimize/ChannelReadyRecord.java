/*
 * notifyReady stamps readyTime with the wall-clock time, bumps readyCount and logs the time;
 * readyTime stays -1 until the first call.
 */
package com.apptimize;

/**
 * Records when the dashboard's live channel reported itself ready.
 */
class ChannelReadyRecord {
    private static final String TAG = ChannelReadyRecord.class.getSimpleName();
    static volatile long readyTime = -1;
    static volatile int readyCount;

    static void notifyReady() {
        readyTime = System.currentTimeMillis();
        readyCount++;
        Logger.debug(TAG, String.valueOf(readyTime));
    }
}
