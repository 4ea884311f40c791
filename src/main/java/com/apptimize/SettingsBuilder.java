/*
 * Builds a Defaults value step by step: the constructor copies all nine fields from a starting
 * Defaults, merge overlays the non-null fields of another, put adds one extras entry under a fixed
 * key, and build creates a new Defaults from the current fields. Lists and maps are held by
 * reference, not copied, except that put replaces extras with a new map. merge and put return the
 * builder, so calls can be chained.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsBuilder {
    private Long connectTimeout;
    private Long readTimeout;
    private Long maxAge;
    private Long startTime;
    private List<String> includes;
    private List<String> excludes;
    private List<String> tags;
    private List<String> groups;
    private Map<String, String> extras;
    private static final String overrideKey = decode("");

    public SettingsBuilder(final Defaults defaults) {
        this.connectTimeout = defaults.connectTimeout;
        this.readTimeout = defaults.readTimeout;
        this.maxAge = defaults.maxAge;
        this.startTime = defaults.startTime;
        this.includes = defaults.includes;
        this.excludes = defaults.excludes;
        this.tags = defaults.tags;
        this.groups = defaults.groups;
        this.extras = defaults.extras;
    }
    
    public static SettingsBuilder defaults() {
        return new SettingsBuilder(Defaults.DEFAULT);
    }
    
    public SettingsBuilder merge(final Defaults defaults) {
        if (defaults == null) {
            return this;
        }
        // A null field keeps the current value, so merge cannot reset a field to null; current
        // connectTimeout 1000 merged with connectTimeout null and readTimeout 500 keeps 1000 and
        // sets readTimeout to 500.
        if (defaults.connectTimeout != null) {
            this.connectTimeout = defaults.connectTimeout;
        }
        if (defaults.readTimeout != null) {
            this.readTimeout = defaults.readTimeout;
        }
        if (defaults.maxAge != null) {
            this.maxAge = defaults.maxAge;
        }
        if (defaults.startTime != null) {
            this.startTime = defaults.startTime;
        }
        if (defaults.includes != null) {
            this.includes = defaults.includes;
        }
        if (defaults.excludes != null) {
            this.excludes = defaults.excludes;
        }
        if (defaults.tags != null) {
            this.tags = defaults.tags;
        }
        if (defaults.groups != null) {
            this.groups = defaults.groups;
        }
        // extras is replaced as a whole, not merged by key, so an entry added by put is lost if a
        // later merge brings a non-null extras.
        if (defaults.extras != null) {
            this.extras = defaults.extras;
        }
        return this;
    }
    
    public SettingsBuilder put(final String input) {
        // A null input changes nothing, and a second put replaces the earlier value under the same
        // key.
        if (input != null) {
            // Copying first leaves the map shared with the source Defaults untouched; extras must
            // not be null here, since the HashMap copy constructor throws NullPointerException on
            // null.
            Map<String, String> extras = new HashMap<String, String>(this.extras);
            extras.put(overrideKey, input);
            this.extras = extras;
        }
        return this;
    }

    public Defaults build() {
        return new Defaults(this.connectTimeout, this.readTimeout, this.maxAge, this.startTime, this.includes, this.excludes, this.tags, this.groups, this.extras);
    }

    // Reverses the XOR masking applied to string literals.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
