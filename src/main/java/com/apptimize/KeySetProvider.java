/*
 * Wraps a KeyRegistry and returns its key sets, each name mapped to a set of strings.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class KeySetProvider {
    final KeyRegistry registry;
    
    public KeySetProvider(KeyRegistry registry) {
        this.registry = registry;
    }
    
    public Map<String, Set<String>> getKeys() {
        return registry.getKeySets();
    }
}
