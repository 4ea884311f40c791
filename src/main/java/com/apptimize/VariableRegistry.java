/*
 * Process-wide registry of dynamic variables by name, guarded by the class lock. register keeps
 * only the first variable for each pair of name and type, and getAll returns a copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's dynamic variables, by name, as they are created (one of each name and type).
 */
class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<>();

    static synchronized void register(ApptimizeVar var) {
        String name = ApptimizeVarAccess.getName(var);
        List<ApptimizeVar> list = variables.get(name);
        if (list == null) {
            list = new ArrayList<>();
            variables.put(name, list);
        }
        for (ApptimizeVar known : list) {
            // Objects.equals lets two null types match, so a later variable with the same name and
            // a null type is dropped as well.
            if (java.util.Objects.equals(ApptimizeVarAccess.getType(known), ApptimizeVarAccess.getType(var))) {
                return;
            }
        }
        list.add(var);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        // Both the map and each list are copied, so callers can iterate without the lock while
        // register keeps adding variables.
        Map<String, List<ApptimizeVar>> copy = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> e : variables.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }
}
