/*
 * The constructor records the property's current value as the original straight away. Later, run
 * walks the binding's path entries. For each entry whose selector resolves to this property on the
 * view, it writes the expected value back if the view no longer holds it.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * After the app itself wrote an overridden property, keeps the app's value as the new original and puts
 * the variant's value back.
 */
class OverrideTask extends Callback {
    final ViewBinding binding;
    final ViewProperty property;
    final View view;

    OverrideTask(ViewBinding binding, ViewProperty property, View view) {
        this.binding = binding;
        this.property = property;
        this.view = view;
        // Made as the app's setter call is noticed, before the variant's value is put back: the app's value is
        // the new original.
        try {
            binding.originalValues.put(property, property.getValue(view));
        } catch (JSONException | AbortException e) {
            Logger.warn(ViewBinding.logTag, property.getName(), e);
        }
    }

    @Override
    public void run() {
        for (PathEntry entry : binding.state.getEntries()) {
            if (binding.bindingRegistry.findBinding(view, entry.getSelector()) != property) {
                continue;
            }
            // The updating flag is raised around the read and write, so the binding's own write is
            // marked as an update. The previous flag value, not simply false, is restored in
            // finally.
            boolean restore = binding.updating;
            binding.updating = true;
            try {
                Object current = property.getValue(view);
                if (!JsonUtils.equalJson(current, entry.getExpected())) {
                    // The value the app wrote replaces the stored original before the expected
                    // value is put back.
                    binding.originalValues.put(property, current);
                    property.setValue(view, entry.getExpected());
                }
            } catch (JSONException | AbortException e) {
                Logger.warn(ViewBinding.logTag, property.getName(), e);
            } finally {
                binding.updating = restore;
            }
        }
    }
}
