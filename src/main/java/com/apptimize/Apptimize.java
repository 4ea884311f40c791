package com.apptimize;

/**
 * The SDK's public facade: its setup, and the listener types of its public calls.
 */
public class Apptimize {
    static int n;

    private static volatile ApptimizeManager manager;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public static ApptimizeManager getManager() {
        return manager;
    }

    /** The device switch turned the SDK on: start it again if it is set up. */
    static void b() {
        ApptimizeManager current = manager;
        if (current != null) {
            current.start();
        }
    }

    static void b(String reason) {
        Logger.info(Apptimize.class.getSimpleName(), reason);
        b();
    }
}
