/*
 * Keeps a versioned snapshot of metric entries and events, persists it through a PersistentStore,
 * and tells other processes about each change through a channel, sending the snapshot checksum
 * together with the change. The methods setValue, increment and removeItem edit the snapshot under
 * the object lock, raise its version by one and then invoke the channel. They do nothing once
 * shutdown has run. commit accepts an incoming snapshot only when its version is newer, and drops
 * local events whose ids that snapshot also holds. restore replaces the snapshot on the executor
 * thread; called from any other thread, it serializes the data and sends it on through applyRemote
 * and workerForwarder.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class EventRecorder implements Checksummable {
    static final String logTag = EventRecorder.class.getSimpleName();
    /**
     * Created in the constructor with three registered entries, each given this recorder; shutdown
     * disables it.
     */
    private final PersistentStore store;
    private Environment settings;
    private ProcessChannel channel;
    private TagLogger workerForwarder;
    /**
     * Set under the lock by shutdown; volatile so that any thread reading it sees the change.
     */
    private volatile boolean stopped = false;

    /**
     * The snapshot object is replaced whenever its version changes, but setValue, increment and
     * removeItem change its entries in place first.
     */
    ResultSet snapshot = new ResultSet();
    /**
     * Version of the last snapshot accepted by commit. The starting value of -1 lets the first
     * incoming version of 0 or more through.
     */
    long version = -1;

    /**
     * Filled once by the static block below and read by index, for log messages and channel names.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Strings are stored XOR-masked with a five-step key
    private static String decode(String encoded) {
        // toCharArray returns a new array, so the argument string is left unchanged.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key depends on the position modulo 5, so the key pattern repeats every five
            // characters; positions 1 and 6, for example, share a key.
            switch (index % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 88;
                    break;
            }
            // XOR is its own inverse, so running the same routine on the result gives back the
            // input.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * start() runs last, so the store loads only after channel and workerForwarder have been
     * assigned.
     */
    public EventRecorder(KeyValueDatabaseSupplier dbProvider, Environment environment) {
        this.settings = environment;
        this.store = new PersistentStore(this, dbProvider, environment);
        this.store.register(PersistentStore.JSON_OBJECT, new StoredResults(this, environment));
        this.store.register(PersistentStore.LONG, new StoredResultsVersion(this));
        this.store.register(PersistentStore.JSON_OBJECT, new PreviousStoredResults(this, environment));

        // Parameter lists match removeItem(long) and setValue/increment(String, double); the
        // forwarder's Map parameter matches applyRemote.
        try {
            channel = new ScriptBridgeBuilder(this)
                    .register(strings[12], EventRecorder.class.getDeclaredMethod("", long.class))
                    .register(strings[13], EventRecorder.class.getDeclaredMethod("", String.class, double.class))
                    .register(strings[10], EventRecorder.class.getDeclaredMethod("", String.class, double.class))
                    .build(environment.getExecutor());
            workerForwarder = new ScriptBridgeBuilder(this)
                    .register(strings[11], EventRecorder.class.getDeclaredMethod("", Map.class))
                    .create(environment.getExecutor());
        } catch (NoSuchMethodException e) {
            // Falls back to bridges with no registered methods, so both fields are still assigned.
            Logger.error(logTag, strings[14], e);
            channel = new ScriptBridgeBuilder(this).build(environment.getExecutor());
            workerForwarder = new ScriptBridgeBuilder(this).create(environment.getExecutor());
        }

        start();
    }

    @Override
    public long checksum() {
        try {
            // The snapshot goes to JSON and then to a map before it is checksummed. On a JSON
            // failure the error is reported and 0 is returned.
            return IoUtil.checksum(JsonUtils.toMap(snapshot.toJson()));
        } catch (JSONException exception) {
            Logger.error(logTag, strings[18], exception);
            settings.getErrorReporter().report(EventType.JSON_ERROR, exception);
            return 0;
        }
    }

    @Override
    public void start() {
        store.load();
    }

    @Override
    public void pause() {
        // Must run on the executor thread; it only schedules the store commit and does not write
        // now.
        settings.getExecutor().assertOnThread();
        store.scheduleCommit();
    }

    @Override
    public void flush() {
        settings.getExecutor().assertOnThread();
        channel.flush(checksum());
    }

    /**
     * Holding the lock means no mutator is part-way through when the flag flips and the store is
     * disabled.
     */
    public synchronized void shutdown() {
        stopped = true;
        store.disable();
    }

    protected synchronized ResultSet getSnapshot() {
        return snapshot;
    }

    protected synchronized long getLastSequence() {
        return version;
    }

    protected synchronized void commit(ResultSet other) {
        // The level is read once, so both loops below use the same value for the whole call.
        int level = RuntimeFlags.level;
        if (stopped) return;

        settings.getExecutor().assertOnThread();
        // A negative version is treated as a caller error, not as old data.
        if (other.getVersion() < 0) {
            throw new IllegalStateException(strings[9]);
        }

        // For example, with version 5 an incoming 4 is ignored, 5 gives a warning, and 6 is
        // accepted and becomes the new version.
        if (other.getVersion() < version) {
            Logger.info(logTag, strings[7]);
            return;
        }
        if (other.getVersion() == version) {
            Logger.warn(logTag, strings[8]);
            return;
        }

        // The incoming snapshot only filters local events; its own metrics and events are not
        // copied in.
        version = other.getVersion();

        // Local events whose ids the incoming snapshot also holds are dropped
        HashSet<Object> remoteIds = new HashSet<>();
        for (ResultEntry e : other.getEvents()) {
            remoteIds.add(e.info.getId());
            if (level != 0) break;
        }
        List<ResultEntry> combinedEvents = new ArrayList<>();
        boolean droppedLocal = false;
        for (ResultEntry e : this.snapshot.getEvents()) {
            if (!remoteIds.contains(e.info.getId())) {
                combinedEvents.add(e);
            } else {
                droppedLocal = true;
            }
            if (level != 0) break;
        }
        // When local events were dropped and the local version differs from the incoming one, the
        // filtered list is stored at local version + 1. For example, local {a, b} at 3 with an
        // incoming snapshot holding b gives {a} at 4.
        if (droppedLocal) {
            if (this.snapshot.getVersion() != other.getVersion()) {
                this.snapshot = new ResultSet(
                        this.snapshot.getMetrics(),
                        combinedEvents,
                        this.snapshot.getVersion() + 1);
            } else if (!combinedEvents.equals(this.snapshot.getEvents())) {
                long newVersion = this.snapshot.getVersion();
                if (!combinedEvents.isEmpty()) ++newVersion;
                this.snapshot = new ResultSet(
                        this.snapshot.getMetrics(),
                        combinedEvents,
                        newVersion);
            }
        }

        // Runs even when nothing was dropped, so the channel always gets the current checksum.
        channel.flush(checksum());
    }

    /**
     * Logs before the stopped check. An unknown id leaves the snapshot unchanged and sends
     * nothing.
     */
    protected synchronized void removeItem(long conversionId) {
        DebugLog.logValueWithStack(strings[17], conversionId);
        if (stopped) return;

        ResultEntry event = snapshot.getMetrics().get(conversionId);
        DebugLog.logValue(strings[15], event);
        if (event == null) return;
        event.reset();
        bumpVersion();
        channel.invoke(strings[16], checksum(), conversionId);
    }

    protected synchronized void setValue(String tag, double value) {
        int level = RuntimeFlags.level;
        if (stopped) return;

        // Writes the same tag value into every metric entry. The version is raised even when there
        // are no entries.
        for (ResultEntry entry : snapshot.getMetrics().values()) {
            Logger.debug(logTag, strings[5] + entry.info.getName() + strings[4]);
            entry.values.set(tag, value);
            if (level != 0) break;
        }
        bumpVersion();
        channel.invoke(strings[3], checksum(), tag, value);
    }

    protected synchronized void increment(String tag, double value) {
        int level = RuntimeFlags.level;
        if (stopped) return;

        // Unlike setValue, this adds the value to each entry's current value for the tag.
        for (ResultEntry entry : snapshot.getMetrics().values()) {
            Logger.debug(logTag, strings[2] + entry.info.getName() + strings[1]);
            entry.values.add(tag, value);
            if (level != 0) break;
        }
        bumpVersion();
        channel.invoke(strings[0], checksum(), tag, value);
    }

    /**
     * Callers already hold the lock; Java locks are reentrant, so taking it again here does not
     * block.
     */
    private synchronized void bumpVersion() {
        // Advance version number
        snapshot = new ResultSet(
                snapshot.getMetrics(),
                snapshot.getEvents(),
                snapshot.getVersion() + 1);
    }

    protected synchronized void restore(Map<Long, ResultEntry> metrics, List<ResultEntry> events) {
        // A null argument keeps the current metrics or events, so one part can be replaced on its
        // own.
        if (metrics == null) {
            metrics = snapshot.getMetrics();
        }
        if (events == null) {
            events = snapshot.getEvents();
        }

        // Off the executor thread the snapshot is handed on as a map
        if (!settings.getExecutor().isOnThread()) {
            try {
                applyRemote(JsonUtils.toMap(new ResultSet(metrics, events, -1).toJson()));
            } catch (JSONException e) {
                Logger.warn(logTag, strings[6]);
                settings.getErrorReporter().report(EventType.JSON_ERROR, e);
            }
            return;
        }

        // For example, a snapshot at version 7 is replaced at version 8.
        long newVersion = snapshot.getVersion() + 1;
        try {
            snapshot = new ResultSet(metrics, events, newVersion);

            if (settings.getExecutor().isOnThread()) {
                store.scheduleCommit();
            }
        } catch (RuntimeException exception) {
            throw exception;
        }
    }

    private synchronized void applyRemote(Map<Object, Object> savedItems) {
        // On the executor thread, the map is parsed back into a ResultSet and passed to restore,
        // which then takes its on-thread branch.
        if (settings.getExecutor().isOnThread()) {
            ResultSet remoteData;
            try {
                remoteData = ResultSet.fromJson(
                        JsonUtils.toJsonObject(savedItems),
                        settings
                );
                restore(remoteData.getMetrics(), remoteData.getEvents());
                return;
            } catch (JSONException exception) {
                Logger.warn(logTag, strings[20]);
                settings.getErrorReporter().report(EventType.JSON_ERROR, exception);
                // When the level is nonzero, a parse failure falls through to forwarding the raw
                // map.
                if (RuntimeFlags.level == 0) return;
            }
        }
        // Reached off the executor thread, or after a failed parse when the level is nonzero.
        workerForwarder.log(strings[19], savedItems);
    }
}
