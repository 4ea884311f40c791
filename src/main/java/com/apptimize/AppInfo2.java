package com.apptimize;

/**
 * The version that the SDK names itself with in its requests.
 */
public class AppInfo2 {
    final String version;

    public AppInfo2(String version) {
        this.version = version;
    }
}
