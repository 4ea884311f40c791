package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Sequences experiment states for processing and keeps the resulting snapshot.
 */
public class SyncStateManager implements Checksummable {

  private static final String[] STRINGS = decode(new String[] {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
  });

  static final String TAG = SyncStateManager.class.getSimpleName();

  private final List<Processor> processors;
  private final Reporter reporter;
  private final SessionTracker sessionTracker;
  private final Environment sdkContext;

  // Update count at which a pending state is rolled back.
  private static final int UNCOMMITTED_UPDATE_RETRIES = 2;

  /**
   * Current experiment state.
   */
  StateHolder currentState;
  private final StateHolder baseState;
  private final StateHolder defaultState;

  final ExperimentManager experimentManager;

  /**
   * Last stored snapshot.
   */
  private Snapshot snapshot;

  private KeyValueDatabaseSupplier cacheFactory;

  /**
   * Registered listeners.
   */
  List<ResultsListener> listeners = new CopyOnWriteArrayList<ResultsListener>();

  private final String appKey;
  private final String sessionId;
  private String userId;

  private ProcessChannel scriptBridge;
  private int updateCount = 0;

  private KeySetProvider keySetProvider;

  /**
   * @param stateHolder           state holder used as base and initial current state
   * @param cacheFactory          source of the cached snapshot
   * @param configurationSupplier source of the default state
   * @param processors            ordered processing steps
   * @param experimentManager     runs experiments
   * @param reporter              receives the built settings
   * @param sessionTracker        tracks the session of processed experiments
   * @param appKey                client config key
   * @param userId                current user id
   * @param sessionId             current session id
   * @param sdkContext            runtime environment
   * @param keySetProvider        supplies keys for the evaluation context
   */
  public SyncStateManager(final StateHolder stateHolder,
                          final KeyValueDatabaseSupplier cacheFactory,
                          final KeyValueDatabaseSupplier configurationSupplier,
                          final List<Processor> processors,
                          final ExperimentManager experimentManager,
                          final Reporter reporter,
                          final SessionTracker sessionTracker,
                          final String appKey,
                          String userId,
                          final String sessionId,
                          final Environment sdkContext,
                          final KeySetProvider keySetProvider) {

    this.currentState = stateHolder;
    this.baseState = stateHolder;
    this.cacheFactory = cacheFactory;
    this.processors = processors;
    this.experimentManager = experimentManager;
    this.reporter = reporter;
    this.sessionTracker = sessionTracker;
    this.appKey = appKey;
    this.sessionId = sessionId;
    this.sdkContext = sdkContext;
    this.keySetProvider = keySetProvider;
    setUserId(userId);

    Logger.debug(TAG, STRINGS[4]);

    this.defaultState = new StateHolder(configurationSupplier, sdkContext, true);
    if (this.defaultState.getEntry() != null) {
      this.currentState = this.defaultState;
      this.defaultState.persist();
    }

    try {
      this.scriptBridge = new ScriptBridgeBuilder(this).register(STRINGS[5],
          SyncStateManager.class.getDeclaredMethod(
              "",
              Map.class,
              Map.class,
              Map.class,
              Map.class,
              Set.class,
              Set.class,
              List.class))
          .register(STRINGS[6], SyncStateManager.class.getDeclaredMethod(""))
          .register(STRINGS[3], SyncStateManager.class.getDeclaredMethod("", Map.class))
          .build(sdkContext.getScriptEngine());
    } catch (NoSuchMethodException e) {
      Logger.error(TAG, STRINGS[2], e);
      this.scriptBridge = new ScriptBridgeBuilder(this).build(sdkContext.getScriptEngine());
    }
    setUserId(userId);
  }

  /**
   * Reverses the XOR masking of the string table.
   */
  private static String[] decode(final String[] masked) {
    final String[] result = new String[masked.length];
    for (int index = 0; index < masked.length; index++) {
      final char[] chars = masked[index].toCharArray();
      for (int position = 0; position < chars.length; position++) {
        chars[position] = (char) (chars[position] ^ maskAt(position));
      }
      result[index] = new String(chars).intern();
    }
    return result;
  }

  private static int maskAt(final int position) {
    switch (position % 5) {
      case 0:
        return 109;
      case 1:
        return 85;
      case 2:
        return 81;
      case 3:
        return 127;
      default:
        return 7;
    }
  }

