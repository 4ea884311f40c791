/*
 * Timer callback that clears the uploader's pending request, then starts an upload at once through
 * the sync scheduler's syncNow.
 */
package com.apptimize;

/**
 * Timer task of EntryUploader: ends the pending request and asks the scheduler to sync (upload) now.
 */
class UploadRequestTask extends Callback {
    final EventManager owner;

    UploadRequestTask(EventManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.uploader.clearRequest();
        owner.syncScheduler.syncNow();
    }
}
