/*
 * Holds a single package-wide static boolean, false until some code sets it.
 */
package com.apptimize;

class LoopControl {
    static boolean singlePass;
}
