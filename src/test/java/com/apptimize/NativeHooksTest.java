/*
 * Robolectric tests for hooked calls that come back through Dispatch.invoke with an id from
 * MethodRegistry. The first test sets a page that turns a TextView green, then removes it and
 * applies it again. It then replays the app's own setTextColor(RED) through Dispatch: the page's
 * green stays while a page is set, and the app's red returns once pages are cleared. The second
 * test registers HashMap.put with a SettingsInterceptor handler and checks that the real method
 * runs and returns its result before the hook records the change.
 */
package com.apptimize;

import static com.apptimize.ViewsTest.page;
import static com.apptimize.ViewsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setup installs the native hooks (stand-in library); hooked calls come back through Dispatch. */
@RunWith(RobolectricTestRunner.class)
public class NativeHooksTest {
    /** The id that the latest registration gave the method. */
    static long idOf(Method method) {
        long found = -1;
        // Scans ids upward from 1 and stops at the first id with no entry, keeping the last match,
        // so a later registration of the same method wins; -1 means none was found.
        for (long id = 1; MethodRegistry.lookup(id) != null; id++) {
            if (((MethodRegistry.Entry) MethodRegistry.lookup(id)).method.equals(method)) {
                found = id;
            }
        }
        return found;
    }

    @Test
    public void hookedSetterOfTheAppReachesTheTreeWhichKeepsTheAppsValue() throws Exception {
        ApptimizeManager sdk = Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", null, null);
        ComponentTree tree = LifecycleDispatcherTest.preview(sdk).tree;
        // Every property name is blank, and a page's "" selector finds the text property, whose blank setter
        // cannot be read: the text colour is named here so that a page can select it.
        tree.factory.getBindingRegistry().putBinding(ViewProperty.createWithAccessor("color",
                PropertyType.custom(new PrimaryValueType()), TextViewAccessors.PRIMARY));
        TextView text = Robolectric.buildActivity(ViewsTest.TextActivity.class).setup().get().text;
        int original = text.getCurrentTextColor();
        tree.setPages(List.of(page("color", Color.GREEN)));
        waitUntil(() -> text.getCurrentTextColor() == Color.GREEN);
        tree.setPages(List.of());
        // Clearing the pages brings back the colour the view had before, so the tree keeps the
        // app's value while a page overrides it.
        waitUntil(() -> text.getCurrentTextColor() == original);
        tree.setPages(List.of(page("color", Color.GREEN)));
        waitUntil(() -> text.getCurrentTextColor() == Color.GREEN);

        // The app's own call, come back from the native hook with the id that setup registered.
        long id = idOf(TextView.class.getMethod("setTextColor", int.class));
        // The call passes the target, the registered id and eight argument slots, with null in the
        // unused ones.
        Dispatch.invoke(text, id, Color.RED, null, null, null, null, null, null, null);
        // The app's red does not show while the page applies: the tree records it as the app's
        // value and shows it again only once the pages are cleared, below.
        waitUntil(() -> text.getCurrentTextColor() == Color.GREEN);
        tree.setPages(List.of());
        waitUntil(() -> text.getCurrentTextColor() == Color.RED);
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

        // Dispatch runs HashMap.put, which returns the previous value "old", and the handler then
        // records the change as a SETTING.
        Object result = Dispatch.invoke(target, id, "k", "new", null, null, null, null, null, null);

        assertEquals("old", result);
        assertEquals("new", target.get("k"));
        assertEquals("[SETTING k=new]", recorded.toString());
        // An id with no registration returns null and leaves the map as it was, so put never ran.
        assertNull(Dispatch.invoke(target, -1L, "k", "x", null, null, null, null, null, null));
        assertEquals("new", target.get("k"));
    }
}
