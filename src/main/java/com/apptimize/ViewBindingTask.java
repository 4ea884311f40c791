/*
 * Applies expected property values from a binding's state to one view. A first pass resolves each
 * entry's selector to a ViewProperty and passes the set of resolved properties to
 * ViewBinding.restoreOriginalsExcept. A second pass resolves each entry again, records each
 * property's value the first time it is seen, and writes the expected value where it differs. A
 * layout is requested only when some value was written.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ViewBindingTask extends Callback {
    final ViewBinding binding;
    final View view;
    /**
     * Three log texts decoded once at class initialization. Indices 0 and 2 prefix the property
     * name for the two error kinds; index 1 is a format that takes the view and the selector.
     */
    private static final String[] messages = decode(new String[]{"", "", ""});

    ViewBindingTask(ViewBinding binding, View view) {
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        int guard = Factory.guard;
        // A HashSet keeps each property once, even when several entries resolve to it.
        Set<ViewProperty> targets = new HashSet<>();
        for (PathEntry entry : this.binding.state.getEntries()) {
            ViewProperty target = this.binding.bindingRegistry.findBinding(this.view, entry.getSelector());
            if (target != null) {
                targets.add(target);
            }
            if (guard != 0) {
                break;
            }
        }
        ViewBinding.restoreOriginalsExcept(this.binding, targets);
        boolean layoutRequired = false;
        for (PathEntry entry : this.binding.state.getEntries()) {
            ViewProperty target = this.binding.bindingRegistry.findBinding(this.view, entry.getSelector());
            if (target != null) {
                // The updating flag is set while the view is read and written, and put back to its
                // prior value in finally, even on error.
                boolean restore = this.binding.updating;
                this.binding.updating = true;
                try {
                    Object current = target.getValue(this.view);
                    // Only the first value seen for each property is kept; later runs do not
                    // overwrite it.
                    if (!this.binding.originalValues.containsKey(target)) {
                        this.binding.originalValues.put(target, current);
                    }
                    // Example: with current 10 and expected 12 the values differ, so 12 is written
                    // and layoutRequired becomes true; equal values leave the view untouched.
                    if (!JsonUtils.equalJson(current, entry.getExpected())) {
                        target.setValue(this.view, entry.getExpected());
                        layoutRequired = true;
                    }
                } catch (JSONException e) {
                    Logger.error(ViewBinding.logTag, messages[0] + target.getName(), e);
                } catch (AbortException e) {
                    Logger.error(ViewBinding.logTag, messages[2] + target.getName(), e);
                } finally {
                    this.binding.updating = restore;
                }
            } else {
                // An entry whose selector does not resolve on this view is only logged.
                Logger.warn(ViewBinding.logTag, String.format(messages[1], this.view.toString(), entry.getSelector()));
            }
            if (guard != 0) {
                break;
            }
        }
        if (!this.binding.originalValues.isEmpty() && layoutRequired) {
            this.view.requestLayout();
        }
    }

    // XOR-decodes each literal with a repeating five-value key
    private static String[] decode(String[] strArr) {
        for (int i = 0; i < strArr.length; i++) {
            String temp = strArr[i];
            char[] chars = temp.toCharArray();
            int l = chars.length;
            for (int j = 0; j < l; j++) {
                char d;
                switch (j%5) {
                    case 0:
                        d = 113;
                        break;
                    case 1:
                        d = 108;
                        break;
                    case 2:
                        d = '{';
                        break;
                    case 3:
                        d = ')';
                        break;
                    default:
                        d = 81;
                }
                chars[j] = (char) (chars[j] ^ d);
            }
            strArr[i] = new String(chars).intern();
        }
        return strArr;
    }
}
