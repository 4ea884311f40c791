/*
 * Clears the uploader's current request and then schedules the next upload, in that order.
 */
package com.apptimize;

class ResetRunnable extends Callback
{
    final EntryUploader uploader;

    ResetRunnable(EntryUploader uploader)
    {
        this.uploader = uploader;
    }

    @Override
    public void run()
    {
        uploader.clearRequest();
        uploader.scheduleNext();
    }
}
