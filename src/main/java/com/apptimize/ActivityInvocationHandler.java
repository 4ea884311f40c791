/*
 * Reacts to a hooked method call by passing the receiver to the ShownActivityTracker when it is an
 * Activity, and by logging a warning formatted with the receiver otherwise. The method and the
 * argument list are not consulted.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityInvocationHandler extends MethodHook {

    final ShownActivityTracker tracker;
    private static final String format = decode("");

    ActivityInvocationHandler(ShownActivityTracker tracker) {
        this.tracker = tracker;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // A null receiver fails the instanceof test, so it is logged rather than passed to the
        // tracker.
        if (!(receiver instanceof Activity)) {
            Logger.warn(ShownActivityTracker.TAG, String.format(format, receiver));
        } else {
            this.tracker.handleActivity((Activity) receiver);
        }
    }
}
