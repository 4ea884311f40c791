/*
 * Forwards a call, identified by a numeric type, to HookTrampoline. The type is resolved through
 * MethodRegistry.lookup and the eight arguments are passed on unchanged.
 */
package com.apptimize;

public class Dispatch {
    public static Object invoke(Object object, long type, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        return HookTrampoline.invokeHooked(object, MethodRegistry.lookup(type), arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }
}
