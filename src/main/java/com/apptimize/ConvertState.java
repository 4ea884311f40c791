/*
 * Holds one process-wide static int, counter, which starts at zero.
 */
package com.apptimize;

class ConvertState {
    static int counter;
}
