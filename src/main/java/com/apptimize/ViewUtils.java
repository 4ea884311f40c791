/*
 * Holds one check for the view-tree code: whether a group is an AdapterView, whose children are
 * placed by adapter position.
 */
package com.apptimize;

import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * View helpers.
 */
class ViewUtils {
    // Containers whose children are placed by adapter position.
    static boolean isAdapterView(ViewGroup group) {
        return group instanceof AdapterView;
    }
}
