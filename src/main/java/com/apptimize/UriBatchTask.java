/*
 * Callback that asks its ImageLoader to fetch the given URI and store the result under the given
 * batch number.
 */
package com.apptimize;

import java.net.URI;

class UriBatchTask extends Callback {
    final URI uri;
    final int batchNumber;
    final ImageLoader loader;

    UriBatchTask(ImageLoader loader, URI uri, int batchNumber) {
        this.loader = loader;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        this.loader.fetchAndStore(this.uri, this.batchNumber);
    }
}
