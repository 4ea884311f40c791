/*
 * Read operations on stored values and events. Callers commit on success, then close in finally.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A read session on the local event database; commit marks it successful, close ends it.
 */
public interface EventReader {
    void commit();

    void close();

    String queryString(String key);

    List<JSONObject> queryAll();

    int count();

    JSONObject readState();
}
