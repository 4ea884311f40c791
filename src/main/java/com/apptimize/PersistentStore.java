/*
 * Persists registered values through a key-value database. Each entry pairs a StorageKey, which
 * parses stored text, with a StoredValue, which supplies its key and current value and receives
 * the loaded value. load reads every key in one read transaction and delivers the parsed values
 * afterwards. commit snapshots all values as strings under the owner's lock, then writes them in
 * one write transaction, deleting removed or null ones, and flushes the owner. Commits can be
 * deferred through the scheduler subscription, and disable turns both load and commit into no-ops.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistentStore {
    static class Entry<T> {
        private StorageKey<T> key;
        StoredValue<T> value;
    }
    
    public static StorageKey<JSONObject> JSON_OBJECT = new JsonObjectStorageKey();
    public static StorageKey<JSONArray> JSON_ARRAY = new JsonArrayStorageKey();
    public static StorageKey<Long> LONG = new LongStorageKey();
    /**
     * A plain ArrayList: register must not run while load or commit is iterating it.
     */
    private List<Entry<?>> entries = new ArrayList<Entry<?>>();
    private final Checksummable owner;
    private final Subscription subscription;
    private Environment settings;
    private final KeyValueDatabaseSupplier dbProvider;
    private final String tag = PersistentStore.class.getSimpleName();
    private boolean disabled = false;
    /**
     * Message prefixes for the error logs: index 0 for serialisation failures in commit, index 1
     * for JSON parse failures and index 2 for number parse failures in loadValue.
     */
    private static final String[] strings = { decode(""), decode(""), decode("") };
    
    public PersistentStore(Checksummable owner, KeyValueDatabaseSupplier dbProvider, Environment settings) {
        this.owner = owner;
        this.dbProvider = dbProvider;
        this.settings = settings;
        // The flush runnable is subscribed once here; scheduleCommitDelayed only arms that
        // subscription with a delay.
        this.subscription = settings.getScheduler().subscribe(new CacheFlushRunnable(this));
    }
    
    /**
     * Keys are not checked for duplicates. Registering the same key twice adds two entries; load
     * reads the key once into its map but calls onLoaded on both entries.
     */
    public <T> void register(StorageKey<T> key, StoredValue<T> value) {
        Entry<T> entry = new Entry<T>();
        entry.key = key;
        entry.value = value;
        entries.add(entry);   
    }

    public void load() {
        if (disabled) {
            return;
        }
        // Raw strings are collected inside the read transaction and parsed only after it ends, so
        // parse errors and onLoaded callbacks never run while the database is open.
        final Map<String, String> valuesJson = new HashMap<String, String>();
        // Disk access is permitted under StrictMode for this block, even on a thread whose policy
        // forbids it; the old policy is restored in finally.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            KeyValueDatabase database = dbProvider.get();
            ConfigReadState ps = database.beginRead();
            try {
                for (Entry<?> e : entries) {
                    valuesJson.put(e.value.getKey(), ps.get(e.value.getKey()));
                }
                ps.setSuccessful();
            } finally {
                ps.end();
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
        for (Entry<?> e : entries) {
            this.<Object>loadValue(valuesJson.get(e.value.getKey()), (Entry<Object>) e);
        }
    }

    private <T> void loadValue(String json, Entry<T> e) {
        try {
            T value = null;
            if (json != null) {
                value = e.key.parse(json);
            }
            // Also called for keys with no stored text, with null. A parse failure is logged
            // instead, and onLoaded is skipped for that entry.
            e.value.onLoaded(value);
        } catch (JSONException ex) {
            Logger.error(tag, strings[1] + e.value.getKey(), ex);
        } catch (NumberFormatException ex) {
            Logger.error(tag, strings[2] + e.value.getKey(), ex);
        }
    }

    final void commit() {
        if (disabled) {
            return;
        }
        try {
            if (!settings.getStorage().isEnabled()) {
                return;
            }
            final Map<String, String> valuesJson = new HashMap<String, String>();
            // Values are read under the owner's lock so the snapshot agrees with other code that
            // synchronizes on owner; the disk write happens after the lock is released.
            synchronized (owner) {
                for (Entry<?> e : entries) {
                    // Removed entries and null values both become null in the map, which the write
                    // loop turns into a delete of that key.
                    if (e.value.isRemoved()) {
                        valuesJson.put(e.value.getKey(), null);
                    } else {
                        try {
                            Object value = e.value.getValue();
                            if (value != null) {
                                valuesJson.put(e.value.getKey(), value.toString());
                            } else {
                                valuesJson.put(e.value.getKey(), null);
                            }
                        } catch (JSONException ex) {
                            // A value that fails to serialise is logged, recorded as a SAVE_ERROR
                            // event and left out of the map, so its stored copy is neither
                            // overwritten nor removed.
                            Logger.error(tag, strings[0] + e.value.getKey(), ex);
                            settings.getDispatcher().record(EventType.SAVE_ERROR, new SaveErrorMap(this, e, ex));
                        }
                    }
                }
            }
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
            try {
                KeyValueDatabase database = dbProvider.get();
                ConfigWriteState ps = database.beginWrite();
                try {
                    for (Map.Entry<String, String> e : valuesJson.entrySet()) {
                        try {
                            if (e.getValue() != null) {
                                ps.put(e.getKey(), e.getValue());
                            } else {
                                ps.remove(e.getKey());
                            }
                        } catch (JSONException ex) {
                            throw ex;
                        }
                    }
                    ps.setSuccessful();
                    owner.flush();
                } finally {
                    ps.end();
                }
            } finally {
                StrictMode.setThreadPolicy(old);
            }
        } catch (JSONException ex) {
            // sneakyThrow lets a checked JSONException from the write state leave commit without a
            // throws clause; callers receive it as if unchecked.
            throw sneakyThrow(ex);
        }
    }
    
    public void remove(String key) {
        if (settings.getStorage().isEnabled()) {
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
            try {
                KeyValueDatabase database = dbProvider.get();
                ConfigWriteState ps = database.beginWrite();
                try {
                    ps.remove(key);
                    ps.setSuccessful();
                } finally {
                    ps.end();
                }
            } finally {
                StrictMode.setThreadPolicy(old);
            }
        }
    }

    public void scheduleCommitDelayed(long delay) {
        if (settings.getStorage().isEnabled()) {
            subscription.schedule(delay);
        }
    }

    public void scheduleCommit() {
        scheduleCommitDelayed(2000);
    }
    
    public void disable() {
        disabled = true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // Character n takes its key from n % 5, so the sixth character reuses the first key.
            // Applying XOR with the same key sequence twice gives back the input.
            switch (n % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
