/*
 * Decides at startup whether this install may run, and reports the outcome as events. The
 * constructor reads cached server and local configs, a one-shot cache file and stored install-id
 * sets, fixes blocked and sets enabled. updateFromJson can later turn enabled on and trigger a
 * restart, and flushPending records the loaded config and the block status. Id sets are JSON
 * arrays kept in SettingsStore under keys from the strings table. enabled is read and written
 * under the instance lock, while blocked and the file names do not change after construction.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device switch.
 * Keeps track of:
 * The Config after we last recieved it from disk
 * Are we currently disabled
 * Are we blocked
 */
public class DeviceSwitch {
    /**
     * Table of text entries, each built by decode when the class loads; the code refers to entries
     * only by index.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Chooses between two log prefixes in log, and with checkRunningApps decides whether the
     * constructor checks stored state at all.
     */
    private final boolean verbose;
    /**
     * True when the current install id is in the stored set read at construction; isAllowed reads
     * it.
     */
    private final boolean blocked;
    private final Context context;
    /**
     * Set only on the full construction path; both early returns leave it null.
     */
    private final File cacheFile;

    /**
     * Guarded by the instance lock in isEnabled, setEnabled and updateFromJson.
     */
    private boolean enabled = false;
    /**
     * True when the install was enabled from the stored set or by updateFromJson; it selects the
     * log prefix that contains the install id.
     */
    private boolean forceEnabled = false;

    private static final String logTag = DeviceSwitch.class.getSimpleName();

    /**
     * Stays empty unless the process lookup finds this pid; an empty name selects the file names
     * without a process part.
     */
    private String processName = "";

    /**
     * Loaded at construction and cleared by flushPending once its event is recorded, so the config
     * is reported once.
     */
    CachedConfig serverConfig = null;
    CachedConfig localConfig = null;
    /**
     * The reason recorded with the block-status event; the last assignment in the constructor
     * wins.
     */
    private String cacheKey = null;

    /**
     * Strings are stored XOR-encoded; a single-character string is transformed once.
     */
    private static String decode(String encoded) {
        // XORs each char with keyAt of its position. The length check skips the loop for an empty
        // input, which a do-while would otherwise enter once.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        if (chars.length > 0) do {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        } while (index < length);
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        // The key repeats every five positions, so index 5 uses the same value as index 0.
        switch (index % 5) {
            case 0:
                return 24;
            case 1:
                return 60;
            case 2:
                return 86;
            case 3:
                return 5;
            default:
                return 118;
        }
    }

    /**
     * Initialise from files in cache dir
     */
    public DeviceSwitch(Context context, Environment env, boolean checkRunningApps, boolean verbose) {
        // Keeps the application context so the switch does not hold on to a caller's activity.
        this.context = context.getApplicationContext();
        this.verbose = verbose;

        // Both early paths leave serverConfig null, cacheKey null, blocked false and forceEnabled
        // false, so a later flushPending records nothing.
        if (!verbose && !checkRunningApps) {
            //No logging and don't need to check running processes,
            //so don't need to load blocked set
            blocked = false;
            cacheFile = null;
            cacheKey = null;

            enabled = true; //cannot block so just enable immediately
            return;
        }

        // Below API level 14 the switch is also enabled without reading any files, and
        // Apptimize.restart is called with a stored string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            blocked = false;
            cacheFile = null;
            cacheKey = null;
            enabled = true;
            Apptimize.restart(strings[23]);
            return;
        }

