/*
 * Invokes a reflected method on a receiver with one argument, returning an Object.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface ReflectiveInvoker
{
    Object invoke(Method method, Object receiver, Object argument);
}
