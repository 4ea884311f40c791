/*
 * Collects named method bindings for an owner object, then builds a ProcessChannel named after the
 * owner's runtime class name and backed by the worker. build also registers that channel with the
 * worker's ExperimentRegistry when one exists, while create wraps a fresh, unregistered channel in
 * a TagLogger. register returns the builder so calls can be chained, and a second method
 * registered under the same name replaces the first. The same methods map is passed to every
 * channel this builder makes.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the cross-process channel of an owner (or a TagLogger on it) from the owner's methods,
 * each registered under the name its calls go by; the channel is named after the owner's class.
 */
class ScriptBridgeBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    ScriptBridgeBuilder(Object owner) {
        this.owner = owner;
    }

    ScriptBridgeBuilder register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    /**
     * Builds the channel and registers it for the changes of other processes.
     */
    ProcessChannel build(Worker worker) {
        ProcessChannel channel = new ProcessChannel(owner.getClass().getName(), owner, methods, worker);
        ExperimentRegistry registry = worker.getRegistry();
        // Without a registry the channel is still built and returned, only not registered.
        if (registry != null) {
            registry.register(channel);
        }
        return channel;
    }

    /**
     * Builds a TagLogger that runs the registered methods on the worker thread (not registered).
     */
    TagLogger create(Worker worker) {
        ProcessChannel channel = new ProcessChannel(owner.getClass().getName(), owner, methods, worker);
        // The same channel fills both TagLogger constructor arguments.
        return new TagLogger(channel, channel);
    }
}
