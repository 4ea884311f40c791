/*
 * A Robolectric test for the ActivityDispatcher that setup builds, reached by reflection through
 * DashboardCommands' private preview field. Each task records its name and whether it ran on the
 * main thread. The test queues work before any activity exists, then shows an activity and checks
 * the order and the thread. It then pauses that activity and shows another, posts to a view from
 * the UI thread and from a worker, and queues a background action. Last, it drives
 * ShownActivityTracker's hook handler with a non-activity and with an activity.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** SDK work runs on the UI thread with the activity attached when it is shown. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleDispatcherTest {
    /**
     * Tasks append from the UI thread and from the ActionQueue's background thread while the test
     * thread reads, hence a CopyOnWriteArrayList.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    /** The preview part that setup builds, which holds the setup's dispatcher and component tree. */
    static HierarchyReporter preview(ApptimizeManager sdk) throws Exception {
        // getDeclaredField reaches the private field. Renaming it in DashboardCommands makes this
        // throw NoSuchFieldException and breaks every test that uses preview.
        Field field = DashboardCommands.class.getDeclaredField("preview");
        field.setAccessible(true);
        return (HierarchyReporter) field.get(sdk.getSessionState().commandHandler);
    }

    private Callback task(String name) {
        return new Callback() {
            @Override
            public void run() {
                ran.add(name + (AppInfo.isMainThread() ? "@ui" : "@bg"));
            }
        };
    }

    private void waitFor(int count) throws InterruptedException {
        // Polls at most 200 times, idling the main looper and sleeping 10 ms on each turn, about 2
        // s in all. It returns without failing and leaves the assertions to report a shortfall.
        for (int i = 0; i < 200 && ran.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void tasksWaitForTheShownActivityAndRunOnceOnTheUiThread() throws Exception {
        ApptimizeManager sdk = Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", null, null);
        ActivityDispatcher dispatcher = preview(sdk).dispatcher;
        Activity[] seen = new Activity[1];
        dispatcher.enqueue(task("queued"));
        dispatcher.runWithActivity(new ActivityTask() {
            @Override
            public void execute(Activity activity) {
                seen[0] = activity;
            }
        });
        dispatcher.runOnMainThread(task("main"));
        // The sleep and the idle give any queued work a chance to run, so the empty list shows
        // that nothing runs before an activity is shown.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.isEmpty());

        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        waitFor(2);
        // The work queued before the activity was shown runs on the UI thread, in the order it was
        // queued, and runWithActivity receives the shown activity.
        assertEquals(List.of("queued@ui", "main@ui"), ran);
        assertSame(shown.get(), seen[0]);

        // Paused: detached, so new work waits for the next activity shown.
        shown.pause();
        dispatcher.enqueue(task("later"));
        assertEquals(2, ran.size());
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        // The queued task has already run when setup of the next activity returns, with no
        // waitFor, so showing an activity runs the waiting work at once.
        assertEquals("later@ui", ran.get(2));

        // postToView runs at once on the UI thread, from a worker through the view's queue.
        View view = next.get().getWindow().getDecorView();
        dispatcher.postToView(view, task("view"));
        Thread worker = new Thread(() -> dispatcher.postToView(view, task("posted")));
        worker.start();
        // The worker is joined for up to 5 s, and waitFor then idles the main looper so that the
        // task posted through the view's queue runs.
        worker.join(5000);
        waitFor(5);
        assertEquals(List.of("queued@ui", "main@ui", "later@ui", "view@ui", "posted@ui"), ran);

        // ActionQueue: in order on the background thread.
        dispatcher.queueAction(task("action"));
        waitFor(6);
        // The sixth entry ends in @bg, so the ActionQueue ran the action off the main thread.
        assertEquals("action@bg", ran.get(5));

        // The hook engine's handler binds the tree to a hooked activity; anything else is only logged.
        ComponentTree tree = new ComponentTree(dispatcher, preview(sdk).tree.factory.getBindingRegistry(), e -> { });
        ActivityInvocationHandler handler = new ShownActivityTracker(null, dispatcher, tree).hookHandler;
        // An argument that is not an activity must not throw, and the next call with a real
        // activity is the one that binds the tree.
        handler.invoke(null, "not an activity", null);
        handler.invoke(null, next.get(), null);
        // A non-null item for the content view shows that the tree was bound to the hooked
        // activity.
        assertNotNull(tree.factory.itemFor(next.get().findViewById(android.R.id.content)));
    }
}
