package com.apptimize;

class ResetRunnable extends Callback
{
    final EntryUploader outer;

    ResetRunnable(EntryUploader uploader)
    {
        this.outer = uploader;
    }

    @Override
    public void run()
    {
        outer.clearRequest();
        outer.scheduleNext();
    }
}
