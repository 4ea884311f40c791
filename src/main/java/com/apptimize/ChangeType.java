/*
 * An enum of change kinds, with SETTING as its only constant.
 */
package com.apptimize;

/**
 * The kind of a recorded change.
 */
enum ChangeType {
    SETTING
}