  /**
   * Checksum of the active ids and keys of the current snapshot.
   */
  @Override
  public synchronized long checksum() {
    final Adler32 checksum = new Adler32();
    Set<Long> active = new HashSet<Long>();
    Set<String> keys = new HashSet<String>();
    if (snapshot != null) {
      active = snapshot.getActiveIds();
      keys = snapshot.getKeys();
    }

    IoUtil.update(checksum, IoUtil.toBytes(active));
    IoUtil.update(checksum, IoUtil.toBytes(keys));

    return checksum.getValue();
  }

  @Override
  public void pause() { }

  @Override
  public void start() { }

  @Override
  public void flush() { }

  /**
   * Queues an event for the given experiment, or stores it in the base state while another
   * state is pending.
   *
   * @param config  experiment details
   * @param name    event name
   * @param metrics event metrics
   * @param results previous result set
   * @param ids     triggered ids
   * @param ctx     evaluation context
   */
  public synchronized void submitEvent(final Experiment config,
                          final String name,
                          final String metrics,
                          final ResultSet results,
                          final Set<Long> ids,
                          final EvalContext ctx) {

    if (!isPending()) {
      queueEvent(config, name, metrics, false, results, ids, ctx);
      return;
    }
    final StateEntry entry = new StateEntry(
        sessionId,
        name,
        metrics,
        sdkContext.getScheduler().currentTime(),
        config,
        ids,
        InstallIdProvider.getInstallId());

    baseState.setEntry(entry);
  }

