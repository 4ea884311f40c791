/*
 * Subclasses are stored by MethodRegistry and receive each intercepted call's method, its receiver
 * and its argument array.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A method hook: called with the hooked method, its receiver and its arguments.
 */
abstract class MethodHook {
    public abstract void invoke(Method method, Object receiver, Object[] args);
}
