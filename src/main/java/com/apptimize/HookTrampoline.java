/*
 * Invokes a registered method reflectively with its arguments, then lets the registry entry's hook
 * see the same method, target and arguments before returning the method's result; exceptions from
 * the method reach the caller unwrapped.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The hook trampoline's Java side: runs a hooked call, then hands it to the method's hook.
 */
class HookTrampoline {
    static final String TAG = HookTrampoline.class.getSimpleName();

    /** The trampoline's own method name, which tracing skips. */
    static final String DEFAULT_EXCLUDED = "invokeHooked";

    static Object invokeHooked(Object target, Object methodObject, Object arg1, Object arg2, Object arg3, Object arg4,
                               Object arg5, Object arg6, Object arg7, Object arg8) {
        MethodRegistry.Entry entry = (MethodRegistry.Entry) methodObject;
        if (entry == null) {
            Logger.warn(TAG, "no hooked method");
            return null;
        }
        Method method = entry.method;
        // Trimmed to the parameter count, e.g. a two-parameter method gets {arg1, arg2}; a longer
        // list is padded with nulls.
        Object[] args = Arrays.copyOf(new Object[] {arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8},
                method.getParameterTypes().length);
        Object result;
        try {
            method.setAccessible(true);
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw HookTrampoline.<RuntimeException>rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw HookTrampoline.<RuntimeException>rethrow(e);
        }
        // The hook runs only after a normal return; a thrown call skips it.
        entry.hook.invoke(method, target, args);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
