/*
 * Holds four immutable coordinate bounds plus an index, with -1 marking an unset value in NONE and
 * withIndex. read looks up four fields on a class, by names from a static table, and builds an
 * instance from values that a supplied method returns. Any failure is rethrown without wrapping.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class FieldOffsets {
    /**
     * Shared instance with every value set to -1, the marker for absent offsets.
     */
    public static final FieldOffsets NONE = new FieldOffsets(-1, -1, -1, -1, -1);

    private static final String[] names;
    
    static {
        // Filled once at class load; read takes entries 1, 3, 0 and 2 for left, right, top and
        // bottom.
        names = new String[] { decode(""), decode(""), decode(""), decode("") };
    }

    public final int startX;
    public final int startY;
    public final int endX;
    public final int endY;
    
    public final int index;

    public FieldOffsets(int startX, int startY, int endX, int endY, int index) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.index = index;
    }

    /**
     * Only the index is known here, so the four coordinates keep the -1 marker.
     */
    public static FieldOffsets withIndex(int index) {
        return new FieldOffsets(-1, -1, -1, -1, index);
    }

    public static FieldOffsets read(Class<?> viewClass, Method getter, int index) {
        try {
            // Any exception from a lookup, an invocation or an Integer cast, including a null
            // result failing to unbox into an int, reaches the catch below and is rethrown
            // unchanged.
            Field left = Reflect.findField(viewClass, names[1]);
            Field right = Reflect.findField(viewClass, names[3]);
            Field top = Reflect.findField(viewClass, names[0]);
            Field bottom = Reflect.findField(viewClass, names[2]);
            
            int startX, endX, startY, endY;
            startX = (Integer)getter.invoke(left);
            endX = (Integer)getter.invoke(right);
            startY = (Integer)getter.invoke(top);
            endY = (Integer)getter.invoke(bottom);
            return new FieldOffsets(startX, startY, endX, endY, index);
        } catch (Throwable thrown) {
            // The leading throw tells the compiler this branch ends, although rethrow itself
            // always throws.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime and T is inferred as RuntimeException at the call
        // site, so checked exceptions escape without a throws clause.
        throw (T) thrown;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // Same position-mod-5 XOR pass as in the other variant classes, with this class's own
            // five values.
            switch (n % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
