/*
 * Flushes one image batch: removes the callbacks stored under batchNumber from the store's batches
 * map and runs them in list order.
 */
package com.apptimize;

import java.util.List;

class BatchFlushTask extends Callback {
    final ImageStore images;
    final int batchNumber;

    BatchFlushTask(ImageStore images, int batchNumber) {
        this.images = images;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        int guard = ImageStore.guard;

        // An unknown batch number yields null, so nothing runs.
        List<Callback> waiting = this.images.batches.remove(Integer.valueOf(this.batchNumber));
        if (waiting != null) {
            for (Callback awaiting : waiting) {
                awaiting.run();
                if (guard != 0) {
                    return;
                }
            }
        }
    }
}
