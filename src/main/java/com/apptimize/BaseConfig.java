/*
 * Subclasses supply the JSON, weight, excluded tags and dependencies, while the version and the
 * participated tests have defaults here.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the config documents the SDK evaluates.
 */
public abstract class BaseConfig {
    public abstract JSONObject toJson();

    public abstract int getWeight();

    public abstract List<String> getExcludedTags();

    public abstract List<Dependency> collectDependencies();

    /**
     * The config's revision: a newer config has a higher one.
     */
    public int getVersion() {
        // The version equals the weight unless a subclass overrides this method.
        return getWeight();
    }

    /**
     * The tests whose results are uploaded with this config.
     */
    public List<GroupNode> getParticipatedTests() {
        // Returns a new empty list on each call, so callers can add to it without affecting the
        // config.
        return new ArrayList<GroupNode>();
    }
}
