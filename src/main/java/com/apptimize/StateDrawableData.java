/*
 * Pairs a source Drawable with the StateListDrawable built from it and the state sets left out of
 * it.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A StateListDrawable with the state sets that could not be added to it.
 */
class StateDrawableData {
    final Drawable source;
    final StateListDrawable drawable;
    final List<int[]> skippedStates;

    StateDrawableData(Drawable source, StateListDrawable drawable, List<int[]> skippedStates) {
        this.source = source;
        this.drawable = drawable;
        this.skippedStates = skippedStates;
    }

    /**
     * Counts and indexes only the states actually added; skippedStates are not reachable through
     * these methods.
     */
    int getStateCount() {
        return drawable.getStateCount();
    }

    int[] getStateSet(int index) {
        return drawable.getStateSet(index);
    }

    /**
     * index runs from 0 to getStateCount() minus 1.
     */
    Drawable getDrawable(int index) {
        return drawable.getStateDrawable(index);
    }
}
