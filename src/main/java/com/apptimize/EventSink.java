/*
 * Implemented by EventSender. EventManager submits built events with a send mode, passes the user
 * id and forwards upload outcomes. stop, pause and resume control the sink.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives the events to sequence and store, the user id, and the outcome of each upload.
 */
interface EventSink {
    void stop();

    boolean isStopped();

    void pause();

    void resume();

    void setId(String id);

    void submit(BaseBuilder<?, ?> builder, SendMode mode);

    void onEventsSent(List<JSONObject> events, HttpURLConnection connection);
}
