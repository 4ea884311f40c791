package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesRunnable extends Callback
{
    final EntryUploader outer;
    final List postedEntries;
    final HttpURLConnection connection;

    PostEntriesRunnable(EntryUploader uploader, List postedEntries, HttpURLConnection connection)
    {
        this.outer = uploader;
        this.postedEntries = postedEntries;
        this.connection = connection;
    }

    @Override
    public void run()
    {
        outer.clearRequest();
        outer.onEntriesPosted(postedEntries, connection);
    }
}
