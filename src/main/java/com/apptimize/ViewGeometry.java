/*
 * Static helpers for the view-hierarchy snapshot. One finds the screen point from which a view's
 * left and top are measured, and the other builds a JSON object of the view's id, visibility,
 * enabled flag and alpha.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Where a view sits on screen, and its plain attributes, for the view-hierarchy snapshot.
 */
class ViewGeometry {
    // The screen position of the view's parent, to which the view's left and top are relative.
    static Point getOffset(View view) {
        int[] location = new int[2];
        // Without a View parent, such as the root view, the view's own screen position minus its
        // left and top gives the same origin: a view on screen at (100, 250) with left 10 and top
        // 50 gives (90, 200).
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).getLocationOnScreen(location);
        } else {
            view.getLocationOnScreen(location);
            location[0] -= view.getLeft();
            location[1] -= view.getTop();
        }
        return new Point(location[0], location[1]);
    }

    static JSONObject getAttributes(View view) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("id", view.getId());
        attributes.put("visibility", view.getVisibility());
        attributes.put("enabled", view.isEnabled());
        // Alpha is widened from float to double before it goes into the JSON.
        attributes.put("alpha", (double) view.getAlpha());
        return new JSONObject(attributes);
    }
}
