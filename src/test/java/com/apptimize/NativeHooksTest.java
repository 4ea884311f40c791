package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: setup installs the native hooks (stand-in library); hooked calls come back through Dispatch. */
@RunWith(RobolectricTestRunner.class)
public class NativeHooksTest {
    @Test
    public void setupPassesTheCallbackLoggerAndOffsetsToInitNative() {
        Application app = RuntimeEnvironment.getApplication();
        NativeHooks.lastArguments = null;
        Apptimize.setup(app, "app-key", null, null);
        Object[] args = NativeHooks.lastArguments;
        assertEquals(Build.VERSION.SDK_INT, args[0]);
        assertEquals("com.apptimize.Dispatch", args[2]);
        assertEquals("invoke", args[3]);
        assertTrue(args[4] instanceof NativeHookInstaller);
        assertEquals("com.apptimize.NativeHookInstaller", args[5]);
        assertEquals("log", args[6]);
        assertEquals(app.getApplicationInfo().targetSdkVersion, args[7]);
        // No ART field-offset getter on this host: index, startX, startY, endX, endY all -1.
        assertArrayEquals(new Object[] {-1, -1, -1, -1, -1, false}, java.util.Arrays.copyOfRange(args, 8, 14));
    }

    @Test
    public void hookedCallRunsTheMethodThenItsHook() throws Exception {
        final List<String> recorded = new ArrayList<String>();
        SettingsInterceptor interceptor = new SettingsInterceptor(new SettingsInterceptor.Recorder() {
            @Override
            public void record(ChangeType type, String key, String value) {
                recorded.add(type + " " + key + "=" + value);
            }
        });
        long id = MethodRegistry.register(HashMap.class.getMethod("put", Object.class, Object.class),
                interceptor.handler);
        Map<String, String> target = new HashMap<String, String>();
        target.put("k", "old");

        Object result = Dispatch.invoke(target, id, "k", "new", null, null, null, null, null, null);

        assertEquals("old", result);
        assertEquals("new", target.get("k"));
        assertEquals("[SETTING k=new]", recorded.toString());
        assertNull(Dispatch.invoke(target, -1L, "k", "x", null, null, null, null, null, null));
        assertEquals("new", target.get("k"));
    }
}
