package com.apptimize;

import java.util.List;

class BatchFlushTask extends Callback {
    final ImageStore flags;
    final int batchNumber;

    BatchFlushTask(ImageStore flags, int batchNumber) {
        this.flags = flags;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        int guard = ImageStore.guard;

        List<Callback> listeners = this.flags.batches.remove(Integer.valueOf(this.batchNumber));
        if (listeners != null) {
            for (Callback awaiting : listeners) {
                awaiting.run();
                if (guard != 0) {
                    return;
                }
            }
        }
    }
}
