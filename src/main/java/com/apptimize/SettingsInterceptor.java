/*
 * Pairs a Recorder with a SettingsInvocationHandler built around this interceptor.
 */
package com.apptimize;

/**
 * Hooks a settings write method and hands each (key, value) write to its recorder.
 */
class SettingsInterceptor {
    /** Receives the recorded changes. */
    interface Recorder {
        void record(ChangeType type, String key, String value);
    }

    final Recorder recorder;
    final SettingsInvocationHandler handler;

    SettingsInterceptor(Recorder recorder) {
        this.recorder = recorder;
        // recorder is assigned first, so the handler already finds it set when it reaches this
        // instance.
        this.handler = new SettingsInvocationHandler(this);
    }
}
