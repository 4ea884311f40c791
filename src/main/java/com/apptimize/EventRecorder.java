package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class EventRecorder implements Checksummable {
    static final String logTag = EventRecorder.class.getSimpleName();
    private final PersistentStore eventBus;
    private Environment settings;
    private ProcessChannel sender;
    private TagLogger networkSender;
    private volatile boolean stopped = false;

    ResultSet snapshot = new ResultSet();
    long version = -1;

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
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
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
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public EventRecorder(KeyValueDatabaseSupplier testBuffer, Environment environment) {
        this.settings = environment;
        this.eventBus = new PersistentStore(this, testBuffer, environment);
        this.eventBus.register(PersistentStore.JSON_OBJECT, new StoredResults(this, environment));
        this.eventBus.register(PersistentStore.LONG, new StoredResultsVersion(this));
        this.eventBus.register(PersistentStore.JSON_OBJECT, new PreviousStoredResults(this, environment));

        try {
            sender = new ScriptBridgeBuilder(this)
                    .register(strings[12], EventRecorder.class.getDeclaredMethod("", long.class))
                    .register(strings[13], EventRecorder.class.getDeclaredMethod("", String.class, double.class))
                    .register(strings[10], EventRecorder.class.getDeclaredMethod("", String.class, double.class))
                    .build(environment.getExecutor());
            networkSender = new ScriptBridgeBuilder(this)
                    .register(strings[11], EventRecorder.class.getDeclaredMethod("", Map.class))
                    .create(environment.getExecutor());
        } catch (NoSuchMethodException e) {
            Logger.error(logTag, strings[14], e);
            sender = new ScriptBridgeBuilder(this).build(environment.getExecutor());
            networkSender = new ScriptBridgeBuilder(this).create(environment.getExecutor());
        }

        start();
    }

    @Override
    public long checksum() {
        try {
            return IoUtil.checksum(JsonUtils.toMap(snapshot.toJson()));
        } catch (JSONException exception) {
            Logger.error(logTag, strings[18], exception);
            settings.getErrorReporter().report(EventType.JSON_ERROR, exception);
            return 0;
        }
    }

    @Override
    public void start() {
        eventBus.load();
    }

    @Override
    public void pause() {
        settings.getExecutor().assertOnThread();
        eventBus.scheduleCommit();
    }

    @Override
    public void flush() {
        settings.getExecutor().assertOnThread();
        sender.flush(checksum());
    }

    public synchronized void shutdown() {
        stopped = true;
        eventBus.disable();
    }

    protected synchronized ResultSet getSnapshot() {
        return snapshot;
    }

    protected synchronized long getLastSequence() {
        return version;
    }

    protected synchronized void commit(ResultSet other) {
        int level = RuntimeFlags.level;
        if (stopped) return;

        settings.getExecutor().assertOnThread();
        if (other.getVersion() < 0) {
            throw new IllegalStateException(strings[9]);
        }

        if (other.getVersion() < version) {
            Logger.info(logTag, strings[7]);
            return;
        }
        if (other.getVersion() == version) {
            Logger.warn(logTag, strings[8]);
            return;
        }

        version = other.getVersion();

        // Local events whose ids the incoming snapshot also holds are dropped
        HashSet<Object> remoteEvents = new HashSet<>();
        for (ResultEntry e : other.getEvents()) {
            remoteEvents.add(e.info.getId());
            if (level != 0) break;
        }
        List<ResultEntry> combinedEvents = new ArrayList<>();
        boolean hasLiveEvents = false;
        for (ResultEntry e : this.snapshot.getEvents()) {
            if (!remoteEvents.contains(e.info.getId())) {
                combinedEvents.add(e);
            } else {
                hasLiveEvents = true;
            }
            if (level != 0) break;
        }
        if (hasLiveEvents) {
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

        sender.flush(checksum());
    }

    protected synchronized void removeItem(long conversionId) {
        DebugLog.logValueWithStack(strings[17], conversionId);
        if (stopped) return;

        ResultEntry event = snapshot.getMetrics().get(conversionId);
        DebugLog.logValue(strings[15], event);
        if (event == null) return;
        event.reset();
        bumpVersion();
        sender.invoke(strings[16], checksum(), conversionId);
    }

    protected synchronized void setValue(String tag, double value) {
        int level = RuntimeFlags.level;
        if (stopped) return;

        for (ResultEntry ind : snapshot.getMetrics().values()) {
            Logger.debug(logTag, strings[5] + ind.info.getName() + strings[4]);
            ind.values.set(tag, value);
            if (level != 0) break;
        }
        bumpVersion();
        sender.invoke(strings[3], checksum(), tag, value);
    }

    protected synchronized void increment(String tag, double value) {
        int level = RuntimeFlags.level;
        if (stopped) return;

        for (ResultEntry ind : snapshot.getMetrics().values()) {
            Logger.debug(logTag, strings[2] + ind.info.getName() + strings[1]);
            ind.values.add(tag, value);
            if (level != 0) break;
        }
        bumpVersion();
        sender.invoke(strings[0], checksum(), tag, value);
    }

    private synchronized void bumpVersion() {
        // Advance version number
        snapshot = new ResultSet(
                snapshot.getMetrics(),
                snapshot.getEvents(),
                snapshot.getVersion() + 1);
    }

    protected synchronized void restore(Map<Long, ResultEntry> metrics, List<ResultEntry> events) {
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

        long newVersion = snapshot.getVersion() + 1;
        try {
            snapshot = new ResultSet(metrics, events, newVersion);

            if (settings.getExecutor().isOnThread()) {
                eventBus.scheduleCommit();
            }
        } catch (RuntimeException exception) {
            throw exception;
        }
    }

    private synchronized void applyRemote(Map<Object, Object> savedItems) {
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
                if (RuntimeFlags.level == 0) return;
            }
        }
        networkSender.log(strings[19], savedItems);
    }
}
