/*
 * Keeps an owner object in step across processes through named method calls. invoke and flush
 * broadcast changes and checksums through the worker's registry. replay runs an incoming change on
 * the owner and returns the owner's checksum, and write defers a named call to the worker. Every
 * call is resolved by name in a fixed map and invoked on the owner by reflection.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Mirrors the changes of a store to the app's other processes: a change is sent as the name of
 * the owner's method, the owner's checksum after it and the arguments; a change received from
 * another process is replayed on the owner by name (replay) and is not sent again. As the
 * session and sink of a TagLogger it runs a named call of the owner on the worker thread.
 */
public class ProcessChannel implements Session, LogSink {
    static final String TAG = ProcessChannel.class.getSimpleName();

    private final String id;
    private final Object owner;
    private final Map<String, Method> methods;
    private final Worker worker;
    /**
     * Set only while replay runs, on the replaying thread. An invoke or flush that the owner makes
     * during that call sees the flag and does not broadcast, so a change does not echo back.
     */
    private final ThreadLocal<Boolean> replaying = new ThreadLocal<Boolean>();

    ProcessChannel(String id, Object owner, Map<String, Method> methods, Worker worker) {
        this.id = id;
        this.owner = owner;
        // Copied and then wrapped, so later changes to the caller's map do not change which names
        // can be called.
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
        this.worker = worker;
    }

    public String getId() {
        return id;
    }

    /**
     * Sends a change to the other processes, when mirroring is on and the change is not itself
     * a replayed one; the owner saves every change (its delayed commit, on the worker).
     */
    public void invoke(String name, long checksum, Object... args) {
        // The owner's pause is scheduled on the worker for every change, before the checks, so
        // both replayed and local changes reach it.
        worker.execute(getStore()::pause);
        ExperimentRegistry registry = worker.getRegistry();
        if (Boolean.TRUE.equals(replaying.get()) || !worker.isAvailable() || registry == null) {
            return;
        }
        registry.broadcast(id, name, checksum, args);
    }

    /**
     * Sends the owner's checksum to the other processes, when mirroring is on.
     */
    public void flush(long checksum) {
        ExperimentRegistry registry = worker.getRegistry();
        if (Boolean.TRUE.equals(replaying.get()) || !worker.isAvailable() || registry == null) {
            return;
        }
        registry.broadcastValue(id, checksum);
    }

    /**
     * Replays a change received from another process and returns the owner's checksum after it.
     */
    public long replay(String name, Object[] args) {
        replaying.set(Boolean.TRUE);
        try {
            call(name, args);
        } finally {
            // Cleared in finally, so the thread is not left marked as replaying if the call
            // throws.
            replaying.remove();
        }
        return getStore().checksum();
    }

    @Override
    public String getIdentifier() {
        return id;
    }

    /**
     * Runs the owner's method registered under the name, later, on the worker thread.
     */
    @Override
    public void write(String tag, String channelId, final String method, final Object[] args) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                call(method, args);
            }
        });
    }

    private void call(String name, Object[] args) {
        Method method = methods.get(name);
        // Unknown names are logged at debug level and ignored.
        if (method == null) {
            Logger.debug(TAG, "no method registered under " + name);
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(owner, args);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, name, e);
        } catch (InvocationTargetException e) {
            // The owner method's own exception is unwrapped before it is logged.
            Logger.error(TAG, name, e.getCause());
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, name, e);
        }
    }

    public Checksummable getStore() {
        // The owner must implement Checksummable, because invoke and replay rely on this cast.
        return (Checksummable) owner;
    }
}
