/*
 * Keeps two shared fields, capturing and activity, written on the UI thread and read from uploader
 * tasks, hence volatile. Lifecycle callbacks push activity changes through the dispatcher, while
 * start and stop hand tasks to the shared async executor. Each capture grabs the window and
 * hierarchy on the UI thread and passes them to a task on the uploader; after every screenshot
 * Backoff schedules the next one, so frames repeat while capture stays on.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live preview for the dashboard: while capture is on, it sends the shown Activity's view hierarchy
 * and numbered screenshots, cut to the area that changed since the last frame, over the dashboard channel.
 */
class HierarchyReporter implements LifecycleListener {
    static final String TAG = HierarchyReporter.class.getSimpleName();
    /**
     * captureAndSend pauses Backoff by this much after every screenshot attempt.
     */
    static final long CAPTURE_INTERVAL_MS = 1000L;

    final EventReporter channel;
    final ActivityDispatcher dispatcher;
    final ComponentTree tree;
    final JSONObject header;
    final FrameDiffer differ = new FrameDiffer();
    final Backoff backoff = new Backoff();
    final Executor uploader = AsyncExecutors.executor;
    int sequence;
    private volatile boolean capturing;
    private volatile Activity activity;

    HierarchyReporter(Context context, EventReporter channel, ActivityDispatcher dispatcher, ComponentTree tree) {
        this.channel = channel;
        this.dispatcher = dispatcher;
        this.tree = tree;
        JSONObject info;
        // If device info fails the header is an empty object, so construction never throws.
        try {
            info = AppInfo.buildDeviceInfo(context, false);
        } catch (JSONException e) {
            Logger.warn(TAG, String.valueOf(e.getMessage()), e);
            info = new JSONObject();
        }
        this.header = info;
    }

    // Starts the capture (the dashboard opened a preview).
    void start() {
        uploader.execute(new SchedulerStartTask(this, dispatcher));
    }

    // Stops the capture.
    void stop() {
        uploader.execute(new SchedulerStopTask(this, dispatcher));
    }

    boolean isCapturing() {
        return capturing;
    }

    @Override
    public void onAppStarted(Activity activity) {
        dispatcher.enqueue(new ActivityUpdateTask(this, activity));
    }

    @Override
    public void onAppResumed(Activity activity) {
        dispatcher.enqueue(new ActivityUpdateTask(this, activity));
    }

    @Override
    public void onAppStopped() {
        // Cancelling Backoff ends the capture chain while the app is stopped; capturing is left as
        // it was.
        activity = null;
        backoff.cancel();
    }

    // UI thread: capture is on; the shown activity is sent.
    static void startCapture(HierarchyReporter reporter) {
        reporter.capturing = true;
        reporter.sequence = 0;
        // With no shown activity nothing is sent now; a later activity update sends it.
        if (reporter.activity != null) {
            reporter.snapshot(reporter.activity);
        }
    }

    // UI thread: capture is off.
    static void stopCapture(HierarchyReporter reporter) {
        reporter.capturing = false;
        reporter.backoff.cancel();
    }

    // UI thread: another activity is shown; with capture on, its hierarchy and screenshot are sent.
    static void onActivityUpdate(HierarchyReporter reporter, Activity activity) {
        reporter.activity = activity;
        if (reporter.capturing) {
            reporter.snapshot(activity);
        }
    }

    // UI thread: the hierarchy and screenshot of the activity are taken again and sent as a frame.
    void refresh() {
        // The volatile field is read once, so the check and the use see the same activity even if
        // another thread changes it.
        Activity current = activity;
        if (capturing && current != null) {
            uploader.execute(new HierarchyCaptureTask(this, current, takeScreenshot(current), buildHierarchy(current)));
        }
    }

    private void snapshot(Activity activity) {
        uploader.execute(new HierarchySnapshotTask(this, buildHierarchy(activity), activity, takeScreenshot(activity)));
    }

