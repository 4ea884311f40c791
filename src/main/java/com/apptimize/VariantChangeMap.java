/*
 * Holds one VARIANT_CHANGE event's attributes as a plain map: the replayed call's channel, method
 * and arguments, with the expected and actual checksums. The broker is kept as a field, not as a
 * map entry.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Attributes of a VARIANT_CHANGE event: a replayed change whose checksum differs from the sender's.
 */
class VariantChangeMap extends HashMap<String, Object> {
    final ProcessMessageBroker broker;

    VariantChangeMap(ProcessMessageBroker broker, String channel, String method, Object[] args, long expected, long actual) {
        super();
        this.broker = broker;
        put("channel", channel);
        put("method", method);
        // The arguments go in as a single string, so the map does not keep the argument array
        // itself.
        put("args", Arrays.toString(args));
        put("expected", expected);
        put("actual", actual);
    }
}
