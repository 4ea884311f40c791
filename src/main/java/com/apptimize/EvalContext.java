/*
 * Bundles the inputs of one rule evaluation in final fields. The with-methods never modify a
 * context; they return a new one that shares every other field. This lets session flags, key sets
 * or a version be layered over a base context.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting rules are evaluated against: the user's attributes, flags, custom attributes,
 * groups, device info and config version, plus the session state and key sets of one pass.
 */
class EvalContext {
    private final KeyValueStore store;
    private final Map<String, Object> attributes;
    private final Map<String, Object> userAttributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> customAttributes;
    private final Map<String, Set<String>> groups;
    private final Defaults deviceInfo;
    private final int version;
    private final FeatureFlags state;
    private final Map<String, Set<String>> keys;

    EvalContext(KeyValueStore store, Map<String, Object> attributes, Map<String, Object> userAttributes,
                Map<String, Boolean> flags, List<Map<String, Object>> customAttributes,
                Map<String, Set<String>> groups, Defaults deviceInfo, int version) {
        // A fresh context has null session state and an empty key map. getKeys therefore never
        // returns null here, unless withKeys later passes null.
        this(store, attributes, userAttributes, flags, customAttributes, groups, deviceInfo, version,
                null, Collections.<String, Set<String>>emptyMap());
    }

    private EvalContext(KeyValueStore store, Map<String, Object> attributes, Map<String, Object> userAttributes,
                        Map<String, Boolean> flags, List<Map<String, Object>> customAttributes,
                        Map<String, Set<String>> groups, Defaults deviceInfo, int version,
                        FeatureFlags state, Map<String, Set<String>> keys) {
        this.store = store;
        this.attributes = attributes;
        this.userAttributes = userAttributes;
        this.flags = flags;
        this.customAttributes = customAttributes;
        this.groups = groups;
        this.deviceInfo = deviceInfo;
        this.version = version;
        this.state = state;
        this.keys = keys;
    }

    /**
     * This context with the session's trigger flags as its state.
     */
    EvalContext withSession(Map<String, Boolean> session) {
        // Wraps the session map in a FeatureFlags. The key sets and version of this context carry
        // over.
        return new EvalContext(store, attributes, userAttributes, flags, customAttributes, groups, deviceInfo,
                version, new FeatureFlags(session), keys);
    }

    EvalContext withKeys(Map<String, Set<String>> keySets) {
        // Replaces only the key sets. The session state and version are kept, so call order among
        // the with-methods does not matter.
        return new EvalContext(store, attributes, userAttributes, flags, customAttributes, groups, deviceInfo,
                version, state, keySets);
    }

    EvalContext withVersion(int version) {
        // Returns a copy that differs only in version, e.g. a context for epoch 7 evaluated again
        // as 8.
        return new EvalContext(store, attributes, userAttributes, flags, customAttributes, groups, deviceInfo,
                version, state, keys);
    }

    KeyValueStore getStore() {
        return store;
    }

    /**
     * All of the user's attributes, by name.
     */
    Map<String, Object> getAttributes() {
        return attributes;
    }

    Map<String, Boolean> getFlags() {
        return flags;
    }

    List<Map<String, Object>> getCustomAttributes() {
        return customAttributes;
    }

    Map<String, Set<String>> getGroups() {
        return groups;
    }

    Defaults getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * The config version (epoch) this context evaluates.
     */
    int getVersion() {
        return version;
    }

    /**
     * The session state set by withSession, or null.
     */
    FeatureFlags getState() {
        return state;
    }

    Map<String, Set<String>> getKeys() {
        return keys;
    }
}
