/*
 * Holds the objects one SDK session shares: the context, a single Worker and a Scheduler built on
 * it, an ErrorReporter, the experiment config, and the registry and storage, which are attached
 * later. State listeners are registered here, and notifyStateChanged runs them on the caller's
 * thread.
 */
package com.apptimize;

import android.content.Context;

/**
 * The SDK's shared context: its worker thread, scheduler, internal event sink, the
 * cross-process registry and the device switch.
 */
public class Environment {
    static int mode;

    private final Context context;
    /**
     * Created once per environment. Every Worker-returning getter below returns this instance, and
     * every ErrorReporter-returning getter returns errorReporter.
     */
    private final Worker worker = new Worker();
    private final Scheduler scheduler = new Scheduler(worker);
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final String sessionId;
    private final boolean cachingEnabled;
    /**
     * Null until setRegistry is called. Likewise, storage stays null until setStorage is called.
     */
    private ExperimentRegistry registry;
    private DeviceSwitch storage;
    /**
     * A copy-on-write list, so notifyStateChanged iterates a snapshot. Listeners added during a
     * notification are not run in that round, and no ConcurrentModificationException can arise.
     */
    private final java.util.List<Runnable> stateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final ConfigHolder experimentConfig = new ConfigHolder();

    public Environment(Context context, String sessionId, boolean cachingEnabled) {
        this.context = context;
        this.sessionId = sessionId;
        this.cachingEnabled = cachingEnabled;
    }

    public Context getContext() {
        return context;
    }

    public Worker getWorker() {
        return worker;
    }

    public Worker getExecutor() {
        return worker;
    }

    public Worker getSettings() {
        return worker;
    }

    public Worker getScriptEngine() {
        return worker;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public ErrorReporter getDispatcher() {
        return errorReporter;
    }

    public ErrorReporter getEventQueue() {
        return errorReporter;
    }

    public ErrorReporter getEventTracker() {
        return errorReporter;
    }

    public ErrorReporter getEventLog() {
        return errorReporter;
    }

    public ErrorReporter getEventRecorder() {
        return errorReporter;
    }

    public ConfigHolder getExperimentConfig() {
        return experimentConfig;
    }

    public ExperimentRegistry getRegistry() {
        return registry;
    }

    void setRegistry(ExperimentRegistry registry) {
        this.registry = registry;
        // Hands the same registry to the worker, so both refer to one instance after this call.
        worker.setRegistry(registry);
    }

    public DeviceSwitch getStorage() {
        return storage;
    }

    void setStorage(DeviceSwitch storage) {
        this.storage = storage;
    }

    public Environment getSessionData() {
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public void addStateListener(Runnable listener) {
        stateListeners.add(listener);
    }

    // Tells the state listeners (e.g. cached call stacks) that the SDK's state changed.
    public void notifyStateChanged() {
        for (Runnable listener : stateListeners) {
            listener.run();
        }
    }
}
