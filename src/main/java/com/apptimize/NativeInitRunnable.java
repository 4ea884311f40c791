/*
 * Calls a reflected static native-initialisation method with the device SDK level, the libArtStart
 * value, callback and logger class and method names, the target SDK, five field offsets and a
 * QA-logging flag. The boolean outcome is published through a shared AtomicBoolean, so the thread
 * that created this task can read it after the task runs. Access and invocation failures are sent
 * to the owner's error reporter and leave the outcome false.
 */
package com.apptimize;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

class NativeInitRunnable extends Callback
{
    final NativeHookInstaller owner;
    final Method initNative;
    final long libArtStart;
    final String callbackClassName;
    final String callbackMethodName;
    final Object nativeLogger;
    final String nativeLoggerClassName;
    final String nativeLoggerMethodName;
    final int targetSdkVersion;
    final FieldOffsets unsafeOffsets;
    final boolean enableQALogs;
    final AtomicBoolean result;

    private static final String[] ERROR_MESSAGES = {
        decode(""),
        decode("")
    };

    NativeInitRunnable(NativeHookInstaller owner, Method initNative, long libArtStart, String callbackClassName, String callbackMethodName, Object nativeLogger, String nativeLoggerClassName, String nativeLoggerMethodName, int targetSdkVersion, FieldOffsets unsafeOffsets, boolean enableQALogs, AtomicBoolean result)
    {
        this.owner = owner;
        this.initNative = initNative;
        this.libArtStart = libArtStart;
        this.callbackClassName = callbackClassName;
        this.callbackMethodName = callbackMethodName;
        this.nativeLogger = nativeLogger;
        this.nativeLoggerClassName = nativeLoggerClassName;
        this.nativeLoggerMethodName = nativeLoggerMethodName;
        this.targetSdkVersion = targetSdkVersion;
        this.unsafeOffsets = unsafeOffsets;
        this.enableQALogs = enableQALogs;
        this.result = result;
    }

    @Override
    public void run()
    {
        // Starts as false so both caught failure paths still store a definite result below.
        boolean success = false;

        try {
            // The receiver is null, so initNative must be static; arguments go in exactly this
            // order, with SDK_INT read from the running device.
            success = (boolean) initNative.invoke(null,
                Build.VERSION.SDK_INT,
                libArtStart,
                callbackClassName,
                callbackMethodName,
                nativeLogger,
                nativeLoggerClassName,
                nativeLoggerMethodName,
                targetSdkVersion,
                unsafeOffsets.index,
                unsafeOffsets.startX,
                unsafeOffsets.startY,
                unsafeOffsets.endX,
                unsafeOffsets.endY,
                enableQALogs);
        }
        catch (IllegalAccessException e) {
            owner.services.errorReporter().report(NativeHookInstaller.logTag, ERROR_MESSAGES[0], InstallIdProvider.describe(e));
        }
        catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception thrown by the invoked method itself,
            // unlike the access failure above.
            owner.services.errorReporter().report(NativeHookInstaller.logTag, ERROR_MESSAGES[1], InstallIdProvider.describe(e));
        }

        // Stored after either outcome, so a reader sees false after a reported error and the
        // method's return value otherwise.
        result.set(success);
    }

    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Same index mod 5 XOR pass as in the other tasks, using its own five values.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
