/*
 * Holds the result of evaluating a stored state: the state itself, the variants and preloaded
 * variants by name, the test id for each name, the active test ids, the keys used and the
 * dependencies. Every collection is exposed through a read-only view built in the constructor, so
 * callers cannot change a snapshot through its getters.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of evaluating a state: the variants by name, the preloaded variants, the test id of
 * each name, the active test ids, the keys used and the dependencies.
 */
public class Snapshot {
    private final StateEntry state;
    private final Map<String, Variant> variants;
    private final Map<String, Variant> preloadedVariants;
    private final Map<String, Long> testIds;
    private final Set<Long> activeIds;
    private final Set<String> keys;
    private final List<Dependency> dependencies;

    public Snapshot(StateEntry state,
                    Map<String, Variant> variants,
                    Map<String, Variant> preloadedVariants,
                    Map<String, Long> testIds,
                    Set<Long> activeIds,
                    Set<String> keys,
                    List<Dependency> dependencies) {
        this.state = state;
        // These are views, not copies, so changes made by whoever still holds the original
        // collections show through. A null for any collection throws NullPointerException here.
        this.variants = Collections.unmodifiableMap(variants);
        this.preloadedVariants = Collections.unmodifiableMap(preloadedVariants);
        this.testIds = Collections.unmodifiableMap(testIds);
        this.activeIds = Collections.unmodifiableSet(activeIds);
        this.keys = Collections.unmodifiableSet(keys);
        this.dependencies = Collections.unmodifiableList(dependencies);
    }

    public StateEntry getState() {
        // The state entry is returned as given, without wrapping.
        return state;
    }

    public Map<String, Variant> getVariants() {
        return variants;
    }

    public Map<String, Variant> getPreloadedVariants() {
        return preloadedVariants;
    }

    public Map<String, Long> getTestIds() {
        return testIds;
    }

    public Set<Long> getActiveIds() {
        return activeIds;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }
}
