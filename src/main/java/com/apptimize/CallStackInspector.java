/*
 * Reports whether a reflective Method appears as a frame on the calling thread's stack. When the
 * host Environment reports caching enabled, the trace is captured once per thread and reused. The
 * constructor registers a StateListener built with this inspector on the host.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class CallStackInspector {

    private Environment host;

    /**
     * Each thread sees only its own trace, and nothing in this class clears it once set, so with
     * caching on later calls on that thread reuse the first trace captured.
     */
    ThreadLocal<StackTraceElement[]> stackCache;

    public CallStackInspector(Environment host) {
        stackCache = new ThreadLocal<>();
        this.host = host;
        stackCache.set(null);
        host.addStateListener(new StateListener(this));
    }

    // When caching is enabled, the stack trace is captured once per thread and reused.
    public boolean isOnCallStack(Method method) {
        int flag = RuntimeFlags.flag;
        StackTraceElement[] stackTrace;
        if (!host.isCachingEnabled()) {
            stackTrace = Thread.currentThread().getStackTrace();
        } else {

            if (stackCache.get() == null) {
                stackCache.set(Thread.currentThread().getStackTrace());
            }

            stackTrace = stackCache.get();

            if (flag != 0) {
                stackTrace = Thread.currentThread().getStackTrace();
            }
        }

        // A method whose name equals excludedName is reported absent whatever the stack holds.
        if (method.getName().equals(excludedName)) {
            return false;
        }

        // HookTrampoline frames are skipped. A match needs both the declaring-class name and the
        // method name, so any overload with that name matches.
        for (StackTraceElement stackTraceElement : stackTrace) {
            if (stackTraceElement.getClassName().equals(HookTrampoline.class.getName())
                    && flag == 0) {
                continue;
            }

            if (stackTraceElement.getClassName().equals(method.getDeclaringClass().getName()) && stackTraceElement.getMethodName().equals(method.getName())) {
                return true;
            }

            if (flag != 0) {
                return false;
            }
        }

        return false;
    }

    private static final String excludedName = decode("");

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by i % 5, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
