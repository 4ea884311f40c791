/*
 * The name is computed once, at construction, by TraceLogger.callerLocation, and getName returns
 * it.
 */
package com.apptimize;

public abstract class ActivityTask implements ActivityHandler {
    String name = TraceLogger.callerLocation(this);

    public String getName() {
        return name;
    }
}
