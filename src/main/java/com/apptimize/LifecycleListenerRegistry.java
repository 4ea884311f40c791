package com.apptimize;

public interface LifecycleListenerRegistry {

    /**
     * Adds listener to the list of listeners to notify about lifecycle events.
     *
     * @param listener The listener to notify
     */
    public void addListener(LifecycleListener listener);

}
