/*
 * Registers one binding for CompoundButton: a named property holding Boolean values, encoded with
 * the default codec and applied through a setter resolved on CompoundButton. The property name and
 * the setter name come from the names table.
 */
package com.apptimize;

import android.widget.CompoundButton;

public class CompoundButtonBinder {
    private static final String[] names = {decode(""), decode("")};

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void registerCheckedBinding(BindingRegistry registry) {
        // Boolean.TYPE is the primitive boolean class, so the setter is looked up with a boolean
        // parameter rather than a Boolean one.
        registry.putBinding(ViewProperty.create(names[0], ValueCodec.DEFAULT, IdentityConverters.forClass(Boolean.class), PropertySetter.of(CompoundButton.class, Boolean.TYPE, names[1])));
    }
}
