/*
 * Callback holding an ImageStore whose run method performs no work.
 */
package com.apptimize;

class NoOpTask extends Callback {
    final ImageStore images;

    NoOpTask(ImageStore images) {
        this.images = images;
    }

    @Override
    public void run() {
    }
}
