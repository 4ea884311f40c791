/*
 * Counts the latch down once when run; a caller waiting on a latch of one is freed only after
 * every earlier task on the handler has run.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Posted to EventSender's handler: releases the caller once the handler has run everything before it.
 */
class HandlerSyncTask implements Runnable {
    final EventSender sender;
    final CountDownLatch latch;

    HandlerSyncTask(EventSender sender, CountDownLatch latch) {
        this.sender = sender;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
