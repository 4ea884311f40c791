/*
 * Holds a single static int field, flag, with no behaviour of its own.
 */
package com.apptimize;

class LifecycleFlags {
    static int flag;
}
