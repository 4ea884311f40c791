/*
 * Keeps the version string as given; setup passes in either the override or the installed app's
 * version name.
 */
package com.apptimize;

/**
 * The app's version, which the SDK names in its requests.
 */
public class AppVersion {
    final String version;

    public AppVersion(String version) {
        this.version = version;
    }
}
