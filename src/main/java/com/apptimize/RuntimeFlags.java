/*
 * Holds two static int fields shared by the whole process; both are zero until something assigns
 * them.
 */
package com.apptimize;

class RuntimeFlags {
    static int level;
    static int flag;
}
