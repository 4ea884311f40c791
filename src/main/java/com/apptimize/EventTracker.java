package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventTracker implements Checksummable {

    static final String tag = com.apptimize.EventTracker.class.getSimpleName();
    ApptimizeProvider store = new ApptimizeProvider();
    private ConfigStore2 eventEngine;
    private Environment settings;
    private Experiment2 dispatcher;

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

    public EventTracker(CgSupplier cgSupplier, Environment settings) {
        super();
        eventEngine = new ConfigStore2(this, cgSupplier, settings);
        this.settings = settings;

        eventEngine.register(ConfigStore2.DEFAULT_GROUP, new EventTrackerObserver(this));
        eventEngine.register(ConfigStore2.DEFAULT_GROUP, new EventTrackerHook(this));
        try {
            dispatcher = new DispatcherBuilder(this)
                    .addMethod(strings[2], EventTracker.class.getDeclaredMethod("", EventCategory.class, Map.class))
                    .addMethod(strings[4], EventTracker.class.getDeclaredMethod("", EventCategory.class))
                    .build(settings.getWorker());
        } catch (NoSuchMethodException e) {
            Logger.error(tag, strings[3], e);
        }
        this.start();
    }

    @Override
    public synchronized void start() {
        eventEngine.load();
    }

    @Override
    public void stop() {
        settings.getWorker().ensureOnThread();
        eventEngine.scheduleCommit();
    }

    @Override
    public synchronized void flush() {
        settings.getWorker().ensureOnThread();
        dispatcher.flushAt(currentTime());
    }

    @Override
    public long currentTime() {
        return IoUtil.checksum(store.getAll());
    }

    protected synchronized boolean track(EventCategory eventType, Map<String, Object> properties) {
        HashMap<String, Object> props = new HashMap<>(properties);
        boolean added = store.merge(eventType, props);
        if (added) {
            dispatcher.dispatch(strings[0], currentTime(), eventType, props);
        }
        return added;
    }

    protected synchronized void storeEvent(EventCategory eventType) {
        store.reset(eventType);
        dispatcher.dispatch(strings[1], currentTime(), eventType);
    }

    protected synchronized Map<String, Object> getStoredEvents() {
        return store.get(EventCategory.STORED);
    }

    protected synchronized Map<String, Object> getRecentEvents() {
        return store.get(EventCategory.RECENT);
    }

    protected synchronized Map<String, Object> getAllEvents() {
        return store.getAll();
    }

    protected synchronized Map<String, Object>getEventsFor(EventName eventName) {
        return store.getFor(eventName);
    }

    protected synchronized Map<String, Object>getEventsByType(EventCategory eventType) {
        return store.get(eventType);
    }

    protected synchronized Object getEventValue(EventCategory eventType, String propertyName) {
        return store.getValue(eventType, propertyName);
    }
}
