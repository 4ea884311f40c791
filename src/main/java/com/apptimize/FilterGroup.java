/*
 * Extends a filter-tree node with a list of experiment wrappers, copied and made unmodifiable at
 * construction so later changes to the caller's list do not reach it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter-tree node that names the experiments it depends on.
 */
public class FilterGroup extends FilterTree {
    private final List<ExperimentWrapper> experiments;

    FilterGroup(List<FilterTree> children, List<ExperimentWrapper> experiments) {
        super(children);
        this.experiments = Collections.unmodifiableList(new ArrayList<ExperimentWrapper>(experiments));
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        JSONArray experimentsJson = new JSONArray();
        for (ExperimentWrapper experiment : experiments) {
            experimentsJson.put(experiment.toJson());
        }
        // The experiment array goes into the object super.toJson built, which already holds the
        // serialised children.
        json.put("", experimentsJson);
        return json;
    }

    public List<ExperimentWrapper> getExperiments() {
        return experiments;
    }
}
