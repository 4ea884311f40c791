/*
 * Tests in one method that SDK setup fills the shared static TraceLogger.instance, and that
 * getInstance returns that same object. It then checks that trace and debug logging leave the
 * app's files directory unchanged. Last, it checks that a TagLogger built from a
 * ScriptBridgeBuilder runs the registered method on its owner through the environment's executor.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tracer and debug log that setup starts (build switches off), and TagLogger's forwarded calls. */
@RunWith(RobolectricTestRunner.class)
public class TracingTest {
    @Test
    public void setupStartsTheTracerAndTagLoggerRunsTheNamedCallOnTheWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TraceLogger.instance = null; // an earlier test's setup may have made it
        ApptimizeManager sdk = Apptimize.setup(app, "app-key", null, null);
        TraceLogger started = TraceLogger.instance;
        assertNotNull(started);
        assertSame(started, TraceLogger.getInstance(app));

        // The listing is taken before the logging calls and compared as Arrays.toString text
        // afterwards, so any added or removed file fails the test; a null listing on both sides
        // still compares equal.
        String[] before = app.getFilesDir().list();
        TraceLogger.instance.logCall(new NoOpTask(null));
        TraceLogger.instance.logExit();
        TraceLogger.logMessage("message");
        DebugLog.enable();
        DebugLog.logMessage("message");
        DebugLog.disable();
        assertEquals(Arrays.toString(before), Arrays.toString(app.getFilesDir().list()));

        Environment env = DeviceSwitchTest.env(sdk);
        final AtomicReference<Object> owner = new AtomicReference<Object>();
        // The name "set" is tied to AtomicReference.set, and owner is the object it runs on, so
        // owner.get() shows whether the forwarded call happened.
        TagLogger forward = new ScriptBridgeBuilder(owner)
                .register("set", AtomicReference.class.getMethod("set", Object.class))
                .create(env.getExecutor());
        forward.log("set", "value");
        // The call runs on the executor rather than this thread, so the test polls up to 500 times
        // at 10 ms, about five seconds, before asserting.
        for (int i = 0; i < 500 && owner.get() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("value", owner.get());
    }
}
