package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Wrapper class for the ability to capture an exception thrown when running a test.
 */
final class TestExceptionCapture extends ResultProvider<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;



    TestExceptionCapture(ApptimizeTest test, String testName, ApptimizeOptions options) {

        this.test = test;
        this.testName = testName;
        this.options = options;

    }

    @Override
    public RuntimeException get() {
        final AtomicReference<RuntimeException> ret = new AtomicReference<>();

        EventDispatcher.postTask(new TestRunTask(this, ret));

        return ret.get();
    }
}
