/*
 * Keeps tracked attributes in an in-memory AttributeStore, persists them through a
 * PersistentStore, and reports each change over a ProcessChannel together with a checksum of the
 * whole attribute set. The constructor registers two persisted handlers, builds the channel, and
 * only then loads stored state. The public mutators and getters are synchronized on the tracker.
 * pause and flush check the environment's worker thread before committing or sending the current
 * checksum.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventTracker implements Checksummable {

    static final String tag = com.apptimize.EventTracker.class.getSimpleName();
    AttributeStore store = new AttributeStore();
    private PersistentStore persistentStore;
    private Environment settings;
    private ProcessChannel channel;

	private static final String[] strings;

	static {
		String[] encoded = {"", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			decoded[n] = decode(encoded[n]);
		}
		strings = decoded;
	}

	// Each character is XOR-ed with a key that repeats every five characters.
	private static String decode(String value) {
		char[] array = value.toCharArray();
		int i = 0;
		if (array.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 38;
					break;
				case 1:
					key = 8;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 127;
					break;
				default:
					key = 103;
					break;
			}
			array[i] = (char) (array[i] ^ key);
			i++;
		} while (i < array.length);
		return new String(array).intern();
	}

    public EventTracker(KeyValueDatabaseSupplier dbProvider, Environment settings) {
        super();
        persistentStore = new PersistentStore(this, dbProvider, settings);
        this.settings = settings;

        // Both handlers are registered before start() at the end of the constructor calls load().
        persistentStore.register(PersistentStore.JSON_ARRAY, new StoredAttributes(this));
        persistentStore.register(PersistentStore.JSON_ARRAY, new PreviousStoredAttributes(this));
        try {
            // Registers two channel entry points backed by methods looked up by reflection. If
            // either lookup fails, the error is logged and a channel with no registrations is
            // built, so construction still completes.
            channel = new ScriptBridgeBuilder(this)
                    .register(strings[2], EventTracker.class.getDeclaredMethod("", AttributeType.class, Map.class))
                    .register(strings[4], EventTracker.class.getDeclaredMethod("", AttributeType.class))
                    .build(settings.getWorker());
        } catch (NoSuchMethodException e) {
            Logger.error(tag, strings[3], e);
            channel = new ScriptBridgeBuilder(this).build(settings.getWorker());
        }
        // Loading runs last, after the store, handlers and channel all exist.
        this.start();
    }

    @Override
    public synchronized void start() {
        persistentStore.load();
    }

    @Override
    public void pause() {
        settings.getWorker().ensureOnThread();
        persistentStore.scheduleCommit();
    }

    @Override
    public synchronized void flush() {
        settings.getWorker().ensureOnThread();
        channel.flush(checksum());
    }

    @Override
    public long checksum() {
        return IoUtil.checksum(store.getAll());
    }

    protected synchronized boolean track(AttributeType eventType, Map<String, Object> properties) {
        // Copies the caller's map, so later changes to it do not reach the store or the channel. A
        // null properties map throws here.
        HashMap<String, Object> props = new HashMap<>(properties);
        boolean added = store.merge(eventType, props);
        // Only a merge that returns true is forwarded. Otherwise the channel is not called and
        // false is returned.
        if (added) {
            // The checksum is computed after the merge, so it reflects the new state.
            channel.invoke(strings[0], checksum(), eventType, props);
        }
        return added;
    }

    protected synchronized void clear(AttributeType eventType) {
        store.reset(eventType);
        // Unlike track, a clear is always forwarded, even if the type held nothing.
        channel.invoke(strings[1], checksum(), eventType);
    }

    /**
     * The getters share the tracker's lock with track and clear, so a read never overlaps a merge
     * or reset.
     */
    protected synchronized Map<String, Object> getUserAttributes() {
        return store.get(AttributeType.STORED);
    }

    protected synchronized Map<String, Object> getPendingAttributes() {
        return store.get(AttributeType.RECENT);
    }

    protected synchronized Map<String, Object> getAll() {
        return store.getAll();
    }

    protected synchronized Map<String, Object>getByKind(AttributeKind kind) {
        return store.getFor(kind);
    }

    protected synchronized Map<String, Object>getByType(AttributeType eventType) {
        return store.get(eventType);
    }

    protected synchronized Object getEventValue(AttributeType eventType, String propertyName) {
        return store.getValue(eventType, propertyName);
    }
}
