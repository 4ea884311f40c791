/*
 * Holds one experiment state in memory and keeps it under the key state in a local store. The
 * first read goes to the store, and the loaded flag makes later reads return the cached entry even
 * when it is null; setEntry replaces the entry without writing, and save or persist writes it
 * back. All store access and changes take the holder's lock; activate only notifies the
 * environment.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one experiment state in memory and keeps it in a local store: the entry is read from the
 * store when first needed (at once when asked to) and written back on persist.
 */
public class StateHolder {
    static final String TAG = StateHolder.class.getSimpleName();
    static final String KEY = "state";

    private final KeyValueDatabaseSupplier store;
    private final Environment env;
    private StateEntry entry;
    /**
     * Separates not yet read from read and empty, since a null entry can mean either.
     */
    private boolean loaded;

    public StateHolder(KeyValueDatabaseSupplier store, Environment env, boolean loadNow) {
        this.store = store;
        this.env = env;
        if (loadNow) {
            // With loadNow the store is read in the constructor, not on first use.
            getEntry();
        }
    }

    public synchronized StateEntry getEntry() {
        if (!loaded) {
            // load sets loaded itself, so the store is read at most once unless setEntry replaces
            // the entry first.
            entry = load();
        }
        return entry;
    }

    public synchronized void setEntry(StateEntry entry) {
        this.entry = entry;
        this.loaded = true;
    }

    /**
     * The entry, read from the store the first time (null when there is none or it cannot be read).
     */
    public synchronized StateEntry load() {
        if (loaded) {
            return entry;
        }
        // store.get() is called on every load and persist, not cached.
        ConfigReadState read = store.get().beginRead();
        String json;
        try {
            json = read.get(KEY);
            read.setSuccessful();
        } finally {
            read.end();
        }
        // A parse failure leaves stored null but still marks the holder loaded, so a broken stored
        // entry is read only once and the holder then reports no state.
        StateEntry stored = null;
        if (json != null) {
            try {
                stored = StateEntry.fromJson(new JSONObject(json), env);
            } catch (JSONException e) {
                Logger.error(TAG, "cannot read the stored state", e);
                env.getErrorReporter().report(EventType.PARSE_ERROR, e);
            } catch (ConfigException e) {
                Logger.error(TAG, "cannot read the stored state", e);
                env.getErrorReporter().report(EventType.PARSE_ERROR, e);
            }
        }
        entry = stored;
        loaded = true;
        return stored;
    }

    /**
     * Replaces the entry and writes it to the store.
     */
    public synchronized void save(StateEntry entry) {
        setEntry(entry);
        persist();
    }

    /**
     * Writes the entry to the store (removes the stored one when there is none).
     */
    public synchronized void persist() {
        // Goes through getEntry, so a holder never loaded first reads the store and writes that
        // same entry back.
        StateEntry current = getEntry();
        ConfigWriteState write = store.get().beginWrite();
        try {
            if (current != null) {
                write.put(KEY, current.toJson().toString());
            } else {
                // No entry deletes the key, so the next fresh holder loads null.
                write.remove(KEY);
            }
            // Skipped when toJson throws; the failure is logged and reported as SAVE_ERROR, and
            // end still runs in finally.
            write.setSuccessful();
        } catch (JSONException e) {
            Logger.error(TAG, "cannot store the state", e);
            env.getErrorReporter().report(EventType.SAVE_ERROR, e);
        } finally {
            write.end();
        }
    }

    /**
     * Tells the environment that this state is now the one in use.
     */
    public void activate() {
        // Not synchronized, so it does not wait for a running load or persist.
        env.notifyStateChanged();
    }
}
