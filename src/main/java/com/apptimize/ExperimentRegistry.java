/*
 * Maps channel ids to ProcessChannel objects in a concurrent map and forwards broadcasts to the
 * current handler, which setHandler can replace at any time. With no handler set, broadcasts are
 * dropped.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cross-process channels of this process, by id; hands the changes they send to the message
 * handler (the broker, or the single-process handler) and finds the channel a received change is for.
 */
public class ExperimentRegistry {
    static final String TAG = ExperimentRegistry.class.getSimpleName();

    private final Map<String, ProcessChannel> experiments = new ConcurrentHashMap<String, ProcessChannel>();
    private volatile MessageHandlerBase handler;

    public void register(ProcessChannel experiment) {
        // A second channel with the same id replaces the first.
        experiments.put(experiment.getId(), experiment);
    }

    public ProcessChannel getExperiment(String id) {
        return experiments.get(id);
    }

    void setHandler(MessageHandlerBase handler) {
        this.handler = handler;
    }

    MessageHandlerBase getHandler() {
        return handler;
    }

    public void broadcast(String id, String method, long checksum, Object[] args) {
        // The volatile field is read once, so the null check and the call use the same handler
        // even if it is replaced meanwhile.
        MessageHandlerBase current = handler;
        if (current != null) {
            current.broadcast(id, method, checksum, args);
        }
    }

    public void broadcastValue(String id, long checksum) {
        MessageHandlerBase current = handler;
        if (current != null) {
            current.broadcastValue(id, checksum);
        }
    }
}
