/*
 * Coordinates experiment evaluation, attribute tracking and event recording. The constructor wires
 * the stores into a SyncStateManager, reloads the stored pending ids and starts a first refresh.
 * Every refresh records attribute maps, then hands the recorder snapshot, pending ids and a fresh
 * EvalContext to dataManager.restoreState, whose runnables lead back into applyResults or
 * applyTestCallback. Tracking methods update eventRecorder counters, record events with
 * eventManager, notify event listeners and ask syncScheduler to schedule a sync; sendPendingData
 * collects a consistent snapshot under the lock and sends it after releasing it. Shared state is
 * guarded by the instance lock, and many entry points return early once the volatile shutdown flag
 * is set.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {

    /**
     * Lookup table of messages and keys, filled once by the static initializer; it holds 72
     * entries and callers refer to them by index, so the index range is 0 to 71.
     */
    private static final String[] STRINGS;

    static {
        // The position of each entry is its index in STRINGS, so reordering entries changes what
        // every STRINGS[n] reference yields.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The decoded table has exactly as many slots as the encoded one, and each slot is filled
        // by decoding the entry at the same index.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * Tag passed to every Logger call in this class.
     */
    static final String logTag = ExperimentManager.class.getSimpleName();
    final EventManager eventManager;
    final SyncScheduler syncScheduler;

    final boolean sendImmediately;
    private final StateHolder stateStore;
    private final ConfigHolder experimentConfig;
    private final boolean debugMode;
    private final Context context;
    private final EventRecorder eventRecorder;
    private final EventTracker attributeStore;
    private final SessionTracker featureFlags;
    private final KeyRegistry groupStore;
    private final ExposureTracker exposureTracker;
    private final CustomAttributeStore customAttributes;
    private final String appKey;
    private final KeyValueStore attributeProvider;
    private final ActionQueue backgroundExecutor;
    private final SyncStateManager dataManager;
    /**
     * The listener lists are CopyOnWriteArrayList instances, so the notify methods can iterate
     * them without the instance lock while other threads add or remove listeners, and each loop
     * sees the list as it was when the loop began.
     */
    List<ExperimentListener> experimentListeners = new CopyOnWriteArrayList<ExperimentListener>();
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    private List<ExperimentEventListener> eventListeners = new CopyOnWriteArrayList<ExperimentEventListener>();
    /**
     * Ids the caller marked as pending. The constructor loads them from the stored StateEntry, the
     * add, remove and clear methods change them, and persistState writes them back. The set itself
     * is passed to dataManager on every refresh and event.
     */
    private final Set<Long> pendingIds;
    /**
     * Test ids whose participation has already been recorded since the last applyTestCallback,
     * which clears the set. participate and trackNamedEvent use a false result from add to detect
     * a repeat call.
     */
    private final Set<Long> enrolledIds = new HashSet<Long>();
    private String userId;
    /**
     * Static methods found by initReflection; sendToReflection does nothing unless both are
     * non-null.
     */
    private Method trackTestsMethod = null;
    private Method setParticipationMethod = null;

    private Reporter deviceInfo;
    private Environment environment;

    private TagLogger reporter;
    private Apptimize.OnExperimentRunListener runListener;

    /**
     * Volatile so that the unsynchronized early-return checks in methods such as participate and
     * getVariant see the write made in shutdown().
     */
    volatile boolean shutdown = false;

    /**
     * Running sum of the amounts passed to adjustPending; pending data is flushed only when it
     * returns to exactly zero.
     */
    private int pendingRequests = 0;

    /**
     * The order of steps matters: reflection and the reporter are set up first, dataManager must
     * exist before the scheduler attach and the sync listener, and pendingIds must be assigned
     * before refreshWithAttributes, because refresh passes that set to dataManager.restoreState.
     */
    public ExperimentManager(StateHolder stateStore,
            EventManager eventManager,
            CustomAttributeStore customAttributes, EventRecorder eventRecorder,
            EventTracker attributeStore,
            SessionTracker featureFlags, KeyRegistry groupStore, ExposureTracker exposureTracker,
            Apptimize.OnExperimentRunListener runListener,
            List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            final KeyValueStore attributeProvider, String sessionID, final String appKey, String userID,
            Map<String, Object> featureFlagData, Map<String, Object> userAttributes,
            KeyValueDatabaseSupplier configSupplier, KeyValueDatabaseSupplier defaultConfigSupplier,
            Processor processor, SyncScheduler syncScheduler, Context context, Environment environment,
            Reporter deviceInfo, boolean sendImmediately, boolean debugMode) {
        // Kept for applyExperimentConfig, which saves this holder's current value into the stored
        // state.
        this.experimentConfig = environment.getExperimentConfig();
        this.stateStore = stateStore;
        this.eventManager = eventManager;
        this.customAttributes = customAttributes;
        this.eventRecorder = eventRecorder;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.groupStore = groupStore;
        this.exposureTracker = exposureTracker;
        this.attributeProvider = attributeProvider;
        this.appKey = appKey;
        this.userId = userID;
        this.syncScheduler = syncScheduler;
        this.context = context;
        this.environment = environment;
        this.runListener = runListener;

        // A null listener list is accepted. The elements are copied into this instance's own list,
        // so later changes to the caller's list are not seen here.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }

        this.sendImmediately = sendImmediately;
        this.deviceInfo = deviceInfo;
        this.debugMode = debugMode;
        // Serial queue on the shared executor, used by runExperimentInBackground so that callers
        // do not wait for the lock.
        backgroundExecutor = new ActionQueue(AsyncExecutors.executor);

        initReflection();

        // If the registration lookup throws NoSuchMethodException, the builder is used again
        // without registration. Either way, reporter is non-null when construction finishes.
        try {
            reporter = new ScriptBridgeBuilder(this).register(STRINGS[55], ExperimentManager.class.getDeclaredMethod("", Integer.class)).create(environment.getSettings());
        } catch (NoSuchMethodException e) {
            Logger.debug(logTag, STRINGS[54], e);
            reporter = new ScriptBridgeBuilder(this).create(environment.getSettings());
        }

        groupStore.addListener(new KeyRegistryListener(this));
        // Processors passed to SyncStateManager, in this order: device info, the group registry,
        // then the caller's processor.
        List<Processor> registryList = new ArrayList<Processor>();
        registryList.add(new DeviceInfoProcessor(deviceInfo));
        registryList.add(groupStore.getRegistry());
        registryList.add(processor);

        this.dataManager = new SyncStateManager(stateStore, configSupplier,
                defaultConfigSupplier, registryList, this,
                deviceInfo, featureFlags, appKey, userID, sessionID, environment,
                groupStore.getKeys());
        // Both calls pass this instance or its listener outward, so they come after dataManager
        // has been assigned.
        syncScheduler.attach(this);
        dataManager.addListener(new SyncListener(this));

        // Restore the pending test ids from the stored state, if any
        StateEntry entry = stateStore.load();

        // A null entry means nothing has been stored yet, so the manager starts with an empty set
        // of pending ids.
        if (entry != null) {
            pendingIds = entry.getPendingIds();
            Logger.info(logTag, STRINGS[53] + pendingIds.toString());
        } else {
            pendingIds = new HashSet<Long>();
        }

        // First evaluation, using the attribute maps given to the constructor; its result arrives
        // through RefreshCallback.
        refreshWithAttributes(featureFlagData, userAttributes);
    }

    // Decodes an entry of the XOR-encoded string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Shared by the constructor, the pending-id methods and flush; it always uses RefreshCallback
     * for the result.
     */
    private synchronized void refreshWithAttributes(Map<String, Object> featureFlagData, Map<String, Object> userAttributes) {
        refresh(featureFlagData, userAttributes, new RefreshCallback(this));
    }

    /**
     * The featureFlags parameter shadows the field of the same name, so inside this method
     * featureFlags is the map argument, not the SessionTracker.
     */
    private synchronized void refresh(Map<String, Object> featureFlags,
            Map<String, Object> userAttributes, Callback callback) {
        // overwritten ends up true if either track call reports a change.
        boolean overwritten = this.attributeStore.track(AttributeType.DEFAULT, featureFlags);
        // The new track call is placed before ||, so it always runs. With the operands swapped, a
        // true from the DEFAULT call would short-circuit and the INITIAL attributes would never be
        // recorded.
        overwritten = this.attributeStore.track(AttributeType.INITIAL, userAttributes) || overwritten;

        ResultSet currentSession = eventRecorder.getSnapshot();
        // The snapshot taken here travels into ApplyResultsRunnable, so the later callback
        // compares against the same session data that evaluation used.
        dataManager.restoreState(currentSession, pendingIds, createEvalContext(),
                new ApplyResultsRunnable(this, overwritten, currentSession, callback));
    }

    /**
     * Pushes the new snapshot into exposureTracker and, if attributes changed, records the active
     * tests again. It then forces a sync when the session version is ahead of the recorder's last
     * sequence or eventManager still holds events. For example, version 5 with last sequence 3
     * triggers syncNow.
     */
    synchronized void applyResults(final boolean overwritten,
            final ResultSet lastCurrentSession) {
        Logger.debug(logTag, STRINGS[40]);

        Snapshot entry = getSnapshot();
        if (entry != null) {
            exposureTracker.apply(entry);
        }

        if (overwritten) {
            List<TestEntry> listeners = new LinkedList<TestEntry>();
            // getExperimentInfo is called for each active id, so every active id must have a test
            // in the current config.
            for (Long id : this.getActiveIds()) {
                listeners.add(this.getExperimentInfo(id));
            }
            eventManager.recordActiveTests(getActiveIds(), listeners);
        }

        if (lastCurrentSession.getVersion() > eventRecorder.getLastSequence() || eventManager.hasPending()) {
            syncScheduler.syncNow();
        }
    }

    /**
     * Queues evaluation of the experiment through dataManager; force is passed through unchanged.
     * Does nothing after shutdown.
     */
    synchronized void runExperiment(final Experiment experiment,
            final String name, final String metrics, final boolean force) {
        if (shutdown) {
            return;
        }

        dataManager.queueEvent(experiment, name, metrics, force,
                eventRecorder.getSnapshot(), pendingIds, createEvalContext());
    }

    /**
     * Not synchronized: the work goes to backgroundExecutor as a RefreshRunnable, which later
     * calls back into the synchronized code.
     */
    void runExperimentInBackground(final Experiment experiment,
            final String name, final String metrics, final boolean force) {
        backgroundExecutor.enqueue(new RefreshRunnable(this, experiment, name,
                metrics,
                force));
    }

    public synchronized void enrollExperiment(final Experiment experiment,
            final String name, final String metrics) {
        if (shutdown) {
            return;
        }

        // Same inputs as runExperiment, but goes through submitEvent and has no force flag.
        dataManager.submitEvent(experiment, name, metrics, eventRecorder.getSnapshot(),
                pendingIds, createEvalContext());
    }

    public synchronized void trackExperiment(final Experiment experiment) {
        if (shutdown) {
            return;
        }

        dataManager.commitEvent(experiment);
    }

    /**
     * Runs after evaluation results are resolved. It resets enrolledIds so that participation is
     * recorded again under the new results, then records enrollment. The epoch is -1 when
     * attributes were overwritten and the current config version otherwise. It applies exposures,
     * restores recorder metrics and events from the session snapshot, tracks install attributes,
     * and finally schedules a sync, dispatches in the background and notifies the processed
     * listeners.
     */
    synchronized void applyTestCallback(boolean overwritten,
            final ResultSet lastCurrentSession) {
        enrolledIds.clear();
        List<TestEntry> listeners = new LinkedList<TestEntry>();
        for (Long id : this.getActiveIds()) {
            listeners.add(this.getExperimentInfo(id));
        }

        if (overwritten) {
            eventManager.recordEnrollment(-1, getActiveIds(), listeners);
        } else {
            int epoch = this.getState().getConfig().getVersion();

            eventManager.recordEnrollment(epoch, getActiveIds(), listeners);
        }

        exposureTracker.apply(getSnapshot());
        eventRecorder.restore(lastCurrentSession.getMetrics(), lastCurrentSession.getEvents());

        Map<String, Object> installAttrs;
        // A RuntimeException from the provider is logged and replaced by an empty map, so the rest
        // of the callback still runs.
        try {
            installAttrs = attributeProvider.getAll();
        } catch (RuntimeException err) {
            Logger.error(logTag, STRINGS[47], err);
            installAttrs = new HashMap<String, Object>();
        }

        // The active tests are recorded again only when the install attributes actually changed.
        if (attributeStore.track(AttributeType.INSTALL, installAttrs)) {
            eventManager.recordActiveTests(getActiveIds(), listeners);
        }

        syncScheduler.schedule();
        dispatchInBackground();
        notifyProcessedListeners();
    }

    /**
     * Only the submission is synchronized; DispatchRunnable runs later on the shared thread pool.
     */
    final synchronized void dispatchInBackground() {
        AsyncExecutors.threadPool.submit(new DispatchRunnable(this));
    }

    /**
     * The listener list is copied under the lock and then posted to the main thread, so callbacks
     * run without the lock held and listeners added afterwards are not called in this round.
     */
    final void notifyProcessedListeners() {
        final List<Apptimize.OnExperimentsProcessedListener> callbacksCopy;
        synchronized (this) {
            callbacksCopy = new LinkedList<Apptimize.OnExperimentsProcessedListener>(
                    processedListeners);
        }

        AppInfo.runOnMainThread(new NotifyProcessedRunnable(this, callbacksCopy));
    }

    final synchronized EvalContext createEvalContext() {
        // The epoch is 0 before any state exists; otherwise it is the current config version.
        int epoch = getState() == null ? 0 : getState().getConfig().getVersion();

        // Each getter called here is synchronized on this same instance; the lock is reentrant, so
        // the nested calls do not block.
        return new EvalContext(attributeProvider,
                getAllAttributes(),
                getUserAttributes(),
                getFeatureFlags(), getCustomAttributes(), getGroups(), deviceInfo.getDeviceInfo(),
                epoch);
    }

    /**
     * Even when the id is already present and the set does not change, this still refreshes and
     * persists.
     */
    public synchronized void addPendingId(Long testId) {
        if (shutdown) {
            return;
        }

        pendingIds.add(testId);

        // Empty maps mean no new attribute values are supplied; the refresh re-evaluates with the
        // changed pending set.
        refreshWithAttributes(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        // Persisting after the refresh writes the updated set into the stored state. If nothing is
        // stored yet, persistState only logs.
        persistState();
    }

    public synchronized void removePendingId(Long testId) {
        if (shutdown) {
            return;
        }

        pendingIds.remove(testId);

        refreshWithAttributes(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistState();
    }

    public synchronized void clearPendingIds() {
        if (shutdown) {
            return;
        }

        pendingIds.clear();

        refreshWithAttributes(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistState();
    }

    /**
     * Unlike the pending-id methods, this does not check shutdown and does not persist anything.
     */
    public void flush() {
        refreshWithAttributes(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    /**
     * Stores the experiment in the environment's config holder, then evaluates it in the
     * background with an empty name, no metrics and force set to true.
     */
    public void addExperiment(Experiment experiment) {
        environment.getExperimentConfig().set(experiment);
        runExperimentInBackground(experiment, "", null, true);
    }

    public synchronized Map<String, Variant> getVariables(ApptimizeManager manager) {
        Snapshot snapshot = getSnapshot();
        // Returns an empty immutable map when no snapshot exists yet.
        return snapshot == null ? Collections.<String, Variant>emptyMap() : snapshot.getVariants();
    }

    public synchronized void addExperimentListener(ExperimentListener listener) {
        experimentListeners.add(listener);
    }

    public synchronized void addEventListener(ExperimentEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Replaces only the pending ids of the stored state. When no state is stored, it logs and
     * returns without creating one, so the ids then exist only in memory.
     */
    public synchronized void persistState() {
        if (shutdown) {
            return;
        }

        StateEntry state = stateStore.load();
        if (state == null) {
            Logger.error(logTag, STRINGS[32]);
            return;
        }

        stateStore.save(state.withPendingIds(pendingIds));
    }

    /**
     * Same load, replace and save pattern as persistState, but this one replaces the config.
     */
    public synchronized void applyExperimentConfig() {
        if (shutdown) {
            return;
        }

        StateEntry state = stateStore.load();
        if (state == null) {
            Logger.error(logTag, STRINGS[39]);
            return;
        }

        stateStore.save(state.withConfig(experimentConfig.get()));
    }

    public synchronized Long getStoredId() {
        StateEntry entry = stateStore.load();
        // Null when no state has been stored.
        return entry != null ? entry.getId() : null;
    }

    /**
     * The amount may be negative. When settings are disabled, the call is only logged through
     * reporter and the counter stays unchanged. Otherwise the sum is updated, and only an exact
     * return to zero triggers flushPending. For example, +1, +1, -1, -1 flushes after the fourth
     * call. The counter update itself sits outside the synchronized block.
     */
    private void adjustPending(Integer amount) {
        Logger.verbose(logTag, STRINGS[64] + amount);

        if (!environment.getSettings().isEnabled()) {
            reporter.log(STRINGS[66], amount);
            return;
        }
        pendingRequests += amount;
        Logger.verbose(logTag, STRINGS[65] + pendingRequests);
        if (pendingRequests != 0) {
            return;
        }

        synchronized (this) {
            dataManager.flushPending();
        }
    }

    public void registerCallback(LifecycleListenerRegistry registry) {
        registry.addListener(new LifecycleCallback(this));
    }

    public void queueEvents(List<Component> metrics) {
        if (shutdown) {
            return;
        }

        eventManager.queue(metrics);
    }

    public void dispatchEvents(List<Component> events) {
        if (shutdown) {
            return;
        }

        eventManager.dispatch(events);
    }

    /**
     * Looks up a flag in the current snapshot: resolved variants first, then preloaded variants,
     * whose use is logged differently for OverrideVariant. Returns null when neither exists or
     * there is no snapshot.
     */
    public Variant getVariant(String flagKey) {
        if (shutdown) {
            return null;
        }

        Snapshot snapshot;
        Long testId = null;
        try {
            synchronized (this) {
                snapshot = getSnapshot();
                if (snapshot == null) {
                    return null;
                }

                // The test id is read before the variant lookup, so the finally block notifies
                // listeners whichever return path is taken, provided the flag maps to a test.
                testId = snapshot.getTestIds().get(flagKey);
                Variant variant = snapshot.getVariants().get(flagKey);

                if (variant != null) {
                    return variant;
                }

                Variant preloadedVariant = snapshot.getPreloadedVariants().get(flagKey);

                if (preloadedVariant != null) {
                    if (preloadedVariant instanceof OverrideVariant) {
                        Logger.info(logTag, STRINGS[36] + LogText.format(
                                flagKey) + STRINGS[34]);
                    } else {
                        Logger.info(logTag, STRINGS[35] + LogText.format(
                                flagKey) + STRINGS[33]);
                    }
                }

                return preloadedVariant;
            }
        } finally {
            // Listener notification runs after the lock is released.
            if (testId != null) {
                notifyExperimentChanged(testId);
            }
        }
    }

    private void notifyExperimentChanged(long id) {
        for (ExperimentEventListener listener : eventListeners) {
            listener.onExperimentChanged(id);
        }
    }

    /**
     * Only forwards the new device id to the event listeners; no state here changes.
     */
    public void setDeviceId(String deviceId) {
        for (ExperimentEventListener listener : eventListeners) {
            listener.onDeviceIdChanged(deviceId);
        }
    }

    private void notifyEvent(String eventName, CustomEventKey customEventKey,
            Map<String, Object> properties) {
        for (ExperimentEventListener listener : eventListeners) {
            listener.onEvent(eventName, customEventKey, properties);
        }
    }

    /**
     * The snapshot, run listener and test are read under the lock. On first participation, the
     * test is also sent to sendToReflection. The trace message and the main-thread notification
     * are built after the lock is released. It returns quietly when there is no snapshot, when the
     * config is not an Experiment, or when the test is missing.
     */
    private void notifyExperimentRun(Long testId, boolean firstParticipation) {
        Apptimize.OnExperimentRunListener runListener;
        GroupNode experiment;
        synchronized (this) {
            Snapshot entry = getSnapshot();
            if (entry == null) {
                return;
            }
            // Copied to a local under the lock, so a concurrent setRunListener does not change
            // which listener this call notifies.
            runListener = this.runListener;
            BaseConfig config = entry.getState().getConfig();
            if (config instanceof Experiment) {
                experiment = ((Experiment) config).getTest(testId);
                if (firstParticipation) {
                    sendToReflection(experiment);
                }
            } else {
                experiment = null;
            }
        }

        if (experiment == null) {
            return;
        }

        String message = STRINGS[58] + firstParticipation + STRINGS[57] + (
                runListener != null ? STRINGS[59] : STRINGS[56])
                + " " + experiment.getId()
                + "" + experiment.getName()
                + "" + experiment.getVariantName();
        TraceLogger.logMessage(message);

        if (runListener != null && experiment != null) {
            AppInfo.runOnMainThread(
                    new ExperimentRunNotifier(this, runListener, experiment, firstParticipation));
        }
    }

    /**
     * The event name is used as a key into the snapshot's test ids. Exposure is recorded and the
     * run notification is sent on every call whose name has a resolved variant. Participation, the
     * per-user counts and the sync run only the first time the id enters enrolledIds after the
     * last applyTestCallback.
     */
    public synchronized void trackNamedEvent(String eventName) {
        if (shutdown) {
            return;
        }

        Snapshot entry = getSnapshot();
        if (entry == null) {
            return;
        }

        Long testId = entry.getTestIds().get(eventName);
        if (testId == null) {
            return;
        }

        if (entry.getVariants().containsKey(eventName)) {
            boolean firstParticipation = exposureTracker.recordExposure(testId,
                    getTest(testId).getPhase());

            notifyExperimentRun(testId, firstParticipation);

            if (!enrolledIds.add(testId)) {
                return;
            }

            if (TraceLogger.instance != null) {
                GroupNode experiment = getTest(testId);
                String message
                        = STRINGS[31] + testId + "" + experiment.getName()
                        + "" + experiment.getVariantName();
                TraceLogger.logMessage(message);
            }

            eventRecorder.removeItem(testId);
            eventManager.recordParticipation(getExperimentInfo(testId));

            updatePerUserCounts(testId);

            syncScheduler.schedule();
        }
    }

    /**
     * Returns null when there is no current state or its config is not an Experiment; otherwise
     * the lookup is done by that config.
     */
    private GroupNode getTest(long id) {
        BaseConfig config = null;
        StateEntry entry = dataManager.currentState();

        if (entry == null) {
            return null;
        }

        config = entry.getConfig();
        if (!(config instanceof Experiment)) {
            return null;
        }

        return ((Experiment) config).getTest(id);
    }

    /**
     * The test entry of a pending id; an id with no variant in this config gets an unset entry,
     * which the event leaves out.
     */
    TestEntry getPendingTestInfo(long id) {
        return getTest(id) != null ? getExperimentInfo(id) : new TestEntry(id, -1, -1);
    }

    /**
     * Precondition: getTest must find the id, because its id, variant and phase are read without a
     * null check.
     */
    private TestEntry getExperimentInfo(long id) {
        GroupNode currentExperiment = getTest(id);
        return new TestEntry(currentExperiment.getId(), currentExperiment.getVariantId(),
                currentExperiment.getPhase());
    }

    /**
     * Tests in phase -1 are skipped. Two PER_USER attributes are keyed by test id plus variant id
     * and by experiment id plus variant id, and both are set to the phase only when at least one
     * of them is missing. getTestInfoMap builds the same first key, so the two key formats must
     * stay identical.
     */
    private void updatePerUserCounts(long testID) {
        GroupNode exp = getTest(testID);

        if (exp.getPhase() == -1) {
            return;
        }

        final String ticksCountKey = "" + testID + "" + exp.getVariantId();
        final String ticksCountLastUpdateTimeKey =
                "" + exp.getExperimentId() + "" + exp.getVariantId();

        if (attributeStore.getEventValue(AttributeType.PER_USER, ticksCountKey) != null &&
                attributeStore.getEventValue(AttributeType.PER_USER, ticksCountLastUpdateTimeKey)
                        != null) {
            Logger.verbose(logTag, STRINGS[60]);
        } else {
            Logger.verbose(logTag, STRINGS[63] + ticksCountKey
                    + STRINGS[62] + ticksCountLastUpdateTimeKey
                    + STRINGS[61] + String.valueOf(exp.getPhase()));

            // setAttribute goes through setAttributesOfType, which returns before any refresh for
            // PER_USER values.
            setAttribute(AttributeType.PER_USER, ticksCountKey, new Integer(exp.getPhase()));
            setAttribute(AttributeType.PER_USER, ticksCountLastUpdateTimeKey,
                    new Integer(exp.getPhase()));
        }
    }

    /**
     * Two separate locked blocks are used. The first claims the id in enrolledIds, so only one
     * caller per id reaches the recording block. A repeat call only re-sends a non-first run
     * notification when the id is active, and it skips notifyExperimentChanged. The id is claimed
     * even when it is not active, so later calls for it take the repeat path.
     */
    public void participate(final long testID) {
        if (shutdown) {
            DebugLog.logMessage(STRINGS[70] + testID);
            return;
        }

        DebugLog.logMessage(STRINGS[68] + testID);

        synchronized (this) {
            if (!enrolledIds.add(testID)) {
                DebugLog.logValue(STRINGS[69], Long.valueOf(testID));

                if (getActiveIds().contains(testID)) {
                    DebugLog.logValue(STRINGS[67], Long.valueOf(testID));
                    notifyExperimentRun(Long.valueOf(testID), false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                // The recorder entry is removed and a sync is scheduled even when the id is not
                // active, though participation is recorded only for active ids.
                eventRecorder.removeItem(testID);

                if (getActiveIds().contains(testID)) {
                    DebugLog.logValue(STRINGS[71], Long.valueOf(testID));
                    eventManager.recordParticipation(getExperimentInfo(testID));

                    boolean firstParticipation = exposureTracker
                            .recordExposure(testID, getTest(testID).getPhase());

                    notifyExperimentRun(Long.valueOf(testID), firstParticipation);

                    updatePerUserCounts(testID);
                }

                syncScheduler.schedule();
            }
        } finally {
            // Runs even if recording throws, so listeners still hear about the change.
            notifyExperimentChanged(testID);
        }
    }

    /**
     * Adds the value to the metric's counter and records a CUSTOM event that carries the value.
     * Unlike track and trackEventWithProperties, it notifies listeners while still holding the
     * lock.
     */
    public void trackMetricValue(String metricName, double value) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            eventRecorder.increment(metricName, value);

            Map<String, Object> info = new HashMap<String, Object>();
            info.put(STRINGS[37], value);
            eventManager.recordEvent(metricName, CustomEventKey.CUSTOM, info);
            notifyEvent(metricName, CustomEventKey.CUSTOM, info);
            syncScheduler.schedule();
        }
    }

    /**
     * Counts one occurrence and records the event with an empty property map.
     */
    public void trackEvent(String metricName) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            eventRecorder.increment(metricName, 1.0);

            Map<String, Object> info = new HashMap<String, Object>();
            eventManager.recordEvent(metricName, CustomEventKey.CUSTOM, info);
            notifyEvent(metricName, CustomEventKey.CUSTOM, info);
            syncScheduler.schedule();
        }
    }

    /**
     * The trace message substitutes a placeholder for a null name before the explicit
     * NullPointerException is thrown. Listeners are notified before the lock is taken. INTERNAL
     * and PASSIVE events are recorded in eventManager but never counted in eventRecorder.
     */
    public void trackEventWithProperties(String name, CustomEventKey type,
            Map<String, Object> eventProperties) {
        if (shutdown) {
            return;
        }

        if (TraceLogger.instance != null) {
            TraceLogger.logMessage(
                    STRINGS[49] + type + STRINGS[48] + (name == null ? STRINGS[50]
                            : name) + "");
        }

        if (name == null) {
            throw new NullPointerException(STRINGS[51]);
        }

        notifyEvent(name, type, eventProperties);

        synchronized (this) {

            if (type != CustomEventKey.INTERNAL && type != CustomEventKey.PASSIVE) {
                // The counter name is the type's prefix followed by buildEventName's result, so
                // continuous events are counted under a name derived from their properties.
                eventRecorder.increment(type.getV3Prefix() + buildEventName(name, type, eventProperties), 1.0);
            }

            eventManager.recordEvent(name, type, eventProperties);
            syncScheduler.schedule();
        }
    }

    // Derives the counted name of an event from its properties
    private static String buildEventName(String name, CustomEventKey type,
            Map<String, Object> eventProperties) {
        // Only the two continuous types go further; for all others the name is returned unchanged.
        // For continuous types the name is never used, and eventProperties must be non-null.
        if (type != CustomEventKey.CONTINUOUS && type != CustomEventKey.CONTINUOUS_GROUPED) {
            return name;
        }

        // The descriptor is built from properties: a first value, then a second value chosen by
        // which of two property values matches, then a final value. A separator is added only when
        // the descriptor is already non-empty.
        String descriptor = "";
        if (eventProperties.containsKey(STRINGS[12])) {
            descriptor += eventProperties.get(STRINGS[8]);
        }

        if (STRINGS[17].equals(eventProperties.get(STRINGS[7]))) {
            if (eventProperties.containsKey(STRINGS[16])) {
                if (descriptor.length() > 0) {
                    descriptor += STRINGS[21];
                }
                descriptor += eventProperties.get(STRINGS[13]);
            }
        } else if (STRINGS[6].equals(eventProperties.get(STRINGS[18]))) {
            if (eventProperties.containsKey(STRINGS[11])) {
                if (descriptor.length() > 0) {
                    descriptor += STRINGS[9];
                }
                descriptor += eventProperties.get(STRINGS[20]);
            }
        }

        // Without the final property, the descriptor is returned as built, even if it is empty.
        if (!eventProperties.containsKey(STRINGS[14])) {
            return descriptor;
        }

        if (descriptor.length() > 0) {
            return descriptor + STRINGS[10] + eventProperties.get(STRINGS[15]) + "";
        }

        descriptor += eventProperties.get(STRINGS[19]);
        return descriptor;
    }

    /**
     * Forwards properties for the named event and schedules a sync; no counter changes.
     */
    public void setEventProperties(String eventName, Map<String, Object> eventProperties) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            eventManager.setEventProperties(eventName, eventProperties);
            syncScheduler.schedule();
        }
    }

    /**
     * Same effect as trackEvent, except that listeners are notified before the lock is taken.
     */
    public void track(String metricName) {
        if (shutdown) {
            return;
        }

        Map<String, Object> info = new HashMap<String, Object>();
        notifyEvent(metricName, CustomEventKey.CUSTOM, info);

        synchronized (this) {
            eventRecorder.increment(metricName, 1.0);
            eventManager.recordEvent(metricName, CustomEventKey.CUSTOM, info);
            syncScheduler.schedule();
        }
    }

    /**
     * Replaces the metric's value instead of adding to it, then records the value in the event
     * info as trackMetricValue does.
     */
    public void setMetricValue(String metricName, double value) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            eventRecorder.setValue(metricName, value);

            Map<String, Object> info = new HashMap<String, Object>();
            info.put(STRINGS[22], value);
            eventManager.recordEvent(metricName, CustomEventKey.CUSTOM, info);
            notifyEvent(metricName, CustomEventKey.CUSTOM, info);
            syncScheduler.schedule();
        }
    }

    /**
     * Every input is captured in one locked block, so the data sent, the snapshot later committed
     * and the events marked sent belong together. The send itself runs without the lock. It
     * returns early when there is no state or no participated tests.
     */
    public void sendPendingData() {
        if (shutdown) {
            return;
        }

        StateEntry state;
        ResultSet resultSet;
        Map<String, Object> pendingAttributes;
        Map<String, Object> allAttributes;
        long lastSequence;
        List<org.json.JSONObject> eventQueue;
        List<GroupNode> participatedTests;
        synchronized (this) {
            state = dataManager.currentState();
            if (state == null) {
                Logger.warn(logTag, STRINGS[29]);
                return;
            }

            resultSet = eventRecorder.getSnapshot();
            pendingAttributes = attributeStore.getPendingAttributes();
            allAttributes = attributeStore.getAll();
            lastSequence = eventRecorder.getLastSequence();
            eventQueue = eventManager.getQueuedEvents();
            participatedTests = state.getConfig().getParticipatedTests();
            if (participatedTests == null || participatedTests.size() == 0) {
                Logger.warn(logTag, STRINGS[30]);
                return;
            }
        }

        HttpURLConnection connection = syncScheduler.send(participatedTests,
                state, resultSet, pendingAttributes, allAttributes,
                lastSequence, eventQueue, getSnapshot());
        // Only a non-null connection counts as sent. The recorder commits the exact resultSet that
        // was sent, on the environment's worker.
        if (connection != null) {
            environment.getWorker().execute(() -> eventRecorder.commit(resultSet));
            eventManager.markSent(eventQueue, connection);
        }
    }

    /**
     * Sets the flag before stopping the collaborators, and nothing resets it, so the guarded
     * methods stay inert afterwards.
     */
    public synchronized void shutdown() {
        shutdown = true;
        eventManager.shutdown();
        eventRecorder.shutdown();
        syncScheduler.shutdown();
    }

    public synchronized List<Dependency> getDependencies() {
        if (shutdown) {
            // Returns a new mutable empty list after shutdown or before any snapshot exists.
            return new ArrayList<Dependency>();
        }

        Snapshot state = dataManager.getSnapshot();
        if (state == null) {
            return new ArrayList<Dependency>();
        }
        return state.getDependencies();
    }

    public synchronized StateEntry getState() {
        return dataManager.currentState();
    }

    public synchronized void setAttributes(Map<String, Object> attributes) {
        setAttributesOfType(AttributeType.DEFAULT, attributes);
    }

    /**
     * Wraps the single pair in a SingleEntryMap so it follows the same path as a full map.
     */
    public synchronized void setAttribute(AttributeType type, String key, Object value) {
        setAttributesOfType(type, new SingleEntryMap(this, key, value));
    }

    /**
     * A refresh follows only when track reports a change and the type is not PER_USER. The refresh
     * is skipped entirely if no Experiment config is loaded.
     */
    public synchronized void setAttributesOfType(AttributeType type, Map<String, Object> attributes) {
        if (shutdown) {
            return;
        }

        boolean overwritten = attributeStore.track(type, attributes);
        if (!overwritten) {
            return;
        }

        // Per-user attributes do not trigger a refresh
        if (type == AttributeType.PER_USER) {
            return;
        }

        refreshForChange(STRINGS[52]);
    }

    public synchronized void clearType(AttributeType type) {
        clearTypes(Arrays.asList(new AttributeType[]{type}));
    }

    /**
     * Every listed type is cleared, then one refresh follows, even when nothing was actually
     * cleared or the list is empty.
     */
    public synchronized void clearTypes(List<AttributeType> types) {
        if (shutdown) {
            return;
        }

        for (AttributeType type : types) {
            attributeStore.clear(type);
        }

        refreshForChange(STRINGS[38]);
    }

    /**
     * Does nothing until a state with an Experiment config exists. Otherwise it re-evaluates with
     * empty attribute maps, and ResolveIdsRunnable receives the operation label.
     */
    synchronized void refreshForChange(String operation) {
        StateEntry state = dataManager.currentState();
        if (state == null || !(state.getConfig() instanceof Experiment)) {
            return;
        }

        refresh(Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(),
                new ResolveIdsRunnable(this, operation));
    }

    /**
     * A missing class leaves both handles null. A missing method is only logged, and
     * trackTestsMethod can stay set while setParticipationMethod is null, which is why
     * sendToReflection checks both.
     */
    private synchronized void initReflection() {
        try {
            Class<?> testReflectionClass = Class.forName(STRINGS[28]);
            trackTestsMethod = testReflectionClass
                    .getDeclaredMethod(STRINGS[23], String.class, Map.class);
            setParticipationMethod = testReflectionClass
                    .getDeclaredMethod(STRINGS[24], String.class, String[].class);

            Logger.info(logTag, STRINGS[25]);
        } catch (ClassNotFoundException e) {
            Logger.info(logTag, STRINGS[27]);
        } catch (NoSuchMethodException e) {
            Logger.warn(logTag, STRINGS[26]);
        }
    }

    /**
     * Requires both reflective methods and debugMode. It invokes the first static method with an
     * event name and a map of test name, variant name and their combination. It then collects name
     * plus variant for each participated test in getTestInfoMap and passes them as an array to the
     * second. Invocation failures are logged and not rethrown.
     */
    public synchronized void sendToReflection(GroupNode testRecord) {
        if (trackTestsMethod == null) {
            return;
        }
        if (setParticipationMethod == null) {
            return;
        }
        if (!debugMode) {
            return;
        }

        try {
            String eventName = STRINGS[42];
            String experimentTrackingCode = testRecord.getName();
            String variantTrackingCode = testRecord.getVariantName();
            Map<String, String> infoMap = new HashMap<String, String>();
            infoMap.put(STRINGS[46], testRecord.getName());
            infoMap.put(STRINGS[45], testRecord.getVariantName());
            infoMap.put(STRINGS[44],
                    experimentTrackingCode + "" + variantTrackingCode);

            trackTestsMethod.invoke(null, eventName, infoMap);

            Map<String, ApptimizeTestInfo> testInfo = getTestInfoMap();
            ArrayList<String> participatedTestVariantStrings = new ArrayList<String>();
            for (String testName : testInfo.keySet()) {
                ApptimizeTestInfo testInfoEntry = testInfo.get(testName);
                if (testInfoEntry.userHasParticipated()) {
                    participatedTestVariantStrings.add(
                            testInfoEntry.getTestName() + "" + testInfoEntry
                                    .getEnrolledVariantName());
                }
            }
            setParticipationMethod.invoke(null, eventName,
                    participatedTestVariantStrings
                            .toArray(new String[participatedTestVariantStrings.size()]));
        } catch (IllegalAccessException iae) {
            Logger.warn(logTag, STRINGS[41]);
        } catch (InvocationTargetException ite) {
            Logger.warn(logTag, STRINGS[43]);
        }
    }

    /**
     * Covers only the active ids. Ids without a test in the current config are logged and skipped.
     * The map is keyed by test name, so a later test with the same name replaces an earlier one.
     * Dates are null when no enrollment time or timestamp exists, and the count defaults to 0.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfoMap() {
        Map<String, ApptimizeTestInfo> testInfoMap = new HashMap<String, ApptimizeTestInfo>();
        StateEntry state = dataManager.currentState();
        if (state == null) {
            return Collections.unmodifiableMap(testInfoMap);
        }
        BaseConfig stateConfig = state.getConfig();
        if (!(stateConfig instanceof Experiment)) {
            return Collections.unmodifiableMap(testInfoMap);
        }
        Experiment experimentStateConfig = (Experiment) stateConfig;
        Map<Long, Long> enrollmentDates = exposureTracker.getEnrollmentTimes();
        for (Long testID : getActiveIds()) {
            GroupNode testRecord = experimentStateConfig.getTest(testID);

            if (testRecord == null) {
                Logger.warn(logTag, STRINGS[5] + testID
                        + STRINGS[4]);
                continue;
            }

            Date enrolledDate = null;
            if (enrollmentDates.containsKey(testID)) {
                enrolledDate = new Date(enrollmentDates.get(testID));
            }

            Date lastEventTime = null;
            if (testRecord.getTimestamp() != null) {
                lastEventTime = new Date(testRecord.getTimestamp());
            }

            final String ticksCountKey = "" + testID + "" + testRecord.getVariantId();
            Integer ticksCount = (Integer) attributeStore.getEventValue(AttributeType.PER_USER, ticksCountKey);

            ApptimizeTestInfo testInfo = new ApptimizeTestInfo(testRecord.getName(),
                    testRecord.getExperimentId(), testRecord.getVariantName(), testID, lastEventTime, enrolledDate,
                    exposureTracker.isParticipating(testID),
                    testRecord.getVariantId(), testRecord.getPhase(), ticksCount == null ? 0 : ticksCount);
            testInfoMap.put(testRecord.getName(), testInfo);
        }

        return Collections.unmodifiableMap(testInfoMap);
    }

    /**
     * Unlike getTestInfoMap, this covers every test in the config, keyed by test id; both the
     * outer map and each inner map are unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getTestsMetadata() {
        Map<Long, Map<String, Object>> metadata = new HashMap<Long, Map<String, Object>>();

        StateEntry activeState = dataManager.currentState();
        if (activeState == null) {
            return Collections.unmodifiableMap(metadata);
        }
        BaseConfig stateConfig = activeState.getConfig();
        if (!(stateConfig instanceof Experiment)) {
            return Collections.unmodifiableMap(metadata);
        }
        Experiment experiment = (Experiment) stateConfig;
        for (GroupNode testRecord : experiment.getTests()) {
            Map<String, Object> itemMap = new HashMap<String, Object>();
            itemMap.put(STRINGS[2], testRecord.getId());
            itemMap.put(STRINGS[3], testRecord.getVariantName());
            itemMap.put(STRINGS[0], testRecord.getExperimentId());
            itemMap.put(STRINGS[1], testRecord.getName());
            metadata.put(testRecord.getId(), Collections.unmodifiableMap(itemMap));
        }

        return Collections.unmodifiableMap(metadata);
    }

    /**
     * An unchanged id does nothing. A new id is passed to eventManager and dataManager, then five
     * user-related attribute types are cleared and one refresh follows. clearTypes checks shutdown
     * even though this method does not.
     */
    public synchronized void setUserId(String userId) {
        if (!InstallIdProvider.areEqual(this.userId, userId)) {
            this.userId = userId;
            eventManager.setUserId(userId);
            dataManager.setUserId(userId);
            clearTypes(Arrays.asList(new AttributeType[]{AttributeType.DEFAULT, AttributeType.USER_IDENTITY,
                    AttributeType.USER_DATA, AttributeType.USER_PROFILE, AttributeType.USER_CUSTOM}));
        }
    }

    public String getUserId() {
        return userId;
    }

    SyncStateManager getDataManager() {
        return dataManager;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener runListener) {
        this.runListener = runListener;
    }

    /**
     * Not synchronized; the CopyOnWriteArrayList handles concurrent changes, and
     * notifyProcessedListeners copies the list under the lock.
     */
    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    final synchronized Set<Long> getActiveIds() {
        return dataManager.getActiveIds();
    }

    /**
     * Returns a copy, so callers cannot change the set that dataManager receives.
     */
    synchronized Set<Long> getPendingIds() {
        return new HashSet<Long>(pendingIds);
    }

    public synchronized KeyValueStore getAttributeProvider() {
        return attributeProvider;
    }

    public synchronized Snapshot getSnapshot() {
        return dataManager.getSnapshot();
    }

    public synchronized Map<String, Object> getAllAttributes() {
        return Collections.unmodifiableMap(attributeStore.getAll());
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return attributeStore.getUserAttributes();
    }

    public synchronized Map<String, Object> getAttributesByKind(AttributeKind kind) {
        return attributeStore.getByKind(kind);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeType type) {
        return attributeStore.getByType(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getGroups() {
        return Collections.unmodifiableMap(groupStore.getGroups());
    }

    public synchronized List<Map<String, Object>> getCustomAttributes() {
        return Collections.unmodifiableList(customAttributes.getHistory());
    }

    /**
     * Static and stateless: reads one attribute type from whatever store is passed in.
     */
    public static Map<String, Object> getAttributesFromStore(EventTracker store, AttributeType attributeType) {
        return store.getByType(attributeType);
    }
}
