/*
 * Acts as the SDK's facade over an ExperimentManager data store and an optional EventReporter. It
 * forwards user, attribute and event calls to the store and tells the reporter when attributes
 * change. getVariableValue resolves a named Variant and checks its type and backing class,
 * returning the variable's default on any mismatch. Static helpers validate an override Properties
 * object and read region, endpoint, environment, timeouts and flags from it. runTest picks a test
 * method by reflection, falls back to baseline() when that method cannot be used, and returns a
 * RuntimeException instead of throwing it.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeManager {
    private static final String logTag = ApptimizeManager.class.getSimpleName();

    /**
     * Public and non-final, so any caller can replace it after the static initializer assigns it.
     */
    public static String defaultKey;

    /**
     * validateProperties rejects any override key outside this set; it is wrapped unmodifiable, so
     * it cannot change after class loading.
     */
    static final Set<String> allowedKeys;

    /**
     * The three option maps translate a user-supplied option value into the value the getters
     * return; lookupMappedProperty throws for an option missing from the map.
     */
    static final Map<String, String> stringOptions;

    static final Map<String, String> regionOptions;

    static final Map<String, String> endpointOptions;

    /**
     * Holds 74 entries, indexed directly throughout for log text and property keys; any new index
     * must be below 74 and assigned in the static initializer.
     */
    private static final String[] strings;

    private final ExperimentManager dataStore;
    /**
     * May be null; the attribute-changing methods check it before calling onAttributesChanged.
     */
    private final EventReporter sessionState;
    private final Environment environment;
    private final Context context;
    private final String apiKey;
    /**
     * Both cache suppliers are kept only so start() can hand them to initializeComponents.
     */
    private final KeyValueDatabaseSupplier primaryCache;
    private final KeyValueDatabaseSupplier secondaryCache;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean debugMode;

    /**
     * Stores the collaborators without checking them. When Environment.mode is non-zero it inverts
     * the static DebugFlags.enabled, which is shared by all instances, so two such constructions
     * restore the flag's earlier value.
     */
    public ApptimizeManager(
        final ExperimentManager dataStore,
        final EventReporter sessionState,
        final Environment environment,
        final Context context,
        final String apiKey,
        final KeyValueDatabaseSupplier primaryCache,
        final KeyValueDatabaseSupplier secondaryCache,
        final ApptimizeOptions options,
        final Properties properties,
        final boolean debugMode)
    {
        final int mode = Environment.mode;
        this.dataStore = dataStore;
        this.sessionState = sessionState;
        this.environment = environment;
        this.context = context;
        this.apiKey = apiKey;
        this.primaryCache = primaryCache;
        this.secondaryCache = secondaryCache;
        this.options = options;
        this.properties = properties;
        this.debugMode = debugMode;
        if (mode != 0) {
            DebugFlags.enabled = !DebugFlags.enabled;
        }
    }

    public ExperimentManager getDataStore() {
        return dataStore;
    }

    public EventReporter getSessionState() {
        return sessionState;
    }

    /**
     * Reads the registry from the environment on each call rather than from a field.
     */
    public ExperimentRegistry getPlatform() {
        return environment.getRegistry();
    }

    public void setUserId(String userId) {
        dataStore.setUserId(userId);
    }

    public void setNumberAttribute(String key, double value) {
        dataStore.setMetricValue(key, value);
    }

    public void addNumberAttribute(String key, double value) {
        dataStore.trackMetricValue(key, value);
    }

    public void setAttribute(String name, CustomEventKey key, Map<String, Object> args) {
        // Copies args into a new HashMap so the store receives a map that later changes to the
        // caller's map do not reach; a null args throws NullPointerException from the HashMap
        // constructor.
        HashMap<String, Object> argsCopy = new HashMap<String, Object>(args);
        dataStore.trackEventWithProperties(name, key, argsCopy);
    }


    /**
     * Uses the var's name to look up a Variant and then applies up to three checks; each failing
     * check logs and returns the var's default. The casts to T are unchecked and rely on the
     * variant's type matching the var's declared type.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        Object defaultValue = ApptimizeVarAccess.getDefaultValue(var);
        final String name = ApptimizeVarAccess.getName(var);
        Variant variant = dataStore.getVariant(name);

        // no variant for this name
        if (variant == null) {
            // A missing variant is only logged at info level; no INVALID_VARIABLE event is
            // recorded and no named event is tracked.
            Logger.info(logTag, strings[6] + LogText.format(name) + strings[9]);
            return (T) defaultValue;
        }

        // variable type doesn't match
        if (!variant.getType().equals(ApptimizeVarAccess.getType(var))) {
            // A type mismatch is treated more strictly than a missing variant: it is warned and
            // also counted as INVALID_VARIABLE through the environment's event tracker.
            Logger.warn(logTag, strings[1] + LogText.format(name) + strings[2] + variant.getType() + strings[10]);
            this.environment.getEventTracker().record(EventType.INVALID_VARIABLE);
            return (T) defaultValue;
        }

        // check backing class
        final String expectedType = ApptimizeVarAccess.getBackingClassName(var);
        // The backing-class check runs only when the var declares a class name. The variant must
        // then be a StringVariant whose backing class name equals that name exactly, and a null
        // name on the variant fails the equals.
        if (expectedType != null) {
            if (!(variant instanceof StringVariant)) {
                Logger.warn(logTag, strings[8] + LogText.format(name) + strings[7]);
                this.environment.getEventTracker().record(EventType.INVALID_VARIABLE);
                return (T) defaultValue;
            }
            String variantType = ((StringVariant) variant).getBackingClassName();
            if (!expectedType.equals(variantType)) {
                Logger.warn(logTag, strings[3] + LogText.format(name) + strings[11] + variantType + strings[5]);
                this.environment.getEventTracker().record(EventType.INVALID_VARIABLE);
                return (T) defaultValue;
            }
        }
        // The named event is tracked only after every check has passed, so rejected lookups leave
        // no tracking record.
        dataStore.trackNamedEvent(name);

        // Even an accepted variant yields the default when it reports isDefault() and
        // Environment.mode is 0; otherwise its own value is returned.
        Object value = variant.isDefault() && Environment.mode == 0 ? defaultValue : variant.getValue();
        Logger.debug(logTag, strings[4] + LogText.format(name) + strings[0] + value + "");
        return (T) value;
    }

    /**
     * Each of these attribute setters updates the store first and then notifies the reporter, so
     * the reporter sees the new values when onAttributesChanged runs.
     */
    public void setAttributes(final Map<String, Object> clientAttributes) {
        dataStore.setAttributes(clientAttributes);
        final EventReporter sessionState = getSessionState();
        if (sessionState != null) {
            sessionState.onAttributesChanged();
        }
    }

    public void setEventProperty(final AttributeType type, final String name, final Object value) {
        dataStore.setAttribute(type, name, value);
        final EventReporter sessionState = getSessionState();
        if (sessionState != null) {
            sessionState.onAttributesChanged();
        }
    }

    public void setEventProperties(final AttributeType type, final Map<String, Object> properties) {
        dataStore.setAttributesOfType(type, properties);
        final EventReporter sessionState = getSessionState();
        if (sessionState != null) {
            sessionState.onAttributesChanged();
        }
    }

    /**
     * Despite its name, this clears every stored attribute of the given type via clearType and
     * then notifies the reporter.
     */
    public void trackEvent(AttributeType eventName) {
        dataStore.clearType(eventName);
        final EventReporter sessionState = getSessionState();
        if (sessionState != null) {
            sessionState.onAttributesChanged();
        }
    }

    public Map<String, Object> getEventProperties(AttributeType attributeType) {
        return dataStore.getAttributesOfType(attributeType);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return dataStore.getTestInfoMap();
    }

    /**
     * The Long-keyed map comes straight from the store's getTestsMetadata.
     */
    public Map<Long, Map<String, Object>> getVariantHistory() {
        return dataStore.getTestsMetadata();
    }

    public void setDeviceId(String deviceId) {
        // Logs the id, substituting a fixed table entry when it is null, then saves it via
        // AppInfo.storeSdkKey before the store is updated.
        TraceLogger.logMessage(strings[17] + (deviceId == null ? strings[16] : deviceId));
        AppInfo.storeSdkKey(context, deviceId);
        dataStore.setDeviceId(deviceId);
    }

    /**
     * Comes from the static InstallIdProvider, whose cache directory is set in
     * initializeComponents.
     */
    public String getInstallId() {
        return InstallIdProvider.getInstallId();
    }

    /**
     * Returns the store's app key, not the apiKey passed to the constructor.
     */
    public String getApiKey() {
        return dataStore.getAppKey();
    }

    /**
     * Run listeners go through setRunListener, while processed listeners are added and removed
     * individually.
     */
    public void addExperimentRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        dataStore.setRunListener(experimentRunListener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener experimentsProcessedListener) {
        dataStore.addProcessedListener(experimentsProcessedListener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener experimentsProcessedListener) {
        dataStore.removeProcessedListener(experimentsProcessedListener);
    }

    /**
     * Walks every property name, including defaults. It throws InvalidConfigException naming the
     * key when the value is null or the key is not in allowedKeys. Values are trimmed in place, so
     * " 5000 " becomes "5000" and a later Long.parseLong succeeds; the getters below therefore
     * depend on this having run first.
     */
    public static void validateProperties(Properties overrideProperties) {
        final int mode = Environment.mode;
        final Enumeration<?> names = overrideProperties.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            final String value = overrideProperties.getProperty(key);
            if (value == null || !allowedKeys.contains(key)) {
                throw new InvalidConfigException(strings[24] + key);
            }
            overrideProperties.setProperty(key, value.trim());
            if (mode != 0) {
                break;
            }
        }
    }

    /**
     * If the key at strings[27] is present, the value stored under strings[28] is returned as is,
     * without checking it against stringOptions; otherwise the option is translated through
     * stringOptions.
     */
    public static String getEnvironment(final Properties overrideProperties){
        if(overrideProperties.containsKey(strings[27])){
            return overrideProperties.getProperty(strings[28]);
        }else{
            return lookupMappedProperty(overrideProperties, strings[29], stringOptions);
        }
    }

    /**
     * Follows the same pattern: when the key at strings[13] is present, the value under
     * strings[14] wins; otherwise the option is mapped through regionOptions.
     */
    public static String getRegion(final Properties overrideProperties) {
        if(overrideProperties.containsKey(strings[13])) {
            return overrideProperties.getProperty(strings[14]);
        } else {
            return lookupMappedProperty(overrideProperties, strings[12], regionOptions);
        }
    }

    /**
     * Follows the same pattern, using strings[67] and strings[66], with endpointOptions as the
     * fallback map.
     */
    public static String getEndpoint(final Properties overrideProperties) {
        if(overrideProperties.containsKey(strings[67])) {
            return overrideProperties.getProperty(strings[66]);
        } else {
            return lookupMappedProperty(overrideProperties, strings[68], endpointOptions);
        }
    }

    /**
     * Returns null when the key is absent. A present key whose option is missing from the map
     * throws with both the key and the option in the message, so a typo fails loudly instead of
     * being ignored.
     */
    private static String lookupMappedProperty(final Properties overrideProperties, final String key, final Map<String, String> stringMap) {
        if(overrideProperties.containsKey(key)) {
            final String option = overrideProperties.getProperty(key);
            if (!stringMap.containsKey(option)) {
                throw new InvalidConfigException(strings[69] + key + strings[70] + option);
            }
            return stringMap.get(option);
        }
        return null;
    }

    /**
     * Returns null whenever no region resolves, even if a timeout is set, and getRegion itself can
     * throw for an unknown region option. A non-numeric value throws InvalidConfigException. A
     * value below 3000 is raised to 3000 with an info log, so "1500" gives 3000 and "5000" stays
     * 5000.
     */
    public static Long getSessionTimeout(final Properties overrideProperties) {
        if (getRegion(overrideProperties) == null) {
            return null;
        }

        Long sessionTimeout;
        final String sessionTimeoutProperty = overrideProperties.getProperty(strings[73]);
        if (sessionTimeoutProperty != null) {
            try {
                sessionTimeout = Long.parseLong(sessionTimeoutProperty);
            } catch (final NumberFormatException exception) {
                throw new InvalidConfigException(strings[72]);
            }
        } else {
            sessionTimeout = null;
        }
        if (sessionTimeout != null && sessionTimeout < 3000L) {
            sessionTimeout = 3000L;
            Logger.info(logTag, strings[71]);
        }
        return sessionTimeout;
    }

    /**
     * Mirrors getSessionTimeout with its own property key and messages: null without a region, an
     * error on bad numbers, and a floor of 3000.
     */
    public static Long getBackgroundTimeout(final Properties overrideProperties) {
        if (getRegion(overrideProperties) == null) {
            return null;
        }
        Long backgroundTimeout;
        final String backgroundTimeoutProperty = overrideProperties.getProperty(strings[32]);
        if (backgroundTimeoutProperty != null) {
            try {
                backgroundTimeout = Long.parseLong(backgroundTimeoutProperty);
            } catch (final NumberFormatException exception) {
                throw new InvalidConfigException(strings[31]);
            }
        } else {
            backgroundTimeout = null;
        }
        if (backgroundTimeout != null && backgroundTimeout < 3000L) {
            backgroundTimeout = 3000L;
            Logger.info(logTag, strings[33]);
        }
        return backgroundTimeout;
    }

    /**
     * Returns null when the property is absent so callers can tell unset from false.
     * Boolean.valueOf gives true only for "true" in any letter case and false for every other
     * value.
     */
    public static Boolean getEnabledFlag(final Properties overrideProperties) {
        Boolean enabledFlag;
        final String enabledProperty = overrideProperties.getProperty(strings[30]);
        if (enabledProperty != null) {
            enabledFlag = Boolean.valueOf(enabledProperty);
        } else {
            enabledFlag = null;
        }
        return enabledFlag;
    }

    public static String getAppVersion(final Properties overrideProperties) {
        return overrideProperties.getProperty(strings[15]);
    }

    /**
     * Uses the same parsing as getEnabledFlag, but an absent property is read as false rather than
     * null.
     */
    public static boolean isLoggingEnabled(final Properties overrideProperties) {
        final String loggingEnabled = overrideProperties.getProperty(strings[25]);
        return loggingEnabled != null ? Boolean.valueOf(loggingEnabled) : false;
    }

    public static boolean isTestMode(final Properties overrideProperties) {
        final String testMode = overrideProperties.getProperty(strings[26]);
        return testMode != null ? Boolean.valueOf(testMode) : false;
    }

    public void start() {
        initializeComponents(primaryCache, secondaryCache, context, environment);
    }

    /**
     * The order is fixed: the caches load first, then SettingsStore is initialised, stale
     * DeviceSwitch files are removed, and finally the install id provider gets its cache
     * directory.
     */
    public static void initializeComponents(
        final KeyValueDatabaseSupplier primaryCache,
        final KeyValueDatabaseSupplier secondaryCache,
        final Context context,
        final Environment environment)
    {
        warmUpCaches(primaryCache, secondaryCache);
        SettingsStore.getInstance().init(context);
        DeviceSwitch.deleteStaleFiles(context, environment);
        InstallIdProvider.setCacheDir(ImageLoader.getCacheDir(context));
    }

    public static void warmUpCaches(final KeyValueDatabaseSupplier primaryCache, final KeyValueDatabaseSupplier secondaryCache) {
        // allowThreadDiskWrites relaxes this thread's StrictMode policy and returns the previous
        // one. The finally block restores that policy even if a load throws, so the relaxation
        // never outlives the two loads.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryCache.get().load();
            secondaryCache.get().load();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getUserId() {
        return dataStore.getUserId();
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    /**
     * Returns null on success or after a baseline fallback, and returns a RuntimeException instead
     * of throwing it so the caller decides what to do. Without a definition the method name
     * defaults to strings[42].
     */
    public static RuntimeException runTest(final ApptimizeTest test, final TestDefinition testDefinition, final String testName, final ExperimentManager datastore) {
        final int mode = Environment.mode;
        String methodName = strings[42];
        try {
            if (testDefinition != null) {
                methodName = testDefinition.getMethodName();
            }
            final Method method;
            Method m;
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // parameters.
                m = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                m = null;
                String logName = methodName;
                String alternateName = null;
                // Tries at most one alternate name built by substring replacement. In the second
                // branch the warning also reports the alternate name.
                if (methodName.contains(strings[60])) {
                    alternateName = methodName.replace(strings[39], strings[63]);
                } else if (methodName.contains(strings[45])) {
                    alternateName = methodName.replace(strings[62], strings[51]);
                    logName = alternateName;
                }
                if (alternateName != null) {
                    try {
                        m = test.getClass().getMethod(alternateName);
                        methodName = alternateName;
                    } catch (NoSuchMethodException e1) {
                        m = null;
                    }
                }
                // When neither name resolves, baseline() runs instead. If baseline throws, the
                // outer catch logs the exception and returns it.
                if (m == null) {
                    Logger.warn(logTag, strings[55] + logName + strings[40] + testName + strings[57]);
                    methodName = strings[58];
                    // fall back to the baseline variant
                    test.baseline();
                    return null;
                }
            }
            method = m;
            if (testDefinition != null) {
                Logger.debug(logTag, strings[44] + testName + strings[41] + methodName + strings[46]);
            }

            // Any declared exception type not assignable to RuntimeException, such as a checked
            // Exception or an Error, makes the method unusable, so baseline runs without invoking
            // it.
            for (final Class exceptionType : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.warn(logTag, strings[64] + methodName + strings[54] + testName + strings[48]);
                    methodName = strings[43];
                    // fall back to the baseline variant
                    test.baseline();
                    return null;
                }
                if (mode != 0) {
                    break;
                }
            }

            // The named event is tracked before invocation, so it is recorded even if the test
            // method then throws.
            if (testDefinition != null && datastore != null) {
                datastore.trackNamedEvent(Variant.formatName(strings[37], null, testName));
            }

            // An IllegalAccessException falls back to baseline. For an InvocationTargetException,
            // a RuntimeException cause is returned, while any other cause (checked or Error) is
            // only logged and the method ends by returning null.
            try {
                method.invoke(test);
            } catch (IllegalAccessException e) {
                Logger.error(logTag, strings[53] + methodName + strings[59] + testName + strings[35], e);
                methodName = strings[38];
                // fall back to the baseline variant
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(logTag, strings[61] + methodName + strings[47] + testName + strings[50], e);
                    return (RuntimeException) e.getCause();
                } else {
                    Logger.error(logTag, strings[56] + methodName + strings[36] + testName + strings[34], e);
                }
            }
        } catch (RuntimeException e) {
            // Catches RuntimeExceptions from reflection lookup, from baseline() and from logging.
            // The message uses whatever methodName held at that point.
            Logger.error(logTag, strings[52] + methodName + strings[49] + testName + strings[65], e);
            return e;
        }

        return null;
    }

    /** The key a code-block test's definition is found under. */
    static String getTestKey(String name) {
        return Variant.formatName(strings[23], null, name);
    }

    /**
     * Looks up the definition under getTestKey(name). When it is missing, runTest gets a null
     * definition, so the default method name is used and no named event is tracked. A variant that
     * is not a TestDefinition is ignored after a debug log.
     */
    public RuntimeException runTestByName(String name, ApptimizeTest test) {
        TestDefinition testDefinition = null;
        try {
            String key = getTestKey(name);
            Variant variant = dataStore.getVariant(key);
            if (variant == null) {
                Logger.info(logTag, strings[20] + name + strings[19]);
            }
            if (variant instanceof TestDefinition) {
                testDefinition = (TestDefinition) variant;
            } else if (variant != null || Environment.mode != 0) {
                Logger.debug(logTag, strings[21] + name + strings[22]);
            }
        } catch (Exception e) {
            // If the lookup throws, the test is not resolved at all: baseline runs directly, and
            // any RuntimeException it throws is returned.
            Logger.error(logTag, strings[18], e);
            try {
                // fall back to the baseline variant
                test.baseline();
                return null;
            } catch (RuntimeException ex) {
                return ex;
            }
        }
        return runTest(test, testDefinition, name, dataStore);
    }


    public RuntimeException runTestNamed(ApptimizeTest test, String testName, String logName) {
        // Builds a definition on the spot instead of fetching one from the store, so runTest still
        // takes its definition-only steps, such as the debug log and event tracking.
        final TestDefinition testDefinition = new TestDefinition(testName, logName, false, null, null);
        return runTest(test, testDefinition, testName, dataStore);
    }

    static {
        // Runs at class loading, before any static method can read the table or the maps. The
        // table is filled completely before it is published to strings, and defaultKey follows.
        final String[] values = new String[74];
        values[0] = decodeString(toXorChars(""));
        values[1] = decodeString(toXorChars(""));
        values[2] = decodeString(toXorChars(""));
        values[3] = decodeString(toXorChars(""));
        values[4] = decodeString(toXorChars(""));
        values[5] = decodeString(toXorChars(""));
        values[6] = decodeString(toXorChars(""));
        values[7] = decodeString(toXorChars(""));
        values[8] = decodeString(toXorChars(""));
        values[9] = decodeString(toXorChars(""));
        values[10] = decodeString(toXorChars(""));
        values[11] = decodeString(toXorChars(""));
        values[12] = decodeString(toXorChars(""));
        values[13] = decodeString(toXorChars(""));
        values[14] = decodeString(toXorChars(""));
        values[15] = decodeString(toXorChars(""));
        values[16] = decodeString(toXorChars(""));
        values[17] = decodeString(toXorChars(""));
        values[18] = decodeString(toXorChars(""));
        values[19] = decodeString(toXorChars(""));
        values[20] = decodeString(toXorChars(""));
        values[21] = decodeString(toXorChars(""));
        values[22] = decodeString(toXorChars(""));
        values[23] = decodeString(toXorChars(""));
        values[24] = decodeString(toXorChars(""));
        values[25] = decodeString(toXorChars(""));
        values[26] = decodeString(toXorChars(""));
        values[27] = decodeString(toXorChars(""));
        values[28] = decodeString(toXorChars(""));
        values[29] = decodeString(toXorChars(""));
        values[30] = decodeString(toXorChars(""));
        values[31] = decodeString(toXorChars(""));
        values[32] = decodeString(toXorChars(""));
        values[33] = decodeString(toXorChars(""));
        values[34] = decodeString(toXorChars(""));
        values[35] = decodeString(toXorChars(""));
        values[36] = decodeString(toXorChars(""));
        values[37] = decodeString(toXorChars(""));
        values[38] = decodeString(toXorChars(""));
        values[39] = decodeString(toXorChars(""));
        values[40] = decodeString(toXorChars(""));
        values[41] = decodeString(toXorChars(""));
        values[42] = decodeString(toXorChars(""));
        values[43] = decodeString(toXorChars(""));
        values[44] = decodeString(toXorChars(""));
        values[45] = decodeString(toXorChars(""));
        values[46] = decodeString(toXorChars(""));
        values[47] = decodeString(toXorChars(""));
        values[48] = decodeString(toXorChars(""));
        values[49] = decodeString(toXorChars(""));
        values[50] = decodeString(toXorChars(""));
        values[51] = decodeString(toXorChars(""));
        values[52] = decodeString(toXorChars(""));
        values[53] = decodeString(toXorChars(""));
        values[54] = decodeString(toXorChars(""));
        values[55] = decodeString(toXorChars(""));
        values[56] = decodeString(toXorChars(""));
        values[57] = decodeString(toXorChars(""));
        values[58] = decodeString(toXorChars(""));
        values[59] = decodeString(toXorChars(""));
        values[60] = decodeString(toXorChars(""));
        values[61] = decodeString(toXorChars(""));
        values[62] = decodeString(toXorChars(""));
        values[63] = decodeString(toXorChars(""));
        values[64] = decodeString(toXorChars(""));
        values[65] = decodeString(toXorChars(""));
        values[66] = decodeString(toXorChars(""));
        values[67] = decodeString(toXorChars(""));
        values[68] = decodeString(toXorChars(""));
        values[69] = decodeString(toXorChars(""));
        values[70] = decodeString(toXorChars(""));
        values[71] = decodeString(toXorChars(""));
        values[72] = decodeString(toXorChars(""));
        values[73] = decodeString(toXorChars(""));
        strings = values;
        defaultKey = decodeString(toXorChars(""));

        // The set removes duplicates, so allowedKeys can hold fewer than the ten values added.
        final Set<String> keys = new HashSet<>();
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        keys.add(decodeString(toXorChars("")));
        allowedKeys = Collections.unmodifiableSet(keys);

        // For each map a repeated key keeps only its last put value; every map is wrapped
        // unmodifiable before it is published.
        Map<String, String> options = new HashMap<>();
        options.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        options.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        stringOptions = Collections.unmodifiableMap(options);

        options = new HashMap<>();
        options.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        options.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        regionOptions = Collections.unmodifiableMap(options);

        options = new HashMap<>();
        options.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        options.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        endpointOptions = Collections.unmodifiableMap(options);
    }

    // Strings shorter than two characters get their first character flipped.
    private static char[] toXorChars(String value) {
        // An empty array is returned as is. Otherwise the loop body runs once: arrays of two or
        // more characters come back unchanged, and only a one-character array reaches the XOR with
        // 0x10, turning 0x61 into 0x71.
        final char[] chars = value.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x10;
        return chars;
    }

    // XORs each character with a five-value repeating key.
    private static String decodeString(char[] chars) {
        // XORs the passed array in place, so the caller's array is changed. The key is chosen by
        // index % 5; for example, index 7 gives 7 % 5 = 2 and key 28. The guard before the
        // do-while skips empty arrays, and intern() makes equal results share one String instance.
        int index = 0;
        if (chars.length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

}