    /**
     * Takes a screenshot when none is given (UI thread), hands it to the upload, and schedules the next capture.
     */
    static void captureAndSend(HierarchyReporter reporter, Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean screenshotOnly) {
        // Tasks arriving after a stop, or without an activity, do nothing.
        if (!reporter.capturing || activity == null) {
            return;
        }
        Bitmap shot = bitmap != null ? bitmap : takeScreenshot(activity);
        // The next capture is scheduled before the null check, so a window not yet laid out is
        // tried again a second later instead of ending the chain.
        reporter.backoff.pause(CAPTURE_INTERVAL_MS);
        if (shot == null) {
            return;
        }
        // With screenshotOnly the hierarchy is dropped, so only the image goes up.
        reporter.uploader.execute(new ScreenshotUploadTask(reporter, shot, screenshotOnly ? null : hierarchy));
    }

    static void send(HierarchyReporter reporter, JSONObject payload) {
        reporter.channel.sendMessage(payload);
    }

    /**
     * The frame numbered seq: the area of the bitmap changed since the last frame, as PNG, and the hierarchy
     * when there is one; null when nothing changed. Throws RetryException while the channel cannot take it.
     */
    static JSONObject buildPayload(HierarchyReporter reporter, Bitmap bitmap, FrameDiffer differ, int seq, JSONArray hierarchy) throws RetryException {
        // Checked first, so the differ is not consulted while the channel cannot send.
        if (!reporter.channel.isReady()) {
            throw new RetryException(TAG);
        }
        Rect changed = differ.getChangedRect(bitmap);
        // Nothing to send when the image is unchanged and no hierarchy came with it, e.g. an
        // identical screenshot-only frame.
        if (changed == null && hierarchy == null) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "screenshot");
            payload.put("sequence", seq);
            payload.put("header", reporter.header);
            // The full bitmap size is sent even when only a crop is, so the crop's left and top
            // can be placed within the whole frame.
            payload.put("width", bitmap.getWidth());
            payload.put("height", bitmap.getHeight());
            if (changed != null) {
                // E.g. a changed rect from 0,100 to 1080,300 gives a 1080 by 200 PNG at left 0,
                // top 100.
                Bitmap part = Bitmap.createBitmap(bitmap, changed.left, changed.top, changed.width(), changed.height());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                part.compress(Bitmap.CompressFormat.PNG, 100, png);
                JSONObject image = new JSONObject();
                image.put("left", changed.left);
                image.put("top", changed.top);
                image.put("width", changed.width());
                image.put("height", changed.height());
                // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
                image.put("png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                payload.put("image", image);
            }
            if (hierarchy != null) {
                payload.put("hierarchy", hierarchy);
            }
            return payload;
        } catch (JSONException e) {
            Logger.warn(TAG, String.valueOf(e.getMessage()), e);
            return null;
        }
    }

    // UI thread: the activity's window drawn into a bitmap; null before it is laid out.
    static Bitmap takeScreenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so an unlaid-out window gives null
        // instead.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        // Four bytes per pixel, e.g. 1080 by 1920 is about 8.3 MB per screenshot.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    // UI thread: the JSON of the activity content's view items.
    JSONArray buildHierarchy(Activity activity) {
        JSONArray hierarchy = new JSONArray();
        View content = activity.findViewById(android.R.id.content);
        // The array is empty when the content view, tree or item is missing, so callers always get
        // a non-null array.
        ViewItem item = content == null || tree == null ? null : tree.factory.itemFor(content);
        if (item != null) {
            try {
                hierarchy.put(item.toJson());
            } catch (JSONException e) {
                Logger.warn(TAG, String.valueOf(e.getMessage()), e);
            }
        }
        return hierarchy;
    }

    /**
     * Waits before the next screenshot: pause(ms) replaces the pending capture with one ms from now.
     */
    class Backoff implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());

        void pause(long delayMs) {
            // Removing first keeps at most one pending run, so repeated pauses do not stack
            // captures.
            handler.removeCallbacks(this);
            handler.postDelayed(this, delayMs);
        }

        void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // State is re-read when the delay ends, since capture may have stopped or the app gone
            // to the background meanwhile.
            Activity current = activity;
            if (capturing && current != null) {
                dispatcher.enqueue(new ScreenshotCaptureTask(HierarchyReporter.this, current, null));
            }
        }
    }
}
