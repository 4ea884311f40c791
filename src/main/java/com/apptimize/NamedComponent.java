package com.apptimize;

public abstract class NamedComponent implements ActivityHandler {
    String name = TraceLogger.callerLocation(this);

    public String getName() {
        return name;
    }
}
