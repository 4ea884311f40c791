/*
 * Immutable bundle of optional settings, in which null means unset. DEFAULT has every field null
 * and an empty extras map. mode is a mutable static that names the bundle in force and starts at
 * DEFAULT.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The settings one evaluation pass builds: timeouts, start time, tag and group lists, extras.
 */
public class Defaults {
    public static final Defaults DEFAULT = new Defaults(null, null, null, null, null, null, null, null,
            Collections.<String, String>emptyMap());
    /**
     * Replacing mode swaps every setting at once, because a Defaults never changes after
     * construction.
     */
    static Defaults mode = DEFAULT;

    final Long connectTimeout;
    final Long readTimeout;
    final Long maxAge;
    final Long startTime;
    final List<String> includes;
    final List<String> excludes;
    final List<String> tags;
    final List<String> groups;
    final Map<String, String> extras;

    /**
     * Lists and maps are stored by reference, not copied, so callers must not change them
     * afterwards.
     */
    public Defaults(Long connectTimeout, Long readTimeout, Long maxAge, Long startTime, List<String> includes,
            List<String> excludes, List<String> tags, List<String> groups, Map<String, String> extras) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.maxAge = maxAge;
        this.startTime = startTime;
        this.includes = includes;
        this.excludes = excludes;
        this.tags = tags;
        this.groups = groups;
        this.extras = extras;
    }
}
