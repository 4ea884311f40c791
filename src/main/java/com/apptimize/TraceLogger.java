/*
 * Records a per-thread trace of nested method calls, creations, calls, destroys and events to a
 * file in the app's files directory, timing each entry from its push to the matching logExit.
 * Callers pair each entry call with a logExit; entries are held per thread in a ThreadState stack
 * up to maxDepth and written as one line on exit, while deeper ones are written at once. All
 * writes go through one OutputStreamWriter guarded by its own lock, and a flush is posted to the
 * main looper five seconds later. Any exception inside tracing sets a static flag that turns later
 * entry and exit tracing into no-ops.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceLogger {

    /**
     * Encoded string constants, decoded when the class is loaded
     */
    private static final String[] strings = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    });


    /**
     * Receives the messages passed to logMessage
     */
    public static TraceLogger instance = null;


    public static int index = 0;


    /**
     * Log tag
     */
    static final String TAG = TraceLogger.class.getSimpleName();


    /**
     * Maximum nesting depth for which entries are recorded
     */
    static int maxDepth = 4;


    static int maxSize = 50;


    /**
     * Singleton instance
     */
    private static TraceLogger cachedInstance = null;


    /**
     * Set after an internal error; stops further tracing
     */
    private static boolean disabled = false;


    /**
     * Method names excluded from tracing
     */
    private static String excludedNameA = HookTrampoline.DEFAULT_EXCLUDED;

    /**
     * These three and excludedNameA are the patterns isTraceable tests each method name against.
     */
    private static String excludedNameB = decode("");

    private static String excludedNameC = decode("");

    private static String excludedNameD = decode("");


    /**
     * Labels written for each event kind
     */
    private static String methodLabel = decode("");

    /**
     * Each label is written by writeExit for one EventKind.
     */
    private static String creationLabel = decode("");

    private static String callLabel = decode("");

    private static String destroyLabel = decode("");

    private static String eventLabel = decode("");


    /**
     * Mapping between ThreadId and ThreadState
     */
    private ThreadStateMap threadStates;


    /**
     * Mapping of methods and their names
     */
    private Map<Method, String> methodNames;


    /**
     * Map of method flags
     */
    private Map<Method, Long> methodFlags;


    /**
     * Writer for the trace output file
     */
    OutputStreamWriter writer;


    /**
     * Boolean for scheduling flushes
     */
    boolean flushScheduled;


    /**
     * Handler on the main looper
     */
    private Handler handler;


    /**
     * Per-class cache of caller locations.
     */
    private static final ConcurrentHashMap<Class<?>,String> classNameCache =
                Flags.enabled ? new ConcurrentHashMap<Class<?>,String>() : null;


    /**
     * Creation time in nanoseconds
     */
    private long startNanos;


    /**
     * Decodes every entry of the given array in place.
     *
     * @param encoded
     * @return the same array, decoded
     */
    private static String[] decodeAll(final String[] encoded) {
        // Decoding runs while the static initializer runs, so strings is ready before any instance
        // uses it; the input array is overwritten in place.
        for (int pos = 0; pos < encoded.length; pos++) {
            encoded[pos] = decode(encoded[pos]);
        }
        return encoded;
    }


    /**
     * XOR-decodes an encoded string constant.
     *
     * @param encoded
     * @return decoded string
     */
    private static String decode(final String encoded) {
        // Each char is XORed with a key chosen by its position modulo 5, cycling through 14, 18,
        // 78, 105 and 120; for example, position 7 gives 7 % 5 = 2 and key 78. Applying the same
        // XOR twice restores the input.
        final char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            final int key;
            switch (pos % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interned, so the decoded constants share the JVM's canonical string instances.
        return new String(chars).intern();
    }


    /**
     * The getInstance method.
     *
     * @param context
     * @return instance
     */
    public static synchronized TraceLogger getInstance(final Context context) {
        // Lazily builds one logger under the class lock; later calls ignore their context
        // argument. This does not set the public instance field that logMessage reads.
        if (cachedInstance == null) {
            cachedInstance = new TraceLogger(context);
        }
        return cachedInstance;
    }


    /**
     * Construct the logger for the given context if enabled.
     */
    private TraceLogger(final Context context) {
        // When Flags.enabled is false the maps stay null; the logging methods return before
        // touching them, and writer also stays null, so writeLine and writeExit skip too.
        this.threadStates = Flags.enabled ? new ThreadStateMap(this) : null;
        this.methodNames = Flags.enabled ? new HashMap<Method, String>() : null;
        methodFlags = Flags.enabled ? new HashMap<Method, Long>() : null;
        writer = null;
        flushScheduled = false;
        // Bound to the main looper, so delayed flushes run on the main thread whichever thread
        // traced.
        this.handler = new Handler(Looper.getMainLooper());
        // Baseline for every timestamp written, which are microseconds since this moment.
        startNanos = System.nanoTime();
        if (Flags.enabled) {
            try {
                Logger.info(TAG, strings[12] + context.getFilesDir().getAbsolutePath());
                // The old file is deleted before opening it for append, so each logger starts with
                // an empty trace file.
                final File file = new File(context.getFilesDir().getAbsolutePath(), strings[11]);
                file.delete();
                writer = new OutputStreamWriter(new FileOutputStream(file, true),
                                strings[10]);
                System.out.println(strings[9]
                                + writer + strings[7] + file);
            } catch (final Exception problem) {
                // A failure here leaves writer null, turning all later writes into no-ops while
                // the entry bookkeeping still runs.
                Logger.error(TAG, strings[8], problem);
            }
        }
    }


    /**
     * Trace a method.
     *
     * @param method
     * @param priority
     */
    public void logMethodCall(final Method method, @SuppressWarnings("unused") final int priority) {
        try {
            if (!Flags.enabled) {
                return;
            }
            // disabled is static and is set by logError after any failure.
            if (disabled || method == null) {
                return;
            }
            // The exclusion result is cached per Method, so name matching runs once per method.
            if (!isTraceable(method)) {
                return;
            }
            // Only the entry is recorded here; its timing line appears when the caller's matching
            // logExit pops it.
            logEntry(EventKind.METHOD, methodSignature(method));
        } catch (final Exception problem) {
            logError(problem);
        }
    }


    /**
     * Log creation
     *
     * @param value
     */
    public void logCreation(final Object value) {
        try {
            if (!Flags.enabled || disabled) {
                return;
            }
            // describe does not throw for an odd value; it falls back to a default label.
            logEntry(EventKind.CREATION, describe(value));
        } catch (final Exception problem) {
            logError(problem);
        }
    }


    /**
     * Log the call
     *
     * @param value
     */
    public void logCall(final Object value) {
        try {
            if (!Flags.enabled || disabled) {
                return;
            }
            logEntry(EventKind.CALL, describe(value));
        } catch (final Exception problem) {
            logError(problem);
        }
    }


    /**
     * Log the destroy
     *
     * @param value
     */
    public void logMainThreadCall(final Object value) {
        try {
            if (!Flags.enabled || disabled) {
                return;
            }
            // Recorded with the DESTROY kind, which writeExit maps to destroyLabel.
            logEntry(EventKind.DESTROY, describe(value));
        } catch (final Exception problem) {
            logError(problem);
        }
    }


    /**
     * Log an event
     *
     * @param value
     */
    public void logEvent(final ActivityTask value) {
        try {
            if (!Flags.enabled || disabled) {
                return;
            }
            logEntry(EventKind.EVENT, describe(value));
        } catch (final Exception problem) {
            logError(problem);
        }
    }


    /**
     * Writes a message through the shared instance, if there is one.
     *
     * @param message
     */
    public static void logMessage(final String message) {
        // Goes through the public instance field, not the getInstance singleton; nothing is
        // written until some code assigns it.
        if (instance != null) {
            instance.writeLine(message);
        }
    }


    /**
     * Write line
     *
     * @param message
     */
    private void writeLine(final String message) {
        // Plain messages bypass the entry stack and are written immediately, prefixed with thread
        // name, id, current depth and microseconds since creation; for example, 2,500,000 ns after
        // start gives 2500.
        if (writer != null) {
            final ThreadState threadState = currentThreadState();
            synchronized (writer) {
                try {
                    writer.write(
                                threadState.name
                                            + "" + threadState.id + ""
                                            + threadState.depth + " "
                                            + (System.nanoTime() - startNanos) / 1000L
                                            + strings[6] + message + "\n");

                    // Every line written requests a flush; scheduleFlush posts at most one pending
                    // FlushTask.
                    scheduleFlush();
                } catch (final Exception problem) {
                    Logger.warn(TAG, strings[5], problem);
                }
            }
        }
    }


    /**
     * Log an entry
     *
     * @param kind
     * @param name
     */
    private void logEntry(final EventKind kind, final String name) {
        final ThreadState threadState = currentThreadState();
        // While a thread is paused, each entry raises pauseCount by one and each logExit lowers
        // it, so nested calls inside the paused region balance out without being recorded.
        if (threadState.pauseCount > 0) {
            ++threadState.pauseCount;
            return;
        }
        pushEntry(threadState, kind, name, System.nanoTime());
    }


    /**
     * Log an exit
     */
    public void logExit() {
        try {
            if (!Flags.enabled || disabled) {
                return;
            }
            final ThreadState threadState = currentThreadState();
            // Mirrors logEntry: an exit inside a paused region only unwinds the pause count.
            if (threadState.pauseCount > 0) {
                --threadState.pauseCount;
                return;
            }
            // Guards against more exits than entries, which would otherwise index entries at -1.
            if (threadState.depth <= 0) {
                return;
            }
            int depth = --threadState.depth;
            // Entries pushed at or beyond maxDepth were already written by pushEntry, so nothing
            // is left to write. With maxDepth 4, depths 0 to 3 are recorded and timed here.
            if (depth >= maxDepth) {
                return;
            }
            final long start = threadState.entries[depth].timeNanos;
            // Elapsed time from push to this exit; the slot is reused by the next push at the same
            // depth.
            final long elapsed = System.nanoTime() - threadState.entries[depth].timeNanos;
            writeExit(threadState.name, threadState.id, threadState.entries[depth].kind, threadState.entries[depth].label, depth, start, elapsed);
        } catch (final Exception problem) {
            logError(problem);
        }
    }


    /**
     * Write the push entry
     *
     * @param threadState
     * @param kind
     * @param label
     * @param timeNanos
     */
    private void pushEntry(final ThreadState threadState, final EventKind kind, final String label, final long timeNanos) {
        int depth = threadState.depth;
        if (depth < maxDepth) {
            // Records are created lazily and reused, so a thread keeps at most maxDepth
            // EntryRecord objects.
            if (threadState.entries[depth] == null) {
                threadState.entries[depth] = new EntryRecord(this);
            }
            threadState.entries[depth].kind = kind;
            threadState.entries[depth].label = label;
            threadState.entries[depth].timeNanos = timeNanos;
        } else {
            // Too deep to store: written right away with elapsed -1, which writeExit divides down
            // to 0 microseconds. Depth still increases so the matching logExit stays balanced.
            writeExit(threadState.name, threadState.id, kind, label, depth, System.nanoTime(), -1L);
        }
        ++threadState.depth;
    }


    /**
     * Return the state of the current thread, creating it if needed.
     */
    private ThreadState currentThreadState() {
        final Long id = Long.valueOf(Thread.currentThread().getId());
        ThreadState threadState;
        // The map is shared by all threads, so the lock covers lookup and insert together; the
        // returned state is then used only by its own thread without locking.
        synchronized (threadStates) {
            threadState = threadStates.get(id);
            if (threadState == null) {
                threadState = new ThreadState(this, id, Thread.currentThread().getName());
                threadStates.put(id, threadState);
            }
        }
        return threadState;
    }


    /**
     * Return the method signature
     */
    private String methodSignature(final Method method) {
        String signature;
        // Method.toString is computed once per Method and cached under the map lock.
        synchronized (methodNames) {
            signature = methodNames.get(method);
            if (signature == null) {
                signature = method.toString();
                methodNames.put(method, signature);
            }
        }
        return signature;
    }


    /**
     * Get a description of the object
     *
     * @param value
     * @return label
     */
    private String describe(final Object value) {
        // Starts from a default label, which is returned when no branch succeeds or any step
        // throws, including for a null value.
        String label = strings[4];
        try {
            // The checks run in this order, so an object that is both a Callback and a LabeledTask
            // is labelled as a Callback.
            if (value instanceof Callback) {
                label = ((Callback) value).getLabel();
            } else if (value instanceof LabeledTask) {
                label = ((LabeledTask) value).getLabel();
            } else if (value instanceof ActivityTask) {
                label = ((ActivityTask) value).getName();
            } else {
                // Other objects are described by the public method named by strings[3] on their
                // class, through that Method's toString.
                label = value.getClass().getMethod(strings[3]).toString();
            }
        } catch (final Exception problem) {
        }
        return label;
    }


    /**
     * Return true if the method name matches none of the excluded names
     */
    private boolean isTraceable(final Method method) {
        Long traceable;
        synchronized (methodFlags) {
            traceable = methodFlags.get(method);
            if (traceable == null) {
                final String name = method.getName();
                // Stored as 1L or 0L: 1L only when none of the four excluded name patterns matches
                // the method name through InstallIdProvider.matches.
                traceable = Long.valueOf(
                                !InstallIdProvider.matches(excludedNameA, name)
                                            && !InstallIdProvider.matches(excludedNameB, name)
                                            && !InstallIdProvider.matches(excludedNameC, name)
                                            && !InstallIdProvider.matches(excludedNameD, name)
                                            ? 1L : 0L
                );

                methodFlags.put(method, traceable);
            }
        }
        return traceable.longValue() == 1L;
    }


    /**
     * Write the exit
     *
     * @param name
     * @param id
     * @param kind
     * @param label
     * @param depth
     * @param timeNanos
     * @param elapsedNanos
     */
    private void writeExit(
                final String name,
                final long id,
                final EventKind kind,
                final String label,
                final int depth,
                final long timeNanos,
                final long elapsedNanos) {
        if (writer != null) {
            synchronized (writer) {
                try {
                    // Maps the event kind to its label; a kind outside the five listed falls back
                    // to strings[13].
                    final String kindStr =
                                (kind == EventKind.METHOD
                                            ? methodLabel
                                            : (kind == EventKind.CREATION
                                                        ? creationLabel
                                                        : (kind == EventKind.CALL
                                                                    ? callLabel
                                                                    : (kind == EventKind.DESTROY
                                                                                ? destroyLabel
                                                                                : (kind ==
                                                                                            EventKind
                                                                                                        .EVENT
                                                                                            ? eventLabel
                                                                                            :
                                                                                            strings[13])))));
                    // Same prefix shape as writeLine, then elapsed microseconds, kind label and
                    // description. Elapsed uses integer division, so -1 becomes 0 and 1,999 ns
                    // becomes 1.
                    writer.write(name + "" + id + "" + depth + " "
                                + (timeNanos - startNanos) / 1000L
                                + strings[14]
                                + elapsedNanos / 1000L + strings[15]
                                + kindStr
                                + " "
                                + label
                                + "\n");
                    scheduleFlush();
                } catch (final Exception problem) {
                    Logger.warn(TAG, strings[16], problem);
                }
            }
        }
    }


    /**
     * Schedule the flush
     */
    private void scheduleFlush() {
        if (!flushScheduled) {
            // Posts one FlushTask five seconds later; flushScheduled stays true until something
            // else clears it, so lines written in between share that one flush.
            handler.postDelayed(new FlushTask(this), 5000L);
            flushScheduled = true;
        }
    }


    /**
     * Log an error and disable further tracing
     */
    private void logError(final Exception problem) {
        // Set before anything else, so a failure while reporting cannot loop back into further
        // tracing.
        disabled = true;
        try {
            if (writer != null) {
                synchronized (writer) {
                    try {
                        writer.write(
                                strings[19]
                                    + problem.getMessage()
                                    + " "
                                    + Logger.stackTrace(problem)
                                    + "\n");
                        // Flushed immediately rather than waiting for the scheduled flush, so the
                        // error reaches the file even if the process ends soon after.
                        writer.flush();
                    } catch (final Exception ok) {
                        Logger.warn(TAG, strings[17], ok);
                    }
                }
            }
            // The outer catch swallows anything thrown while reporting, so logError itself never
            // throws.
            Logger.warn(TAG, strings[18], problem);
        } catch (final Exception e) { /* suppress recursive exception */ }
    }


    /**
     * Describe the calling location for the object's class, caching the result per class.
     *
     * @return caller location
     */
    public static String callerLocation(final Object object) {
        // classNameCache is null when Flags.enabled was false at class load, and no location is
        // computed.
        if (classNameCache == null) {
            return "";
        }
        // Results are cached per runtime class, so the stack walk runs only on the first call for
        // each class.
        String loc = classNameCache.get(object.getClass());
        if (loc == null) {
            try {
                loc = strings[2];
                // Finds the first frame whose file name equals strings[1]; the frame two further
                // down the stack gives the initial location from its file name and line number. If
                // no frame matches, the default strings[2] is kept and cached.
                final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                for (int i = 0; i < stackTrace.length; i++) {
                    if (!stackTrace[i].getFileName().equals(strings[1])) {
                        continue;
                    }
                    if (i + 2 < stackTrace.length) {
                        loc = stackTrace[i + 2].getFileName() + "" + stackTrace[i + 2].getLineNumber();
                        /**
                         * Search for nearest caller in same file as trace call
                         */
                        final String fileName = stackTrace[i + 2].getFileName();
                        // Then walks further toward the callers for a frame in a file matching
                        // that one whose class name has no numeric suffix, and prefixes its short
                        // class name and method name.
                        for (int j = i + 3; j < stackTrace.length; j++) {
                            if (InstallIdProvider.matches(fileName, stackTrace[j].getFileName())) {
                                final String className = stackTrace[j].getClassName();
                                if (className != null && !hasNumericSuffix(className)) {
                                    final int pos = className.lastIndexOf("");
                                    final String shortName = pos == -1 ? className : className.substring(pos + 1);
                                    loc = "" + shortName + ""
                                                + stackTrace[j].getMethodName() + "" + loc;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                // The result is cached even when still the default; an exception skips the cache
                // and returns strings[0], so the walk is retried on the next call.
                classNameCache.put(object.getClass(), loc);
                return loc;
            } catch (final Exception problem) {
                loc = strings[0];
            }
        }
        return loc;
    }


    /**
     * Returns true if a digit follows an occurrence of the marker string
     *
     * @param string
     * @return
     */
    private static boolean hasNumericSuffix(final String string) {
        // Scans each occurrence of the marker from left to right; returns true at the first one
        // followed by a digit, false when none remain or the last sits at the string's end.
        int pos = 0;
        while (pos < string.length()) {
            final int markerPos = string.indexOf("", pos);
            if (markerPos < 0 || markerPos == string.length() - 1) {
                return false;
            }
            if (string.charAt(markerPos + 1) >= '0' && string.charAt(markerPos + 1) <= '9') {
                return true;
            }
            pos = markerPos + 1;
        }
        return false;
    }
}
