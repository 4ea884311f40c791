/*
 * A HashMap from String to Object that keeps the reporter and exception it was built with, and
 * starts with one entry under a fixed key: the exception passed through
 * InstallIdProvider.fromException and then IoUtil.wrap.
 */
package com.apptimize;

import java.util.HashMap;

class ExceptionMap extends HashMap<String, Object> {
    private static final String exceptionKey = decode("");
    final Exception exception;
    final ErrorReporter errorReporter;
    
    ExceptionMap(final ErrorReporter reporter, final Exception ex) {
        this.errorReporter = reporter;
        this.exception = ex;
        // The entry is added in the constructor, so it exists before any caller sees the map; a
        // later put under the same key replaces it.
        this.put(exceptionKey, IoUtil.wrap(InstallIdProvider.fromException(this.exception)));
    }

    // Reverses the XOR masking applied to string literals.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 110;
                    break;
                case 3:
                    mask = 119;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
