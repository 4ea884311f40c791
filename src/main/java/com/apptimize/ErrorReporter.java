/*
 * Logs each internal event and keeps it in two parallel lists, with the type and its attributes at
 * the same index. Once MAX_EVENTS is reached, the oldest entry is trimmed from the front. The
 * report methods also log an error and wrap the exception, or the code and details, in an
 * attribute map.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's internal event sink: errors and diagnostics, each an EventType with its attributes.
 * Keeps the last MAX_EVENTS of them.
 */
public class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();
    static final int MAX_EVENTS = 100;

    private final List<EventType> types = new ArrayList<>();
    private final List<Map<String, Object>> attributes = new ArrayList<>();

    public void record(EventType type) {
        record(type, Collections.<String, Object>emptyMap());
    }

    public synchronized void record(EventType type, Map<String, Object> attrs) {
        Logger.debug(TAG, type + " " + attrs);
        // Both lists shrink together so their indices stay paired. For example, the 101st record
        // drops the oldest entry and leaves 100.
        if (types.size() == MAX_EVENTS) {
            types.remove(0);
            attributes.remove(0);
        }
        types.add(type);
        // The attributes are copied into a new HashMap, so later changes to the caller's map don't
        // alter the stored event.
        attributes.add(new HashMap<>(attrs));
    }

    public void report(EventType type, Exception e) {
        Logger.error(TAG, String.valueOf(type), e);
        record(type, new ExceptionMap(this, e));
    }

    public void report(String tag, String code, String details) {
        Logger.error(tag, code + " " + details);
        record(EventType.ERROR_DETAILS, new ErrorDetailsMap(this, code, details));
    }

    /**
     * Counts only the events still kept, so the result is at most MAX_EVENTS.
     */
    public synchronized int count(EventType type) {
        return Collections.frequency(types, type);
    }
}
