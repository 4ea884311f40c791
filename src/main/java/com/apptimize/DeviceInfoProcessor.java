/*
 * Processor whose prepare and process steps just call next, so a pipeline passes through it
 * unchanged; it keeps the Reporter it is given.
 */
package com.apptimize;

/**
 * Processing step for the device info: it is held by the Reporter, so each pass goes straight on.
 */
class DeviceInfoProcessor implements Processor {
    final Reporter reporter;

    DeviceInfoProcessor(Reporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void prepare(BaseConfig config, Callback next) {
        next.run();
    }

    @Override
    public void process(BaseConfig config, Callback next) {
        next.run();
    }
}
