/*
 * Gives code that is typed against ApptimizeVar<?> access to the package fields; the default value
 * comes back as a plain Object, since T is unknown there.
 */
package com.apptimize;

/**
 * Reads the parts of an ApptimizeVar.
 */
final class ApptimizeVarAccess {
    private ApptimizeVarAccess() {
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getBackingClassName(ApptimizeVar<?> var) {
        return var.backingClassName;
    }
}
