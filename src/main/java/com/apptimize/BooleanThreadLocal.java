/*
 * Gives each thread its own Boolean flag, which reads as false until that thread sets it.
 */
package com.apptimize;

class BooleanThreadLocal extends ThreadLocal<Boolean> {

    final Environment environment;

    BooleanThreadLocal(Environment environment) {
        this.environment = environment;
    }

    @Override
    protected Boolean initialValue() {
        return false;
    }
}
