/*
 * Copies three ViewGroup properties into a JSON object; a container with two children gives
 * childCount 2 beside its layoutMode and clipChildren values.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Describes how a container lays out its children, for the view-hierarchy snapshot.
 */
class LayoutDescriber {
    static JSONObject describeLayout(ViewGroup group) {
        Map<String, Object> layout = new HashMap<>();
        layout.put("layoutMode", group.getLayoutMode());
        layout.put("clipChildren", group.getClipChildren());
        layout.put("childCount", group.getChildCount());
        return new JSONObject(layout);
    }
}
