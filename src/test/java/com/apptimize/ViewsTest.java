/*
 * Drives the ComponentTree of a preview session against a Robolectric activity. Pages arrive as
 * JSON, the tree's factory binds views to items, and changes are posted to the main looper.
 * Because of that, every check waits through waitUntil, which runs the looper between polls. Each
 * test calls Apptimize.setup itself before asking for the tree.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Visual changes applied to a running activity's views, kept, restored and re-applied. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Builds the hierarchy the pages address: a LinearLayout under the content view holding a
     * TextView reading hello and a ListView with a one-item adapter, both kept in fields for the
     * tests.
     */
    public static class TextActivity extends Activity {
        TextView text;
        ArrayAdapter<String> adapter;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            text = new TextView(this);
            text.setText("hello");
            layout.addView(text);
            ListView list = new ListView(this);
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, List.of("a"));
            list.setAdapter(adapter);
            layout.addView(list);
            setContentView(layout);
        }
    }

    // A page for the views four levels down: activity, content, layout, its children; selector "".
    static JSONObject page(Object value) throws Exception {
        return page("", value);
    }

    /**
     * entries holds exactly one pair, selector to value, so page(1) gives {"":1}; events always
     * holds only "shown".
     */
    static JSONObject page(String selector, Object value) throws Exception {
        return new JSONObject().put("path", new JSONArray("[{},{},{},{}]"))
                .put("entries", new JSONObject().put(selector, value)).put("events", new JSONArray().put("shown"));
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Idling the main looper before each check lets posted work run; 300 polls at 10 ms cap
        // the wait near three seconds, and the final assert fails the test if done never became
        // true.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void setupTreeTakesThePagesToTheActivitysViews() throws Exception {
        ApptimizeManager sdk = Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", null, null);
        ComponentTree tree = LifecycleDispatcherTest.preview(sdk).tree;
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        // The factory must already hold an item for the text view after activity setup; the cast
        // assumes that item is a ViewBinding.
        ViewBinding text = (ViewBinding) tree.factory.itemFor(activity.text);
        assertNotNull(text);

        // The one page maps selector "" to the value changed; the wait ends once the text binding
        // has recorded at least one entry.
        sdk.getSessionState().commandHandler.onConfigLoaded(new JSONObject().put("pages", new JSONArray().put(page("changed"))));
        waitUntil(() -> text.state.getEntries().iterator().hasNext());
        // Selector "" finds the text property, whose setter name is blank: nothing is written or kept.
        assertEquals("hello", activity.text.getText().toString());
        assertTrue(text.originalValues.isEmpty());

        // The editor's JSON: every key is "", so each object keeps one "" entry.
        JSONObject json = tree.factory.itemFor(activity.findViewById(android.R.id.content)).toJson();
        assertEquals(1, json.length());
        assertTrue(json.has(""));

        // The right padding is written by the property's own setter.
        LinearLayout layout = (LinearLayout) activity.text.getParent();
        tree.factory.getBindingRegistry().findBinding(layout, "").setValue(layout, 12);
        assertEquals(12, layout.getPaddingRight());

        // The tree's owners: page change, styles, adapter data, fragments.
        tree.onPageChanged();
        tree.setStyles(1, List.of(page(1)));
        activity.adapter.notifyDataSetChanged();
        // The wait passes only when pageSource holds exactly two pages after the three calls
        // above; any other count times out.
        waitUntil(() -> tree.pageSource.getPages().size() == 2);
        Object fragment = new Object();
        FrameLayout fragmentRoot = new FrameLayout(activity);
        // The fragment key may be any Object; once the looper runs, its root view has an item in
        // the factory.
        tree.onFragmentView(fragment, fragmentRoot, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tree.factory.itemFor(fragmentRoot));
        // Marking the fragment hidden first makes the same onFragmentView call leave the root
        // without an item, so these two calls must keep this order.
        tree.setFragmentVisible(fragment, false);
        tree.onFragmentView(fragment, fragmentRoot, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tree.factory.itemFor(fragmentRoot));
    }

    @Test
    public void viewAddedDeeperIsBoundWhenTheTreeRefreshes() throws Exception {
        ApptimizeManager sdk = Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", null, null);
        ComponentTree tree = LifecycleDispatcherTest.preview(sdk).tree;
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        TextView added = new TextView(activity);
        ((LinearLayout) activity.text.getParent()).addView(added);
        tree.onPageChanged();
        // The view is added after activity setup, so it gets an item only after onPageChanged has
        // refreshed the tree and the looper has run.
        waitUntil(() -> tree.factory.itemFor(added) != null);
    }
}
