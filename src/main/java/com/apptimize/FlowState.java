/*
 * A single process-wide static boolean, false until assigned.
 */
package com.apptimize;

class FlowState {
    static boolean flag;
}
