/*
 * Mutable static switches shared by the whole process; each starts false, Java's default.
 */
package com.apptimize;

/**
 * Build switches of the SDK's diagnostics: tracing, conditional debug logging and thread and recursion checks.
 */
class Flags {
    static boolean enabled;
    static boolean FEATURE_CONDITIONAL_LOGGING;
    static boolean debugChecks;
    static boolean recursionChecks;
}
