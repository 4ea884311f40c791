/*
 * Method hook that records settings changes: it treats the first two call arguments as a key and a
 * value and passes them to the owner's recorder as a SETTING change. The intercepted method and
 * the proxy are not used.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Method;

class SettingsInvocationHandler extends MethodHook
{
    private static final String skipValue = decode("");

    final SettingsInterceptor owner;

    SettingsInvocationHandler(SettingsInterceptor owner)
    {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] parameters)
    {
        // Expects at least two arguments, both strings; fewer arguments throw
        // ArrayIndexOutOfBoundsException and non-strings throw ClassCastException.
        final String key = (String) parameters[0];
        final String value = (String) parameters[1];
        // Empty keys and the skipped key are not recorded
        if (!TextUtils.isEmpty(key) && !key.equals(skipValue)) {
            // Only the key is checked, so a null or empty value is still recorded; a null key
            // counts as empty under TextUtils.isEmpty.
            owner.recorder.record(ChangeType.SETTING, key, value);
        }
    }

    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five values picked by its index mod 5.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
