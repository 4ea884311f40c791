/*
 * Collects app, device and process facts for the SDK, with most results computed on first call and
 * cached in static fields. The string table used for setting keys, log messages, reflective names
 * and JSON keys is decoded once at class load. Launch state (install ID, first run, version
 * change, SDK key) is read from and written to SettingsStore. The current Activity is found from
 * the context or, failing that, by reflection. Debuggability is judged from the manifest flag or
 * the signing certificate's subject, and recorded through the Environment's event recorder. Work
 * can be posted to the main thread through a shared Handler.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    // Encoded string table, decoded once when the class loads
    static final String[] STRINGS = decodeStrings(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""
    });

    public static final String TAG = AppInfo.class.getSimpleName();
    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;
    /**
     * Null when no main looper exists; runOnMainThread then falls back to the thread pool.
     */
    private static final Handler mainHandler;

    static
    {
        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    }

    /**
     * Each character is XORed with a key that repeats every five positions, so the same input
     * always decodes to the same text; results are interned.
     */
    private static String[] decodeStrings(final String[] encoded) {
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyAt(j));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    private static int keyAt(final int index) {
        // For example, index 7 gives 7 % 5 = 2 and so the third key value; indices 0, 5, 10 all
        // share the first.
        switch (index % 5) {
            case 0:
                return 75;
            case 1:
                return 127;
            case 2:
                return 46;
            case 3:
                return 123;
            default:
                return 119;
        }
    }

    public static String getStoredInstallId(final Context appContext, final Environment appConfig) {
        final Context context = appContext.getApplicationContext();
        // The reference is shared with InstallIdPreferenceEditor so the transaction can hand back
        // the value it settles on.
        AtomicReference<String> installIdRef = new AtomicReference<String>(null);

        installIdRef.set(SettingsStore.getInstance().getString(context, STRINGS[42], null));

        if (installIdRef.get() != null) {
            return installIdRef.get();
        }

        // Runs only when nothing is stored. The result is whatever the editor leaves in the
        // reference, which stays null if it sets nothing.
        SettingsStore.getInstance().runTransaction(context, new InstallIdPreferenceEditor(installIdRef));

        return installIdRef.get();
    }

    // returns true if this is the first time the app has ever been launched
    public static boolean isFirstRun(final Context context, final Environment appConfig) {
        // After checkVersion both flags are non-null, so later calls return the cached answer
        // without touching PackageManager.
        if (firstRun == null)
            checkVersion(context, appConfig);
        return firstRun;
    }

    // returns true if the app version changed - true also if the app has never been launched before
    public static boolean isVersionChanged(final Context context, final Environment appConfig) {
        if (versionChanged == null)
            checkVersion(context, appConfig);
        return versionChanged;
    }

    private static void checkVersion(final Context context, final Environment appConfig) {
        // Both flags are set false first, so if the package lookup fails they stay false and are
        // never retried.
        firstRun = false;
        versionChanged = false;

        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.error(TAG, STRINGS[27], e);
            return;
        }

        // For example, versionName "1.2" and versionCode 12 give "1.2 12", so a changed code alone
        // counts as a version change.
        final String appVersion = packageInfo.versionName + " " + packageInfo.versionCode;
        final String storedVersion = SettingsStore.getInstance().getString(context, STRINGS[28], null);

        // No stored string means the app has never saved a version before, so this launch is the
        // first run and also a version change.
        firstRun = (storedVersion == null);
        if (storedVersion == null || !appVersion.equals(storedVersion))
        {
            versionChanged = true;
            SettingsStore.getInstance().putString(context, STRINGS[26], appVersion);
        }
    }

    public static String getStoredSdkKey(final Context context) {
        return SettingsStore.getInstance().getString(context, STRINGS[10], null);
    }

    public static void storeSdkKey(final Context context, final String sdkKey) {
        // The write happens inside a SettingsStore transaction carried out by
        // SdkKeyPreferenceWriter.
        SettingsStore.getInstance().runTransaction(context, new SdkKeyPreferenceWriter(sdkKey));
    }

    public static boolean isMainThread() {
        // On a thread with no looper myLooper() is null, so this is false there.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isActivityFocused(final Context context) {
        Activity currentActivity = AppInfo.findCurrentActivity(context);
        return currentActivity != null && currentActivity.hasWindowFocus();
    }

    // Returns the Activity behind the context, else the first unpaused one found reflectively
    public static Activity findCurrentActivity(final Context context) {
        // A direct Activity, or a ContextWrapper whose immediate base is one, is returned at once;
        // only one wrapping level is unwrapped.
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            Context wrappedContext = contextWrapper.getBaseContext();
            if (wrappedContext instanceof Activity) {
                return (Activity) wrappedContext;
            }
        }

        // If the above methods for getting the activity fail, try to get it using reflection.
        Activity currentActivity = null;
        try {
            // Reflective fallback: a class is loaded by name, a static no-argument method yields
            // an instance, and a private map field on it holds per-activity records.
            Class reflectedClass = Class.forName(STRINGS[20]);
            Object instance = reflectedClass.getMethod(STRINGS[24]).invoke(null);
            Field mapField = reflectedClass.getDeclaredField(STRINGS[18]);
            mapField.setAccessible(true);
            Map records = (Map) mapField.get(instance);
            if (records == null)
            {
                return null;
            }
            for (Object record : records.values()) {
                Class recordClass = record.getClass();
                Field flagField = recordClass.getDeclaredField(STRINGS[16]);
                flagField.setAccessible(true);

                // The first record whose boolean field is false supplies the Activity; which one
                // is first depends on the map's iteration order.
                if (!flagField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField(STRINGS[14]);
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(record);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            // Each reflective failure is logged as a warning and the method returns null rather
            // than throwing.
            Logger.warn(TAG, STRINGS[19], e);
        } catch (IllegalAccessException e) {
            Logger.warn(TAG, STRINGS[17], e);
        } catch (InvocationTargetException e) {
            Logger.warn(TAG, STRINGS[22], e);
        } catch (NoSuchFieldException e) {
            Logger.warn(TAG, STRINGS[15], e);
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, STRINGS[23], e);
        } catch (ClassCastException e) {
            Logger.warn(TAG, STRINGS[21], e);
        }

        return currentActivity;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Debuggability checks
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Cached result of checkDebuggable()
    private static Boolean debuggable = null;

    /**
     * Synchronized so the check runs at most once; later calls return the cached Boolean.
     */
    public static synchronized boolean isDebuggable(final Context context, final Environment appConfig) {
        if (debuggable == null)
            debuggable = checkDebuggable(context, appConfig);
        return debuggable;
    }

    private static boolean checkDebuggable(final Context context, final Environment appConfig) {
        // The manifest debuggable flag alone is enough; certificates are examined only when it is
        // clear.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;

        final PackageInfo packageInfo;
        try
        {
            // Signatures are requested so each signing certificate can be parsed below.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException exc)
        {
            Logger.info(TAG, STRINGS[31], exc);
            return false;
        }

        final CertificateFactory certificateFactory;
        try
        {
            certificateFactory = CertificateFactory.getInstance(STRINGS[33]);
        }
        catch (CertificateException exc)
        {
            Logger.info(TAG, STRINGS[32], exc);
            return false;
        }

        // Certificates that fail to parse are logged and skipped; true is returned at the first
        // certificate whose subject matches.
        for (final Signature signature : packageInfo.signatures)
        {
            try
            {
                final X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));

                // HashSet of the subject split by empty string (each character)
                final HashSet<String> subject = new HashSet<String>(Arrays.asList(certificate.getSubjectX500Principal().getName().split("")));
                // Matches only when every required token appears as an element of the
                // per-character set, not as a substring.
                if (subject.containsAll(requiredCertTokens))
                {
                    return true;
                }
                else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && appConfig != null)
                {
                    // Debuggable app signed with another certificate: record it
                    appConfig.getEventRecorder().record(EventType.CUSTOM_DEBUG_CERTIFICATE, new CertificateHolder(certificate));
                }
            }
            catch (final CertificateException exc)
            {
                Logger.debug(TAG, STRINGS[30], exc);
            }
        }

        return false;
    }

    /**
     * Built from three decoded table entries; compared against the certificate subject set in
     * checkDebuggable.
     */
    private final static Set<String> requiredCertTokens = new HashSet<String>(Arrays.asList(STRINGS[45], STRINGS[44], STRINGS[43]));

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Device Name
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static String getDeviceName(final ApptimizeOptions options, final String appKey)
    {
        // An explicitly configured name always wins over the derived one.
        final String deviceName = options.getDeviceName();
        if (deviceName != null)
        {
            return deviceName;
        }

        // For example, model "ABC-1" and key "abcdef123" give "ABC-1 abcdef"; the key must have at
        // least six characters.
        return Build.MODEL + " " + appKey.substring(0, 6);
    }

    public static JSONObject buildDeviceInfo(final Context context, final boolean isAppUpdated) throws JSONException
    {
        final JSONObject deviceInfo = new JSONObject();
        // Two entries hold fixed table values; the rest come from the OS release, the caller's
        // update flag and the app version name.
        deviceInfo.put(STRINGS[8], STRINGS[3]);
        deviceInfo.put(STRINGS[7], STRINGS[5]);
        deviceInfo.put(STRINGS[6], Build.VERSION.RELEASE);
        deviceInfo.put(STRINGS[4], isAppUpdated);
        deviceInfo.put(STRINGS[9], AppInfo.getAppVersionName(context));
        return deviceInfo;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // CPU ABI
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static String cachedAbi = null;

    public static String getAbi() {
        // Computed once; the ABI cannot change while the process runs.
        if (cachedAbi != null) {
            return cachedAbi;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cachedAbi = Build.CPU_ABI;
        } else {
            // SUPPORTED_ABIS is ordered by preference, so the first entry is the device's primary
            // ABI.
            cachedAbi = Build.SUPPORTED_ABIS[0];
        }
        return cachedAbi;
    }

    public static boolean isCompatibleAbi() {
        String abi = getAbi();
        // Requires a prefix match, excludes one exact value, and excludes anything isAlternateAbi
        // accepts.
        return abi.startsWith(STRINGS[39]) && !abi.equals(STRINGS[40]) && !isAlternateAbi();
    }

    public static boolean isAlternateAbi() {
        String abi = getAbi();
        return abi.equals(STRINGS[37]) || abi.startsWith(STRINGS[38]);
    }

    public static boolean endsWithAbiSuffix() {
        return getAbi().endsWith(STRINGS[29]);
    }

    public static boolean isExactAbi() {
        return getAbi().equals(STRINGS[36]);
    }

    public static String getSystemInfoString(Context context) {
        String systemInfoString = "";
        // Below Ice Cream Sandwich the empty string is returned without calling SystemInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            systemInfoString = SystemInfo.describe(context);
        }
        return systemInfoString;
    }

    public static boolean isMainProcess(Context context)
    {
        try
        {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String applicationProcessName = packageInfo.applicationInfo.processName;
            String currentProcessName = getCurrentProcessName(context);
            // Compares the manifest's application process name with the running process; an empty
            // current name from getCurrentProcessName never matches, giving false.
            return applicationProcessName.equals(currentProcessName);
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            Logger.warn(TAG, STRINGS[41]);
        }

        return false;
    }

    public static boolean hasActivityInOtherProcess(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // A package that declares no activities has none in another process.
            if (packageInfo.activities == null) {
                return false;
            }
            for (ActivityInfo info : packageInfo.activities) {
                String activityProcessName = info.processName;
                // Any activity declared with a process other than the application's default makes
                // this true.
                if (!activityProcessName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException exception) {
            Logger.warn(TAG, STRINGS[25]);
            // A failed lookup is reported as true, so callers treat the app as having activities
            // in another process.
            return true;
        }
    }

    public static String getCurrentProcessName(Context context) {
        final String DEFAULT_PROCESS_NAME = "";

        // The system service is fetched by a table name and cast to ActivityManager; a null
        // manager is handled like a null process list.
        final ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[13]);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = manager != null ? manager.getRunningAppProcesses() : null;

        if (procInfos == null)
        {
            Logger.verbose(TAG, STRINGS[12]);
            return DEFAULT_PROCESS_NAME;
        }

        for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos)
        {
            // The running process is identified by matching its pid against the system's list.
            if (processInfo.pid == android.os.Process.myPid())
            {
                return processInfo.processName;
            }
        }

        Logger.verbose(TAG, STRINGS[11]);
        return DEFAULT_PROCESS_NAME;
    }

    public static String getServiceProcessName(Context context, String serviceName) {
        final String DEFAULT_PROCESS_NAME = "";

        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info != null && info.services != null) {
                for (ServiceInfo service : info.services) {
                    // Matches the ServiceInfo name exactly, which is the service's fully qualified
                    // class name.
                    if (service.name != null && service.name.equals(serviceName)) {
                        return service.processName;
                    }
                }
            }
            // Reached when no declared service matches; the empty default is returned after
            // logging.
            Logger.verbose(TAG, STRINGS[2] + serviceName + STRINGS[0]);
        } catch (PackageManager.NameNotFoundException exception) {
            Logger.warn(TAG, STRINGS[1]);
        }

        return DEFAULT_PROCESS_NAME;
    }

    public static String getAppVersionName(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.error(TAG, STRINGS[35], e);
            // A fixed table value stands in for the version name when the package lookup fails.
            return STRINGS[34];
        }
    }

    public static String getDeviceManufacturerModel() {
        String manufacturer = Build.MANUFACTURER;

        // Make sure the first character of the manufacturer is capitalized
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            // For example, manufacturer "xyz" and model "ABC-1" produce "Xyz ABC-1".
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // False for a null activity; otherwise depends only on the annotation being present on the
        // activity's class.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void runOnMainThread(Callback callback) {
        // The callback is wrapped in MainThreadTask before scheduling.
        Runnable command = new MainThreadTask(callback);
        if (mainHandler != null) {
            mainHandler.post(command);
        } else {
            // Without a main looper the task runs on a pool thread, not the main thread.
            AsyncExecutors.threadPool.submit(command);
        }
    }
}