        //Find current process name from list of running apps
        if (checkRunningApps) {
            // Any exception, including a null process list, ends the search with processName still
            // empty.
            try {
                int pid = android.os.Process.myPid();
                ActivityManager mgr = (ActivityManager) context.getSystemService(strings[19]);
                for (ActivityManager.RunningAppProcessInfo appInfo : mgr.getRunningAppProcesses()) {
                    // Matching by pid picks this process's entry, so an app with several processes
                    // uses separate file names for each.
                    if (appInfo.pid == pid) {
                        processName = appInfo.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // keep the default file names without a process name
            }
        }

        //Try to load stored files for server/local configs
        serverConfig = ConfigLoader.loadServerConfig(context, env, serverConfigFileName());
        if (serverConfig != null) {
            Logger.debug(logTag, strings[20] + serverConfig.getDate().getTime() + " " + serverConfig.getDate() + strings[13] + serverConfig.getContent());
        }

        localConfig = ConfigLoader.loadLocalConfig(context, env, localConfigFileName());
        if (localConfig != null) {
            Logger.debug(logTag, strings[17] + localConfig.getDate().getTime() + " " + localConfig.getDate());
        }

        //Load blocked status from file
        final StrictMode.ThreadPolicy defaultPolicy = StrictMode.allowThreadDiskReads();
        // Disk reads are allowed on this thread only around the file read; the finally restores
        // the previous StrictMode policy even if reading throws.
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            cacheKey = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(defaultPolicy);
        }

        // If the cache file existed, its text became cacheKey. The install id is added to the
        // stored set, and the file is deleted so the same text is not read on the next
        // construction.
        if (cacheKey != null) {
            //Save what we just read
            addInstallIdToStoredSet();
            //Delete the cache file
            cacheFile.delete();
        }

        // A server config whose first entry equals a stored marker sets a fixed cacheKey,
        // replacing any text read from the file, and adds the id again.
        if (serverConfig != null && serverConfig.getContent() != null && serverConfig.getContent().length() > 0) {
            //Check the first entry of the stored server config content
            String[] configFileContents = serverConfig.getContent().split("");

            if (configFileContents.length > 0 && configFileContents[0].equals(strings[22])) {
                cacheKey = strings[21];
                addInstallIdToStoredSet();
            }
        }

        // Applies only when no reason is set yet. A server config dated less than 60 000 ms after
        // the local one, or any time before it, counts as a reason: with the local config at t, a
        // server config at t+30 s qualifies and one at t+60 s does not.
        if (cacheKey == null && serverConfig != null) {
            if (localConfig != null && serverConfig.getDate().getTime() < localConfig.getDate().getTime() + 60 * 1000) {
                //server config less than 1min newer than local config
                cacheKey = strings[15];
                addInstallIdToStoredSet();
            }
        }

        {
            // Read after the additions above, so an id added under the same key during this
            // construction already counts as blocked.
            Set<String> blockedSet = loadSet(strings[12]);
            blocked = blockedSet.contains(InstallIdProvider.getInstallId());
            Logger.debug(logTag, strings[16] + blocked + strings[14] + blockedSet);
        }

        {
            Set<String> enabledSet = loadSet(strings[18]);
            // enabled and forceEnabled both come from this set, so a member install starts enabled
            // and logs with the install-id prefix.
            enabled = enabledSet.contains(InstallIdProvider.getInstallId());
            forceEnabled = enabled;
        }
    }

    /**
     * @return The contents of the cache file if it currently exists, else null
     */
    public String readCacheFile() {
        // Returns null both when the file is absent and when reading fails, so callers cannot tell
        // the two apart.
        if (!cacheFile.exists()) {
            return null;
        }
        String contents = null;
        //Scanner must be closed
        Scanner fileReader = null;
        try {
            fileReader = new Scanner(cacheFile, strings[11]);
            // Reads up to the first delimiter match. On an empty file next throws, and the catch
            // turns that into null.
            contents = fileReader.useDelimiter(strings[10]).next();
        } catch (Exception e) {
            Logger.debug(logTag, strings[9] + e);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }
        return contents;
    }

    /**
     * Adds the current install id to the stored set.
     */
    private void addInstallIdToStoredSet() {
        // Read-modify-write of the stored set; the HashSet drops a duplicate id before the array
        // is written back.
        String currentId = InstallIdProvider.getInstallId();
        // Logs the current cacheKey, so callers set it before calling.
        Logger.info(logTag, strings[4] + cacheKey);
        //Add current install id
        Set<String> currentCompleteSet = loadSet(strings[3]);
        currentCompleteSet.add(currentId);

        saveSet(strings[2], new JSONArray(currentCompleteSet).toString());
    }

