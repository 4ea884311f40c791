/*
 * install first resolves the native entry point by reflection and gives up early if that fails. It
 * then gathers the inputs and runs the initialiser on a separate thread, waiting at most
 * TIMEOUT_MS, which is five seconds. The result comes back through a shared AtomicBoolean, so a
 * slow or hung initialiser reads as false instead of blocking the caller. The native side writes
 * its messages back through log.
 */
package com.apptimize;

import android.content.Context;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the native ART method hooks: finds the native initialiser and runs it (NativeInitRunnable)
 * on its own thread with a timeout, passing the libart address, the Java callback (Dispatch.invoke),
 * its logger, the target SDK and the view field offsets.
 */
class NativeHookInstaller {
    static final String logTag = NativeHookInstaller.class.getSimpleName();
    static final String NATIVE_CLASS = "com.apptimize.NativeHooks";
    static final long TIMEOUT_MS = 5000;

    /** What the installer reports to. */
    interface Services {
        ErrorReporter errorReporter();
    }

    final Services services;
    private final Context context;
    private final boolean enableQALogs;

    NativeHookInstaller(Services services, Context context, boolean enableQALogs) {
        this.services = services;
        this.context = context;
        this.enableQALogs = enableQALogs;
    }

    /** Installs the hooks; true if the native initialiser succeeded. */
    boolean install() {
        Method initNative;
        // Failing to load the class, to find the fourteen-parameter initNative or to link its
        // native library is reported, and install returns false before any thread is started.
        try {
            // loading the class loads the native library
            Class<?> nativeClass = Class.forName(NATIVE_CLASS);
            initNative = nativeClass.getDeclaredMethod("initNative", int.class, long.class, String.class,
                    String.class, Object.class, String.class, String.class, int.class, int.class, int.class,
                    int.class, int.class, int.class, boolean.class);
            initNative.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            services.errorReporter().report(logTag, "initNative not found", Logger.stackTrace(e));
            return false;
        }

        // Starts false and is handed to the worker, so result.get() reads false unless the task
        // has set it by the time the join ends.
        AtomicBoolean result = new AtomicBoolean(false);
        NativeInitRunnable task = new NativeInitRunnable(this, initNative, findLibArtStart(),
                Dispatch.class.getName(), "invoke", this, NativeHookInstaller.class.getName(), "log",
                context.getApplicationInfo().targetSdkVersion, readOffsets(), enableQALogs, result);
        Thread thread = new Thread(task, logTag);
        thread.start();
        try {
            // Waits at most TIMEOUT_MS. On a timeout the worker thread keeps running, but install
            // returns whatever the flag holds at that moment.
            thread.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller; install then returns the flag's
            // current value.
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /** Called by the native side with its log lines. */
    void log(String message) {
        // With QA logs enabled the native messages go out at info level; otherwise they go out at
        // debug level.
        if (enableQALogs) {
            Logger.info(logTag, message);
        } else {
            Logger.debug(logTag, message);
        }
    }

    /** The start address of libart in this process, from its memory map; 0 if not found. */
    static long findLibArtStart() {
        // Each maps line starts with the mapping's start address in hex, followed by a dash. For
        // example, a line beginning 7f12a000-7f13b000 gives 0x7f12a000. The first line ending in
        // /libart.so wins.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith("/libart.so")) {
                    return Long.parseLong(line.substring(0, line.indexOf('-')), 16);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A missing file or an unparsable address is logged at debug level and handled like no
            // match, so the method returns 0.
            Logger.debug(logTag, "no memory map", e);
        }
        return 0;
    }

    /** The offsets of the view's bound fields, or NONE when they cannot be read. */
    static FieldOffsets readOffsets() {
        try {
            // Field.getOffset is found by reflection. Any Throwable raised here or inside
            // FieldOffsets.read falls back to FieldOffsets.NONE, so install still goes ahead.
            Method getter = Field.class.getDeclaredMethod("getOffset");
            return FieldOffsets.read(View.class, getter, 0);
        } catch (Throwable thrown) {
            Logger.debug(logTag, "no field offsets", thrown);
            return FieldOffsets.NONE;
        }
    }
}
