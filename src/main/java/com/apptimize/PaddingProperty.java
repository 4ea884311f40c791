/*
 * Writes a numeric value to a View's right padding while keeping the other three sides. getSetter
 * resolves a four-int View method by the decoded name, and write applies the value directly.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class PaddingProperty extends PropertySetter<Number, View> {
    private static final String methodName = decode("");

    PaddingProperty(Class type, Class bindingClass, String identifier) {
        super(type, bindingClass, identifier);
    }

    @Override
    public Method getSetter() throws NoSuchMethodException {
        // The lookup is made on View.class with four int parameters, so it finds View's own
        // declaration.
        return View.class.getMethod(methodName, int.class, int.class, int.class, int.class);
    }

    @Override
    public void write(View invocationTarget, Number value) {
        // Only the third argument changes; the other sides are read back first. value.intValue()
        // truncates, so 12.7 becomes 12.
        invocationTarget.setPadding(invocationTarget.getPaddingLeft(),
                invocationTarget.getPaddingTop(), value.intValue(),
                invocationTarget.getPaddingBottom());
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys cycling by index, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