    /**
     * Updates the stored id sets from a config object.
     */
    public void updateFromJson(JSONObject config) {

        //Update our cache
        Set<String> allowed = parseSet(config, strings[34]);
        // The force-enable list from the config replaces the stored one wholesale; a missing array
        // stores an empty list.
        try {
            Set<String> forceEnable = parseSet(config, strings[33]);
            saveSet(strings[32], new JSONArray(forceEnable).toString());

        } finally {
            // Placed in finally, so the allowed check still runs if saving the list throws.
            if (allowed.contains(InstallIdProvider.getInstallId())) {
                boolean wasBlocked = false;
                synchronized (DeviceSwitch.this) {
                    wasBlocked = !enabled;
                    enabled = true;
                    forceEnabled = true;
                }
                // A restart follows only the change from disabled to enabled, and it runs outside
                // the lock. If the install was already enabled, only forceEnabled changes.
                if (wasBlocked) {
                    Apptimize.restart();
                }
            }
        }
    }



    /**
     * Use the process name as well as the install id to name the cache file.
     *
     * @return the process name as well as the install id for the cache filename
     */
    private String cacheFileName() {
        // Each install id gets its own cache file, and each process gets its own too when its name
        // is known.
        if (processName.equals("")) {
            return strings[0] + InstallIdProvider.getInstallId();
        }
        return strings[1] + processName + "" + InstallIdProvider.getInstallId();
    }

    /**
     * Use the process name to name the server config file.
     *
     * @return the process name for the server config filename
     */
    private String serverConfigFileName() {
        // An empty processName selects the shared name; otherwise the process name is appended, so
        // each process gets its own server config file.
        if (processName.equals("")) {
            return strings[7];
        }
        return strings[8] + processName;
    }

    private String localConfigFileName() {
        // Same scheme as serverConfigFileName, with other stored prefixes.
        if (processName.equals("")) {
            return strings[25];
        }
        return strings[24] + processName;
    }

    public synchronized boolean isEnabled() {
        return this.enabled;
    }

    public String getConfigPath(Context context) {
        // Resolves through ConfigLoader with the same process-specific name the constructor loaded
        // from.
        return ConfigLoader.getConfigFile(context, serverConfigFileName()).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        // Unlike updateFromJson, this does not call Apptimize.restart.
        this.enabled = enabled;
    }

    public boolean log(ApptimizeOptions.LogLevel level, String logTag, String logMessage) {
        // Writes only while enabled and returns whether it did. Forced installs get a prefix that
        // contains the install id; others get one of two prefixes chosen by verbose.
        if (isEnabled()) {
            String prefix;
            if (forceEnabled) {
                prefix = strings[30] + InstallIdProvider.getInstallId() + strings[31];
            } else {
                prefix = verbose ? strings[28] : strings[29];
            }
            String labeledMessage = prefix + logMessage;

            // Any other level is not logged, yet the method still returns true.
            switch (level) {
                case DEBUG:
                    Logger.debug(logTag, labeledMessage);
                    break;
                case INFO:
                    Logger.info(logTag, labeledMessage);
                    break;
                case WARN:
                    Logger.warn(logTag, labeledMessage);
                    break;
                case ERROR:
                    Logger.error(logTag, labeledMessage);
                    break;
                case FATAL:
                    Logger.fatal(logTag, labeledMessage);
                    break;
            }

            return true;
        }
        return false;
    }

    /**
     * Writes the given content to the cache file.
     *
     * @param content content of a file
     * @return true if successful
     */
    public synchronized boolean writeCache(String content) {
        // Disk writes are allowed on this thread only for this call; the outer finally restores
        // the old policy on every return.
        final StrictMode.ThreadPolicy defaultPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream os = null;
            // Overwrites the whole file. An IOException while opening, writing or closing returns
            // false, and a false from the close failure replaces an earlier true.
            try {
                os = new FileOutputStream(cacheFile);
                // Encodes with a stored charset name. An unknown name throws
                // UnsupportedEncodingException, which is an IOException, so the method returns
                // false.
                byte[] contentAsBytes = content.getBytes(strings[26]);
                os.write(contentAsBytes, 0, contentAsBytes.length);

                os.flush();
            } catch (IOException e) {
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            StrictMode.setThreadPolicy(defaultPolicy);
        }
    }

