/*
 * Runs a named code-block test on the dispatcher and stores the RuntimeException it returns, or
 * null, in ret for the waiting caller.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Dispatcher task: runs a code-block test and puts the variant's RuntimeException, if any, into ret.
 */
final class TestRunTask extends Callback {
    final TestExceptionCapture capture;
    final AtomicReference<RuntimeException> ret;

    TestRunTask(TestExceptionCapture capture, AtomicReference<RuntimeException> ret) {
        this.capture = capture;
        this.ret = ret;
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.getManager();
        // Without a global manager the test still runs, through the static runTest, with null for
        // its other arguments.
        if (manager != null) {
            ret.set(manager.runTestByName(capture.testName, capture.test));
        } else {
            ret.set(ApptimizeManager.runTest(capture.test, null, capture.testName, null));
        }
    }
}
