/*
 * Visits variant groups and adds each group's variant name to the settings while the filter
 * chain's current result is true.
 */
package com.apptimize;

/**
 * Puts the name of each variant selected for the user into the settings being built.
 */
class SelectedVariantRecorder extends DefaultVisitor {
    final SettingsBuilder details;
    /**
     * Not set by the constructor; it must be assigned before visit runs, or visit throws
     * NullPointerException.
     */
    FilterChain filterChain;

    SelectedVariantRecorder(SettingsBuilder details) {
        this.details = details;
    }

    @Override
    public boolean visit(GroupNode group) {
        if (filterChain.current()) {
            details.put(group.getVariantName());
        }
        // Returns false whether or not the name was recorded.
        return false;
    }
}