    /**
     * Delete the cache file
     */
    public synchronized void deleteCache() {
        final StrictMode.ThreadPolicy defaultPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // If the file is missing, File.delete returns false, and that result is ignored.
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(defaultPolicy);
        }
    }

    /**
     * Only allowed if we're neither blocked nor enabled
     *
     * @return true if neither blocked nor enabled
     */
    public synchronized boolean isAllowed() {
        return !blocked && !enabled;
    }

    /**
     * Load a set of strings stored as a JSON array under the given key.
     *
     * @param key label of the stored list
     * @return Set of strings stored under the label
     */
    private synchronized Set<String> loadSet(String key) {
        // A missing key gives an empty set. Malformed JSON is logged and gives an empty set, or
        // only the strings read before the bad element.
        Set<String> ret = new HashSet<>();
        String encodedString = SettingsStore.getInstance().getString(context, key, null);
        if (encodedString != null) {
            try {
                JSONArray encodedSet = new JSONArray(encodedString);
                for (int i = 0; i != encodedSet.length(); ++i) {
                    ret.add(encodedSet.getString(i));
                }
            } catch (JSONException e) {
                Logger.error(logTag, strings[35], e);
            }
        }
        return ret;
    }

    /**
     * Save a string under a label given by 'key'.
     *
     * @param key    label of the list that we want to save to
     * @param setStr String to be stored
     */
    private synchronized void saveSet(String key, String setStr) {
        // Replaces any value already stored under the key.
        SettingsStore.getInstance().putString(context, key, setStr);
    }

    /**
     * Find json array identified by key
     * Returns an empty set if the array is missing or not an array
     */
    private static Set<String> parseSet(JSONObject config, String key) {
        // Unlike loadSet, a bad element is logged and skipped, so the remaining elements are still
        // read.
        Set<String> ret = new HashSet<>();
        JSONArray encodedSet = config.optJSONArray(key);
        if (encodedSet != null) {
            for (int i = 0; i != encodedSet.length(); ++i) {
                try {
                    ret.add(encodedSet.getString(i));
                } catch (JSONException e) {
                    Logger.error(logTag, strings[27], e);
                }
            }
        }
        return ret;
    }

    public void flushPending(Environment env) {
        // Records the loaded config, with its content only when that is non-empty, then drops the
        // reference so a second call does not record it again.
        if (serverConfig != null) {
            Map<String, Object> configParams = new HashMap<>();
            if (serverConfig.getContent() != null && serverConfig.getContent().length() > 0) {
                configParams.put(strings[5], serverConfig.getContent());
            }
            env.getEventQueue().record(EventType.CONFIG_LOADED, configParams);
            serverConfig = null;
        }
        // A non-empty reason takes precedence: the block-status event carries it and the method
        // returns. Only with no reason does a blocked install record a bare block-status event.
        if (cacheKey != null && cacheKey.length() != 0) {
            Map<String, Object> completeListParams = new HashMap<>();
            completeListParams.put(strings[6], cacheKey);
            env.getEventQueue().record(EventType.BLOCK_STATUS, completeListParams);
            return;
        }
        if (blocked) {
            env.getEventQueue().record(EventType.BLOCK_STATUS);
        }
    }

    public static void deleteStaleFiles(Context ctx, Environment env) {
        // listFiles returns null for a missing or unreadable directory, and that case is skipped.
        File[] files = ConfigLoader.getConfigDirectory(ctx).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Each file whose name starts with one of three stored prefixes is loaded through
                // ConfigLoader.loadServerConfig by name, and the result is discarded.
                if (file.getName().startsWith(strings[36]) || file.getName().startsWith(strings[38]) || file.getName().startsWith(strings[37])) {
                    ConfigLoader.loadServerConfig(ctx, env, file.getName());
                }
            }
        }
    }
}
