/*
 * Holds the latest reported settings for the next evaluation; volatile, so a report is visible to
 * other threads.
 */
package com.apptimize;

/**
 * Keeps the settings the last evaluation pass reported; they are the device info of the next evaluation.
 */
public class Reporter {
    /**
     * Returned until the first report.
     */
    private volatile Defaults deviceInfo = Defaults.DEFAULT;

    public Reporter() {
    }

    public Defaults getDeviceInfo() {
        return deviceInfo;
    }

    public void report(Defaults settings) {
        Logger.verbose(ExperimentManager.logTag, String.valueOf(settings));
        this.deviceInfo = settings;
    }
}
