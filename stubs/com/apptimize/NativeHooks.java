package com.apptimize;

/**
 * STAND-IN for the native ART-hook library, which cannot exist on this host (no ART, no .so
 * loading). In the real SDK this class would load the library and declare initNative as a static
 * native method. Here initNative records the arguments it got and reports success.
 */
class NativeHooks {
    static volatile Object[] lastArguments;
    static volatile int calls;

    static boolean initNative(int sdkInt, long libArtStart, String callbackClassName, String callbackMethodName,
                              Object nativeLogger, String nativeLoggerClassName, String nativeLoggerMethodName,
                              int targetSdkVersion, int index, int startX, int startY, int endX, int endY,
                              boolean enableQALogs) {
        lastArguments = new Object[] {sdkInt, libArtStart, callbackClassName, callbackMethodName, nativeLogger,
                nativeLoggerClassName, nativeLoggerMethodName, targetSdkVersion, index, startX, startY, endX, endY,
                enableQALogs};
        calls++;
        return true;
    }
}
