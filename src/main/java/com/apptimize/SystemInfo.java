/*
 * Builds one line of text with the OS release, SDK level, maker and model, ABI, package, target
 * SDK, processor count and heap limit, for diagnostics.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

/**
 * A one-line description of the device and the app for diagnostics.
 */
class SystemInfo {
    static String describe(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        Runtime runtime = Runtime.getRuntime();
        // Target SDK shows 0 when no ApplicationInfo is available, and max memory is the runtime's
        // heap limit in bytes.
        return "Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")"
                + ", " + Build.MANUFACTURER + " " + Build.MODEL
                + ", abi " + AppInfo.getAbi()
                + ", package " + context.getPackageName()
                + ", target SDK " + (info != null ? info.targetSdkVersion : 0)
                + ", processors " + runtime.availableProcessors()
                + ", max memory " + runtime.maxMemory();
    }
}
