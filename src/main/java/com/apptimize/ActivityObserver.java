package com.apptimize;

/**
 * Marks a source that follows the app's activities (implemented by ActivityTracker).
 */
interface ActivityObserver {
}
