/*
 * Clears the uploader's in-flight request before handing over the posted entries and their
 * connection, so the request is already cleared when onEntriesPosted runs.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesRunnable extends Callback
{
    final EntryUploader uploader;
    final List postedEntries;
    final HttpURLConnection connection;

    PostEntriesRunnable(EntryUploader uploader, List postedEntries, HttpURLConnection connection)
    {
        this.uploader = uploader;
        this.postedEntries = postedEntries;
        this.connection = connection;
    }

    @Override
    public void run()
    {
        uploader.clearRequest();
        uploader.onEntriesPosted(postedEntries, connection);
    }
}
