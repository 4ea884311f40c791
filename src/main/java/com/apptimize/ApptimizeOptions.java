/*
 * Holds the options for setup; setDeviceName returns this so calls can chain, and the device name
 * stays null until it is set.
 */
package com.apptimize;

/**
 * Options that an app passes to the SDK's setup.
 */
public class ApptimizeOptions {
    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR, FATAL
    }

    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
