package com.apptimize;

public interface StateProvider {
    Session getSession();

    ConfigState getConfig();

    void reset();
}
