/*
 * Builds the SDK's object graph and keeps the resulting manager in a single static volatile field
 * that the other static calls read. setup is synchronized, so concurrent calls cannot build two
 * graphs, while getManager, runTest, getIntVariable and restart read the field without the lock.
 * The field is set before start is called, so a reader may get a manager whose start has not
 * returned yet. Before setup, runTest and getIntVariable pass null options and restart does
 * nothing.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

/**
 * The SDK's public facade: its setup, and the listener types of its public calls.
 */
public class Apptimize {
    static int n;

    private static final String TAG = Apptimize.class.getSimpleName();

    private static volatile ApptimizeManager manager;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /**
     * Sets the SDK up for the app and starts it; the returned manager takes the SDK's public calls.
     * Throws InvalidConfigException for override properties that the SDK does not accept.
     */
    public static synchronized ApptimizeManager setup(Context context, String appKey, ApptimizeOptions options,
                                                      Properties overrides) {
        Context app = context.getApplicationContext();
        // The application context is compared by identity: a repeat call for the same application
        // returns the existing manager and ignores the new key, options and overrides, while a
        // different context builds a new graph and replaces the field.
        if (manager != null && manager.getContext() == app) {
            return manager;
        }
        Properties props = overrides != null ? overrides : new Properties();
        // Validation comes before anything is built, so an invalid override throws with no objects
        // made and the stored manager unchanged.
        ApptimizeManager.validateProperties(props);
        ApptimizeOptions opts = options != null ? options : new ApptimizeOptions();
        boolean debug = ApptimizeManager.isTestMode(props);

        TraceLogger.instance = TraceLogger.getInstance(app);
        // Each setup gets a fresh random session id. env is made early because almost every later
        // object takes it, and its storage and registry are attached by setters afterwards, so
        // constructors that run before those setters see env without them.
        Environment env = new Environment(app, UUID.randomUUID().toString(), true);
        DebugLog.setup(env, app);
        InstallIdProvider.setCacheDir(ImageLoader.getCacheDir(app));
        DeviceSwitch deviceSwitch = new DeviceSwitch(app, env, false, ApptimizeManager.isLoggingEnabled(props));
        env.setStorage(deviceSwitch);
        ExperimentRegistry registry = new ExperimentRegistry();
        // The broker and the registry refer to each other: the broker takes the registry now, and
        // the registry gets the broker as its handler two lines later.
        ProcessMessageBroker broker = new ProcessMessageBroker(registry, app, env.getErrorReporter());
        broker.setWorker(env.getWorker());
        registry.setHandler(broker);
        env.setRegistry(registry);
        // install reports whether the native hooks went in, and the setters are registered below
        // only when it does. The method reference binds env now but calls getErrorReporter only
        // when it is invoked.
        boolean hooked = new NativeHookInstaller(env::getErrorReporter, app, false).install();

        KeyValueDatabaseSupplier primary = new KeyValueDatabaseSupplier(app, "primary.db");
        KeyValueDatabaseSupplier secondary = new KeyValueDatabaseSupplier(app, "secondary.db");
        // The version override wins; without one, the installed app's version name is used.
        String version = ApptimizeManager.getAppVersion(props) != null
                ? ApptimizeManager.getAppVersion(props) : AppInfo.getAppVersionName(app);
        ConfigFetcher fetcher = new ConfigFetcher(new FetcherSettings(ApptimizeManager.getEndpoint(props)), new Random(),
                new AppVersion(version), appKey, env, new NetworkChecker(app));
        SyncScheduler syncScheduler = new SyncScheduler(fetcher, env);
        Reporter reporter = new Reporter();
        ImageStore images = new ImageStore(app.getResources());
        ImageLoader imageLoader = new ImageLoader(images, app, AsyncExecutors.executor, new NetworkChecker(app),
                new DownloadTracker());
        String userId = AppInfo.getStoredInstallId(app, env);

        ExperimentManager experiments = new ExperimentManager(new StateHolder(primary, env, false),
                new EventManager(app, env, syncScheduler), new CustomAttributeStore(),
                new EventRecorder(primary, env), new EventTracker(primary, env), new SessionTracker(),
                new KeyRegistry(fetcher), new ExposureTracker(), null, new ArrayList<OnExperimentsProcessedListener>(),
                new InstallAttributes(app, env), env.getSessionId(), appKey, userId,
                new HashMap<String, Object>(), new HashMap<String, Object>(), secondary, secondary,
                new ImagePrefetcher(imageLoader), syncScheduler, app, env, reporter, false, debug);
        // The last argument is true only when the enabled-flag override is exactly Boolean.FALSE;
        // a missing flag gives false.
        EventReporter events = new EventReporter(appKey, userId, ApptimizeManager.getEnvironment(props),
                ApptimizeManager.getEndpoint(props), new ConnectionInfo(15000), experiments, syncScheduler, env,
                Boolean.FALSE.equals(ApptimizeManager.getEnabledFlag(props)));

        // Throws ClassCastException unless the application context is an Application; the
        // callbacks object registers itself with it.
        ApplicationCallbacks callbacks = new ApplicationCallbacks((Application) app);
        ActivityTracker tracker = new ActivityTracker(callbacks, env, deviceSwitch);
        experiments.registerCallback(tracker);
        events.bindSource(tracker);
        ActivityDispatcher dispatcher = new ActivityDispatcher();
        // The tree's events are converted with String.valueOf and tracked by name through the
        // experiment manager.
        ComponentTree tree = new ComponentTree(dispatcher, BindingRegistry.createDefault(app.getResources()),
                event -> experiments.trackEvent(String.valueOf(event)));
        if (hooked) {
            // the calls of each hooked setter come back through Dispatch and go to the tree
            MethodHook toTree = new MethodHook() {
                @Override
                public void invoke(Method method, Object receiver, Object[] args) {
                    tree.onSetterInvoked(receiver, method);
                }
            };
            // The registry's live method set is read only once, so setters hooked after this point
            // are not registered with MethodRegistry here.
            for (Method setter : tree.factory.getBindingRegistry().getHookedMethods()) {
                MethodRegistry.register(setter, toTree);
            }
        }
        new ShownActivityTracker(callbacks, dispatcher, tree);
        HierarchyReporter preview = new HierarchyReporter(app, events, dispatcher, tree);
        tracker.addListener(preview);
        events.setCommandHandler(new DashboardCommands(preview, new MessageSource(tree)));

        // The manager is stored before start, so code reached from start that calls getManager
        // finds this manager.
        manager = new ApptimizeManager(experiments, events, env, app, appKey, primary, secondary, opts, props, debug);
        manager.start();
        // The first config download is queued on the shared pool only after start has been called.
        AsyncExecutors.threadPool.execute(new ConfigDownloadTask(fetcher, ApptimizeManager.getEndpoint(props),
                experiments, deviceSwitch, env));
        Logger.info(TAG, appKey);
        return manager;
    }

    public static ApptimizeManager getManager() {
        return manager;
    }

    /** Runs a code-block test on the SDK's dispatcher and throws what the variant threw. */
    public static void runTest(String testName, ApptimizeTest test) {
        // Options are null when the SDK is not set up; a non-null exception that the capture
        // returns is rethrown on the caller's thread.
        RuntimeException e = new TestExceptionCapture(test, testName, manager != null ? manager.getOptions() : null).get();
        if (e != null) {
            throw e;
        }
    }

    /** Reads an int variable on the SDK's dispatcher. */
    public static int getIntVariable(String varName, int defaultValue) {
        return new IntVariableFetcher(defaultValue, varName, manager != null ? manager.getOptions() : null).get();
    }

    /** The device switch turned the SDK on: start it again if it is set up. */
    static void restart() {
        // The manager is read once into a local, so a concurrent setup cannot swap it between the
        // null check and start.
        ApptimizeManager current = manager;
        if (current != null) {
            current.start();
        }
    }

    /**
     * Logs the reason under the facade's tag, then restarts.
     */
    static void restart(String reason) {
        Logger.info(TAG, reason);
        restart();
    }
}