  /**
   * Reprocesses the current state, or runs the callback directly when there is none.
   *
   * @param results previous result set
   * @param ids     triggered ids
   * @param context evaluation context
   * @param onUpdateCallback callback to run when the update is done
   */
  public synchronized void restoreState(final ResultSet results,
                            final Set<Long> ids,
                            final EvalContext context,
                            final Callback onUpdateCallback) {

    final StateEntry currentEntry = currentState.getEntry();
    if (currentEntry != null) {
      final BaseConfig cfg = currentEntry.getConfig();

      if (cfg instanceof Experiment) {
        runPrepare(cfg, new RestoreCallback(this, cfg, results, currentEntry, ids, context,
            onUpdateCallback));
      } else {
        // Loading the cached snapshot touches the disk.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
          snapshot = SnapshotLoader.load(cacheFactory.get(), sdkContext);
        } finally {
          StrictMode.setThreadPolicy(oldPolicy);
        }
        runPrepare(cfg, new BundledRestoreCallback(this, onUpdateCallback));
      }
    } else {
      Logger.warn(TAG, STRINGS[0]);
      onUpdateCallback.run();
    }
  }

  /**
   * Processes the config unless the current state already has a newer version.
   */
  synchronized void handleUpdate(final BaseConfig config,
                                         final ResultSet results,
                                         final StateEntry entry,
                                         final Set<Long> ids,
                                         final EvalContext context) {
    final StateEntry latest = currentState();
    if (latest == null || latest.getConfig().getVersion() <= config.getVersion()) {
      tryProcessEvent((Experiment) config, results, entry, ids, context);
    }
  }

  /**
   * Evaluates the config; one that cannot be evaluated (a rule's key set with no template) is
   * reported and gives false.
   */
  synchronized boolean tryProcessEvent(final Experiment config,
                                       final ResultSet results,
                                       final StateEntry state,
                                       final Set<Long> triggeredIds,
                                       final EvalContext context) {
    try {
      processEvent(config, results, state, triggeredIds, context);
      return true;
    } catch (ConfigException e) {
      Logger.error(TAG, STRINGS[17], e);
      sdkContext.getErrorReporter().report(EventType.PARSE_ERROR, e);
      return false;
    }
  }

  /**
   * Sets the current user id.
   */
  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Creates a frame running the processors for a given config.
   *
   * @param config     config to process
   * @param processors ordered processing steps
   * @param onComplete action to run when the frame exits
   * @return runnable frame
   */
  static Callback createProcessTask(final BaseConfig config,
                                                  final ProcessorList<Processor> processors,
                                                  final Callback onComplete) {

    return new ProcessRunnable(processors, onComplete, config);
  }

  /**
   * Creates a frame running the processors for a given config before loading it.
   *
   * @param config     config to process
   * @param processors ordered processing steps
   * @param onComplete action to run when the frame exits
   * @return runnable frame
   */
  static Callback createPrepareTask(final BaseConfig config,
                                                  final ProcessorList<Processor> processors,
                                                  final Callback onComplete) {

    return new PreprocessRunnable(processors, onComplete, config);
  }

  /**
   * Runs the process frame with this manager's processors.
   *
   * @param config     config to process
   * @param onComplete action to run when the frame exits
   */
  private void runProcess(final BaseConfig config, final Callback onComplete) {
    createProcessTask(config, ProcessorList.of(processors), onComplete).run();
  }

  /**
   * Runs the prepare frame with this manager's processors.
   *
   * @param config     config to process
   * @param onComplete action to run when the frame exits
   */
  private void runPrepare(final BaseConfig config, final Callback onComplete) {
    createPrepareTask(config, ProcessorList.of(processors), onComplete).run();
  }

  /**
   * Counts updates while a state is pending: the first persists the current state, the second
   * rolls back.
   */
  void flushPending() {
    if (sdkContext.getScriptEngine().isAvailable() && isPending()) {
      updateCount++;
      if (updateCount == UNCOMMITTED_UPDATE_RETRIES) {
        rollback();
      } else if (updateCount == 1) {
        currentState.persist();
      }
    }
  }

  public void commitEvent(final Experiment config) {
    synchronized (this) {
      updateCount = 0;

      Logger.debug(TAG, STRINGS[14]);

      currentState = baseState;
      currentState.persist();
      currentState.activate();
    }
    experimentManager.runExperimentInBackground(config, "", null, true);
    try {
      scriptBridge.invoke(
          STRINGS[13],
          checksum(),
          new Object[]{
              JsonUtils.toMap(config.toJson())});
    } catch (JSONException e) {
      Logger.error(TAG, STRINGS[12], e);
      sdkContext.getErrorReporter().report(EventType.PARSE_ERROR, e);
    }
  }

  /**
   * Switches back to the base state and runs its experiment again.
   */
  public void rollback() {
    StateEntry entry = null;
    BaseConfig config = null;

    synchronized (this) {
      currentState.persist();
      currentState = baseState;
      entry = currentState.getEntry();
      if (entry != null) {
        config = entry.getConfig();
      }
    }
    if (config instanceof Experiment) {
      experimentManager.runExperimentInBackground(
          (Experiment) config,
          entry.getName(),
          entry.getMetrics(),
          true);
    }
    scriptBridge.invoke(STRINGS[11], checksum(), new Object[] {null});
  }

  /**
   * Commits the received config, or rolls back when there is none.
   */
  public void onConfigReceived(final Map<Object, Object> response) {
    if (response == null) {
      rollback();
    } else {
      Experiment config = null;
      try {
        config = Experiment.fromJson(JsonUtils.toJsonObject(response), sdkContext);
      } catch (JSONException | ConfigException e) {
        Logger.error(TAG, STRINGS[17], e);
        sdkContext.getErrorReporter().report(EventType.PARSE_ERROR, e);
      }

      if (config != null) {
        commitEvent(config);
      }
    }
  }

  /**
   * Stores the event in the current state, or processes it when forced or newer.
   *
   * @param config     experiment details
   * @param name       event name
   * @param metrics    event metrics
   * @param commit     forces processing
   * @param results    previous result set
   * @param ids        triggered ids
   * @param ctx        evaluation context
   */
  synchronized void queueEvent(final Experiment config,
                     final String name,
                     final String metrics,
                     final boolean commit,
                     final ResultSet results,
                     final Set<Long> ids,
                     final EvalContext ctx) {

    final StateEntry latest = currentState.getEntry();
    final StateEntry state = new StateEntry(
        sessionId, name, metrics, sdkContext.getScheduler().currentTime(), config, ids,
        InstallIdProvider.getInstallId());

    if (!commit && !isNewer(latest, state)) {
      currentState.setEntry(state);
      return;
    }
    runProcess(config, new QueuedEventCallback(this, config.getVersion(), state, config, results, ids, ctx));
  }

  /**
   * Converts variants to plain maps.
   *
   * @param source variants by name
   * @return plain maps by name
   */
  private static Map<String, Map<Object, Object>> toPlainMap(final Map<String, Variant> source) throws JSONException {
    Map<String, Map<Object, Object>> dest = new HashMap<String, Map<Object, Object>>();
    for (Map.Entry<String, Variant> e : source.entrySet()) {
      dest.put(e.getKey(), JsonUtils.toMap(e.getValue().toJson()));
    }
    return dest;
  }

  private Map<String, Variant> fromPlainMap(final Map<String, Map<Object, Object>> source)
      throws JSONException {
    Map<String, Variant> dest = new HashMap<String, Variant>();
    for (Map.Entry<String, Map<Object, Object>> e : source.entrySet()) {
      try {
        dest.put(e.getKey(),
                 (Variant) LeafNode.fromJson(JsonUtils.toJsonObject(e.getValue()), sdkContext));
      } catch (ClassCastException cce) {
        // A value of the wrong type is reported as a JSON error.
        throw new JSONException(cce.getMessage());
      }
    }
    return dest;
  }

  /**
   * Replaces the snapshot from plain values.
   *
   * @param config     state entry as a map
   * @param vars              variants as plain maps
   * @param preloadedVariants preloaded variants as plain maps
   * @param testIds           test ids by name
   * @param active            active ids
   * @param keys              collected keys
   * @param deps              dependencies as plain values
   */
  private synchronized void replaceSnapshot(final Map<Object, Object> config,
                                            final Map<String, Map<Object, Object>> vars,
                                            final Map<String, Map<Object, Object>> preloadedVariants,
                                            final Map<String, Long> testIds,
                                            final Set<Long> active,
                                            final Set<String> keys,
                                            final List<Object> deps) {

    try {
      snapshot =
          new Snapshot(
              StateEntry.fromJson(JsonUtils.toJsonObject(config), sdkContext),
              fromPlainMap(vars),
              fromPlainMap(preloadedVariants),
              testIds,
              active,
              keys,
              Dependency.fromJson(JsonUtils.toJsonArray(deps)));

    } catch (JSONException e) {
      Logger.error(TAG, STRINGS[7], e);
      sdkContext.getErrorReporter().report(EventType.PARSE_ERROR, e);
    } catch (ConfigException e) {
      Logger.error(TAG, STRINGS[8], e);
      sdkContext.getErrorReporter().report(EventType.PARSE_ERROR, e);
    }
  }

  /**
   * Stores a new snapshot and passes a copy of it to the script bridge.
   *
   * @param entry             state entry
   * @param variants          variants by name
   * @param preloadedVariants preloaded variants by name
   * @param testIds           test ids by name
   * @param activeIds         active ids
   * @param keys              collected keys
   * @param dependencies      dependencies
   */
  private synchronized void storeSnapshot(final StateEntry entry,
                                          final Map<String, Variant> variants,
                                          final Map<String, Variant> preloadedVariants,
                                          final Map<String, Long> testIds,
                                          final Set<Long> activeIds,
                                          final Set<String> keys,
                                          final List<Dependency> dependencies) {

    this.snapshot = new Snapshot(entry,
                                 variants,
                                 preloadedVariants,
                                 testIds,
                                 activeIds,
                                 keys,
                                 dependencies);

    try {
      scriptBridge.invoke(
          STRINGS[9],
          checksum(),
          new Object[] {
              JsonUtils.toMap(entry.toJson()),
              toPlainMap(variants),
              toPlainMap(preloadedVariants),
              testIds,
              activeIds,
              keys,
              JsonUtils.toList(Dependency.toJson(dependencies))
          });
    } catch (JSONException e) {
      Logger.error(TAG, STRINGS[10], e);
      sdkContext.getErrorReporter().report(EventType.PARSE_ERROR, e);
    }
  }

  /**
   * Evaluates the experiment against the context, stores the resulting snapshot and posts the
   * new result set.
   *
   * @param config experiment config
   * @param results previous result set
   */
  private synchronized void processEvent(final Experiment config,
                                         final ResultSet results,
                                         final StateEntry state,
                                         final Set<Long> triggeredIds,
                                         final EvalContext context) {

    final List<ResultEntry> events = new ArrayList<ResultEntry>(results.getEvents());
    final Map<Long, ResultEntry> stats = results.getMetrics();
    final Map<String, Long> testIds = new HashMap<String, Long>();
    final Map<Long, ResultEntry> enabled = new HashMap<Long, ResultEntry>();
    final Map<String, Variant> variants = new HashMap<String, Variant>();
    final Map<String, Variant> preloadedVariants = new HashMap<String, Variant>();
    final Set<Long> active = new HashSet<Long>();
    final Set<String> keys = new HashSet<String>();
    final List<Dependency> deps = new ArrayList<Dependency>();

    sessionTracker.update(config.getTriggers(), context);
    final EvalContext extendedCtx = context
        .withSession(sessionTracker.getSession())
        .withKeys(keySetProvider.getKeys())
        .withVersion(config.getVersion());

    final SettingsBuilder settingsBuilder = SettingsBuilder.defaults();

    final boolean isExcludedFromConfig = !allMatch(config.getIncluded(), extendedCtx);

    if (triggeredIds.isEmpty()) {
      attachFilters(config, preloadedVariants, testIds, deps, extendedCtx, sdkContext);
    }

    final Set<String> usedVars = collectKeys(config, triggeredIds, extendedCtx);
    attachProcessors(config, stats, enabled, variants, active, testIds, deps, settingsBuilder,
                     triggeredIds, extendedCtx, appKey, userId, sdkContext);

    for (VariableNode variable : config.getVariables()) {
      if (anyMatch(variable.getOverrides(), extendedCtx) ||
          (allMatch(variable.getRequirements(), extendedCtx) && !isExcludedFromConfig)) {
        deps.add(variable.getDependency());
      }
    }

    for (Map.Entry<Long, ResultEntry> e : stats.entrySet()) {
      if (!enabled.containsKey(e.getKey())) {
        events.add(e.getValue());
      }
    }

    reporter.report(settingsBuilder.build());

    storeSnapshot(state, variants, preloadedVariants, testIds, active, usedVars, deps);
    sendUpdate(new ResultSet(enabled, events, -1L));

    Logger.info(TAG, STRINGS[15] + usedVars);
    Logger.verbose(TAG, STRINGS[16]);
  }

  /**
   * Returns true if any condition matches.
   *
   * @param conditions conditions to evaluate
   * @param ctx evaluation context
   */
  private static boolean anyMatch(final List<Condition> conditions, final EvalContext ctx) {
    for (Condition condition : conditions) {
      // A null result counts as no match.
      final Boolean eval = condition.evaluate(ctx);
      if (eval != null && eval) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false if any condition does not match; a null list matches.
   *
   * @param whiteList conditions to evaluate
   * @param ctx evaluation context
   */
  private static boolean allMatch(final List<Condition> whiteList, final EvalContext ctx) {
    if (whiteList == null) {
      return true;
    }
    for (Condition condition : whiteList) {
      // A null result counts as a mismatch.
      final Boolean eval = condition.evaluate(ctx);
      if (eval == null || !eval) {
        return false;
      }
    }
    return true;
  }

  private static Set<String> collectKeys(final Experiment config,
                                         final Set<Long> triggeredIds,
                                         final EvalContext ctx) {
    KeyCollector collector = new KeyCollector();

    TriggeredIdFilter eventIdLookup = new TriggeredIdFilter(triggeredIds);
    collector.idFilter = eventIdLookup;

    RuleEvaluator criteria = new RuleEvaluator(ctx);
    collector.ruleEvaluator = criteria;

    KeyCollectingWalker eventWalker = new KeyCollectingWalker(collector);
    eventWalker.addFilter(eventIdLookup);
    eventWalker.addFilter(criteria);

    config.accept(eventWalker);
    return collector.keys;
  }

  /**
   * Wires the processing chain and walks the config with it.
   *
   * @param config experiment config
   * @param stats previous results
   * @param enabledStats results enabled by this pass
   * @param variants collected variants
   * @param active collected active ids
   */
  private static void attachProcessors(final Experiment config,
                                       final Map<Long, ResultEntry> stats,
                                       final Map<Long, ResultEntry> enabledStats,
                                       final Map<String, Variant> variants,
                                       final Set<Long> active,
                                       final Map<String, Long> testIds,
                                       final List<Dependency> deps,
                                       final SettingsBuilder settingsBuilder,
                                       final Set<Long> triggeredIds,
                                       final EvalContext context,
                                       final String appKey,
                                       final String userId,
                                       final Environment sdkContext) {

    ResultCollector defaultProcessor = new ResultCollector(
        stats,
        enabledStats,
        active,
        variants,
        testIds,
        deps,
        sdkContext);

    VariantSelectionLogger selectionLogger = new VariantSelectionLogger(null);
    SelectedVariantRecorder selectedVariantRecorder = new SelectedVariantRecorder(settingsBuilder);
    ProcessorChain fallbackProcessor = new ProcessorChain(
        selectionLogger,
        new ProcessorChain(defaultProcessor, selectedVariantRecorder));

    RuleEvaluator criteria = new RuleEvaluator(context);

    ExperimentRangeFilter rangeFilter = new ExperimentRangeFilter();
    FilterChain outerFilterChain = new FilterChain();

    TriggeredIdFilter eventIdLookup = new TriggeredIdFilter(triggeredIds);

    IdentityStack identityStack = new IdentityStack();

    ProcessorGate gate = new ProcessorGate(appKey, userId, fallbackProcessor);
    gate.addFilter(criteria);
    gate.addFilter(eventIdLookup);
    gate.addFilter(rangeFilter);
    gate.addFilter(outerFilterChain);
    gate.addFilter(identityStack);

    outerFilterChain.rangeFilter = rangeFilter;
    outerFilterChain.ruleEvaluator = criteria;
    outerFilterChain.idFilter = eventIdLookup;

    rangeFilter.gate = gate;

    selectionLogger.ruleEvaluator = criteria;
    selectionLogger.idFilter = eventIdLookup;
    selectionLogger.filterChain = outerFilterChain;

    selectedVariantRecorder.filterChain = outerFilterChain;
    defaultProcessor.identityStack = identityStack;
    defaultProcessor.filterChain = outerFilterChain;

    config.accept(gate);
  }

  /**
   * Walks the config collecting preloaded variants, test ids and dependencies.
   *
   * @param config experiment config
   * @param preloadedVariants collected preloaded variants
   * @param testIds collected test ids
   * @param deps collected dependencies
   */
  private static void attachFilters(final Experiment config,
                                    final Map<String, Variant> preloadedVariants,
                                    final Map<String, Long> testIds,
                                    final List<Dependency> deps,
                                    final EvalContext context,
                                    Environment sdkContext) {

    FilterState state = new FilterState(preloadedVariants, testIds, deps, sdkContext);
    ItemBundleStack collector = new ItemBundleStack();
    state.collector = collector;
    RuleEvaluator criteria = new RuleEvaluator(context);
    state.ruleEvaluator = criteria;

    config.accept(new FilterWalker(state).addFilter(criteria).addFilter(collector));
  }

  /**
   * Returns true if the new state should replace the current state.
   *
   * @param current current state
   * @param state new state
   */
  private static boolean isNewer(final StateEntry current, final StateEntry state) {
    if (current == null) {
      return true;
    } else if (state.getConfig().getVersion() > current.getConfig().getVersion()) {
      return true;
    } else if (!(current.getConfig() instanceof Experiment)) {
      return true;
    } else if (!state.getName().equals(current.getName())) {
      return true;
    } else {
      return !state.getAppVersion().equals(current.getAppVersion());
    }
  }

  /**
   * Registers a listener.
   *
   * @param listener listener to add
   */
  public synchronized void addListener(final ResultsListener listener) {
    listeners.add(listener);
  }

  /**
   * Posts the result set to the background executor and notifies the script bridge.
   *
   * @param resultSet results to post
   */
  private synchronized void sendUpdate(final ResultSet resultSet) {
    sdkContext.getScheduler().post(
        AsyncExecutors.threadPool,
        new ResultsPostRunnable(this, resultSet));

    scriptBridge.invoke(STRINGS[1], checksum(), new Object[0]);
  }

  /**
   * Schedules a sync task on the background executor.
   */
  private synchronized void requestSync() {
    sdkContext.getScheduler().post(AsyncExecutors.threadPool, new SyncRunnable(this));
  }

  /**
   * Returns true if the manager is in pending state.
   */
  final synchronized boolean isPending() {
    return currentState != baseState;
  }

  //
  // Accessors.
  //

  /**
   * Returns the entry of the current state.
   */
  public synchronized StateEntry currentState() {
    return currentState.getEntry();
  }

  /**
   * Returns the active ids of the snapshot.
   */
  public synchronized Set<Long> getActiveIds() {
    return snapshot != null ? snapshot.getActiveIds() : Collections.<Long>emptySet();
  }

  /**
   * Returns the current snapshot.
   */
  public synchronized Snapshot getSnapshot() {
    return snapshot;
  }

}
