/*
 * Adapts the HTTP response callback of a KeySetFetchTask to the callback stored on its request. On
 * success it logs the URL and the received set, then passes both to onResult. Skipped,
 * not-modified and failed outcomes each log a message and call onFailure with the request URL, so
 * the request callback hears of only two outcomes.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

/**
 * ParticipationEvent callback that wraps a KeySetFetchTask and propagates events to the callback of the task it wraps
 */
class ResponseCallbackAdapter implements ResponseCallback<Set<String>> {

    final KeySetFetchTask fetchTask;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    ResponseCallbackAdapter(KeySetFetchTask fetchTask) {
        this.fetchTask = fetchTask;
    }

    @Override
    public void onSuccess(final Set<String> value, HttpURLConnection connection) {
        Logger.verbose(KeyRegistry.logTag, strings[5]);
        // The whole received set is written to the verbose log together with the request URL.
        Logger.verbose(KeyRegistry.logTag, strings[3] + fetchTask.request.url + strings[4] + value.toString());
        fetchTask.request.callback.onResult(fetchTask.request.url, value);
    }

    @Override
    public void onSkipped() {
        Logger.verbose(KeyRegistry.logTag, strings[1]);
        fetchTask.request.callback.onFailure(fetchTask.request.url);
    }

    @Override
    public void onNotModified() {
        Logger.info(KeyRegistry.logTag, strings[0]);
        // A not-modified response is reported the same as a failure, so no value reaches the
        // request callback in this case.
        fetchTask.request.callback.onFailure(fetchTask.request.url);
    }

    @Override
    public void onFailure() {
        Logger.info(KeyRegistry.logTag, strings[2]);
        fetchTask.request.callback.onFailure(fetchTask.request.url);
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by i % 5, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
