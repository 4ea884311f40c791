/*
 * A volatile slot: set stores the config and get returns the latest stored one to any thread, or
 * null before the first set.
 */
package com.apptimize;

/**
 * Holds the experiment config handed to the SDK (a preview or a forced config), for the state to take.
 */
class ConfigHolder extends ResultProvider<BaseConfig> {
    private volatile BaseConfig config;

    @Override
    public BaseConfig get() {
        return config;
    }

    void set(BaseConfig config) {
        this.config = config;
    }
}
