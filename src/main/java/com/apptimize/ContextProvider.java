/*
 * A Provider whose lookup reads the named key from the extras map of the device info; isVersion
 * returns true for every context.
 */
package com.apptimize;

/**
 * A rule value read by name from the extras of the device info; such values are versions.
 */
class ContextProvider extends Provider {
    final Environment environment;

    ContextProvider(String contextName, Environment environment) {
        super(contextName);
        this.environment = environment;
    }

    @Override
    boolean isVersion(EvalContext context) {
        return true;
    }

    @Override
    Object lookup(EvalContext context) {
        Defaults deviceInfo = context.getDeviceInfo();
        // No device info or no extras gives null, and so does a missing key.
        if (deviceInfo == null || deviceInfo.extras == null) {
            return null;
        }
        return deviceInfo.extras.get(name);
    }
}
