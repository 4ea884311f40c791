/*
 * Appends debug entries as JSON to a file in the app's files directory, but only while the
 * FEATURE_CONDITIONAL_LOGGING flag and the enabled switch are both on. setup must first supply the
 * Context and Environment. On its first call writeEntry opens the writer, reads the session id and
 * logs it. It then writes each entry in pieces, each prefixed with the action, the session id and
 * a running sequence number. The log methods build the payload, often with the current stack
 * trace, and write an empty object if building fails.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conditionally write debug entries to a file
 */
public class DebugLog {
    private static final String TAG = DebugLog.class.getSimpleName();
    /**
     * Set only by setup, and only when the feature flag is on.
     */
    private static Environment environment = null;
    private static Context context = null;
    /**
     * Toggled by enable and disable; every log method returns at once while it is false.
     */
    private static boolean enabled = false;
    /**
     * Opened lazily by writeEntry and closed by disable; null means no file is open, so enabling
     * again reopens it.
     */
    private static OutputStreamWriter writer = null;

    /**
     * Counts written pieces, not entries, and is never reset, so numbering continues across
     * disable and reopen.
     */
    private static int sequence = 0;
    private static String sessionId = null;

    /**
     * Initialize
     */
    public static void setup(Environment environment, Context context) {
        // Without the flag, context stays null, so writeEntry never opens a file even after
        // enable.
        if (!Flags.FEATURE_CONDITIONAL_LOGGING) {
            return;
        }
        DebugLog.environment = environment;
        DebugLog.context = context;
    }

    /**
     * Enable logging
     */
    public static void enable() {
        enabled = true;
    }

    /**
     * Disable logging
     */
    public synchronized static void disable() {
        // Logged before enabled is cleared, because logMessage drops everything once enabled is
        // false.
        logMessage("");
        enabled = false;
        if (writer != null) {
            try {
                writer.close();
            }
            catch (IOException ex) {
                // skip it
            } finally {
                // Cleared in finally so that a failed close still lets a later writeEntry reopen
                // the file.
                writer = null;
            }
        }
    }

    /**
     * Log a name-value pair
     *
     * @param name stuff name
     * @param value stuff value
     */
    public static void logValue(String name, Object value) {
        if (!Flags.FEATURE_CONDITIONAL_LOGGING || !enabled) {
            return;
        }

        // A null value is replaced by a fixed string instead of calling toString on null.
        String valueString = null == value ? "" : value.toString();

        if (valueString.contains("") || valueString.contains("")) {
            return;
        }

        try {
            writeEntry("", new JSONObject().put(name, valueString));
        }
        catch (JSONException ex) {
            // If building the object fails, an empty object is still written under this action.
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Log a name-value pair with stack trace
     *
     * @param name stuff name
     * @param value stuff value
     */
    public static void logValueWithStack(String name, Object value) {
        if (!Flags.FEATURE_CONDITIONAL_LOGGING || !enabled) {
            return;
        }

        String valueString = null == value ? "" : value.toString();

        if (!valueString.contains("")) {
            try {
                writeEntry("", new JSONObject()
                    .put(name, valueString)
                    .put("", Arrays.toString(Thread.currentThread().getStackTrace())));
            }
            catch (JSONException ex) {
                writeEntry("", new JSONObject());
            }
        }
    }

    /**
     * Log message and stack trace
     *
     * @param message the message to log
     */
    public static void logMessage(String message) {
        if (!Flags.FEATURE_CONDITIONAL_LOGGING || !enabled) {
            return;
        }

        try {
            writeEntry("", new JSONObject()
                .put("", message)
                .put("", Arrays.toString(Thread.currentThread().getStackTrace())));
        }
        catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Log a list of dependencies with stack trace
     *
     * @param type list type
     * @param allTargets list of dependencies
     */
    public static void logList(String type, List<Dependency> allTargets) {
        // Read before the flag check; when true, only the first dependency is serialized.
        boolean singlePass = Logger.singlePass;
        if (!Flags.FEATURE_CONDITIONAL_LOGGING || !enabled) {
            return;
        }

        try {
            JSONArray targetJsonArray = new JSONArray();
            for (Dependency target : allTargets) {
                // A JSONException from any target's toJson abandons the whole list and writes an
                // empty object instead.
                targetJsonArray.put(target.toJson());
                if (singlePass) {
                    break;
                }
            }

            writeEntry("", new JSONObject()
                .put("", type)
                .put("", Arrays.toString(Thread.currentThread().getStackTrace()))
                .put("", targetJsonArray));
        }
        catch (JSONException ex) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Write JSON entry to file
     *
     * @param action the name of the calling method
     * @param json data to write
     */
    public synchronized static void writeEntry(String action, JSONObject json) {
        // Synchronized on the class together with disable, so the writer cannot be closed partway
        // through an entry.
        if (!Flags.FEATURE_CONDITIONAL_LOGGING || !enabled) {
            return;
        }

        // A null context means setup never ran with the flag on, so nothing is written.
        if (context == null) {
            return;
        }

        // open the file
        if (writer == null) {
            try {
                Logger.info(TAG, "" + context.getFilesDir().getAbsolutePath());

                File logFile = new File(context.getFilesDir().getAbsolutePath(), "");
                writer =  new OutputStreamWriter(new FileOutputStream(logFile, true), "");
                System.out.println("" + writer + "" + logFile);

                // Read once per opened file. The logMessage call that follows re-enters
                // writeEntry; the class lock is reentrant and the writer is already set, so it
                // writes instead of reopening.
                sessionId = environment.getSessionData().getSessionId();

                // log the session
                logMessage("" + sessionId);
            }
            catch (Exception ex) {
                // A failure while opening is only logged; if the writer stays null, the entry
                // below is dropped.
                Logger.error(TAG, "", ex);
            }
        }

        // write entry
        if (writer != null) {
            try {
                // toString(4) pretty-prints with four-space indentation before the text is split
                // into pieces.
                String[] lines = json.toString(4).split("");
                for (int i = 0; i < lines.length; i += 1) {
                    String line = "" + action + sessionId + "" + sequence + "" + lines[i];
                    // Increases once per piece, so an entry split into 3 pieces starting at 10
                    // uses 10, 11 and 12 and leaves sequence at 13.
                    sequence += 1;

                    if (writer != null) {
                        try {
                            // Write failures are swallowed per piece, so a failing disk loses text
                            // without stopping the loop.
                            writer.write(line + "\n");
                        }
                        catch (Exception ex) {
                            // fail quietly
                        }
                    }
                }

                try {
                    // Flushed after each entry so the file stays current before disable is called.
                    writer.flush();
                }
                catch (Exception ex) {
                    // fail quietly
                }
            }
            catch (JSONException ex) {
                // Reached when toString(4) throws; the whole entry then goes to Logger instead of
                // the file.
                Logger.error(TAG, "" + action + "" + json, ex);
            }
        }
    }
}
