/*
 * Callback that asks its ImageLoader to ensure its cache directory exists when run.
 */
package com.apptimize;

class EnsureCacheDirTask extends Callback {
    final ImageLoader loader;

    EnsureCacheDirTask(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        this.loader.ensureCacheDir();
    }
}
