/*
 * Holds one process-wide static boolean, false until it is assigned.
 */
package com.apptimize;

class DiffState {
    static boolean flag;
}
