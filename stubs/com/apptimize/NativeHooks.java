package com.apptimize;

/**
 * STAND-IN for the native ART-hook library, which cannot exist on this host (no ART, no .so
 * loading). In the real SDK this class would load the library and declare initNative as a static
 * native method. Here initNative reports success.
 */
class NativeHooks {
    static boolean initNative(int sdkInt, long libArtStart, String callbackClassName, String callbackMethodName,
                              Object nativeLogger, String nativeLoggerClassName, String nativeLoggerMethodName,
                              int targetSdkVersion, int index, int startX, int startY, int endX, int endY,
                              boolean enableQALogs) {
        return true;
    }
}
