/*
 * A single process-wide static int with no behaviour of its own; starts at zero.
 */
package com.apptimize;

class FlowGuard {
    static int state;
}
