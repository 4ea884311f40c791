/*
 * Four process-wide static booleans, all false until they are assigned.
 */
package com.apptimize;

class DebugFlags {
    static boolean enabled;
    static boolean flipped;
    static boolean active;
    static boolean flag;
}
