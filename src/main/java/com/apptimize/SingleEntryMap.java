/*
 * A HashMap seeded at construction with one entry, name mapped to obj, which also keeps the name,
 * the value and an ExperimentManager as fields.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Map created holding a single name/value entry.
 */
class SingleEntryMap extends HashMap<String, Object>
{
    final String name;
    final Object obj;

    final ExperimentManager experimentManager;

    SingleEntryMap(ExperimentManager experimentManager, String name, Object obj) {
        this.experimentManager = experimentManager;
        this.name = name;
        this.obj = obj;

        super.put(this.name, this.obj);
    }
}
