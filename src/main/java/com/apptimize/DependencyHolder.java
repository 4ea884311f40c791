/*
 * Holds an unmodifiable snapshot of a dependency list. It reads or writes that list as a JSON
 * array inside an object, through the list helpers of Dependency.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment or variant of a version-3 config, reduced to the dependencies it needs.
 */
public class DependencyHolder {
    public final List<Dependency> dependencies;

    DependencyHolder(List<Dependency> dependencies) {
        // Copying before wrapping keeps later changes to the caller's list out of this holder.
        this.dependencies = Collections.unmodifiableList(new ArrayList<Dependency>(dependencies));
    }

    static DependencyHolder fromJson(JSONObject json) throws JSONException {
        return new DependencyHolder(Dependency.fromJson(json.getJSONArray("")));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", Dependency.toJson(dependencies));
        return json;
    }
}
