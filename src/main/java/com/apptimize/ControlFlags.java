/*
 * Holds one process-wide static boolean, singlePass, false until it is assigned.
 */
package com.apptimize;

class ControlFlags {
    static boolean singlePass;
}
