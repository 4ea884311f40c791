/*
 * Keeps a true or false flag per trigger name, recomputed by update from the trigger's conditions
 * against an evaluation context. All methods share one lock, and both getters return copies.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The config's trigger flags for this session: a trigger holds when all its conditions hold.
 */
public class SessionTracker {
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    public SessionTracker() {
    }

    public synchronized void update(List<TriggerNode> triggers, EvalContext context) {
        for (TriggerNode trigger : triggers) {
            boolean holds = true;
            for (Condition condition : trigger.getConditions()) {
                Boolean result = condition.evaluate(context);
                // A null result counts as failing, and evaluation stops at the first failure, so
                // the conditions after it are never evaluated.
                if (result == null || !result) {
                    holds = false;
                    break;
                }
            }
            // A trigger with no conditions holds. A later trigger with the same name overwrites
            // the earlier flag, and triggers missing from this call keep their previous flags.
            flags.put(trigger.getName(), holds);
        }
    }

    public synchronized Map<String, Boolean> getSession() {
        // Both getters return independent copies of the same flags.
        return new HashMap<String, Boolean>(flags);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return new HashMap<String, Boolean>(flags);
    }
}
