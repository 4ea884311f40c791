/*
 * Tests for the preview's screenshot upload and for FrameDiffer. The first test connects the SDK
 * to a loopback server through DashboardChannelTest's helpers and starts capturing. While opted
 * out there is no channel and the sequence stays at 0. After opting in, the channel opens, and 200
 * ms of main looper time lets the retried upload send frame 1, which is read as one line. The
 * second test feeds bitmaps to FrameDiffer, which compares each bitmap with the one before.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preview's hierarchy and numbered screenshots, and FrameDiffer's changed area. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Test
    public void uploadWaitsForChannelThenSendsFrameOne() throws Exception {
        Socket[] peer = new Socket[1];
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ApptimizeManager sdk = DashboardChannelTest.setup(server);
            HierarchyReporter preview = DashboardChannelTest.preview(sdk);
            preview.start();
            assertTrue(DashboardChannelTest.pump(preview::isCapturing));
            for (int i = 0; i < 3; i++) {
                // Three empty tasks on the executor, each waited on for up to 5 s, let the queued
                // upload attempts run before the sequence is checked.
                AsyncExecutors.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            }
            assertEquals(0, preview.sequence); // no channel: RetryException, retried 200 ms later

            sdk.getSessionState().setOptedOut(false);
            BufferedReader in = DashboardChannelTest.accept(server, peer);
            // open: the identity message waits in the channel's queue
            assertTrue(DashboardChannelTest.pump(() -> !DashboardChannelTest.queued(sdk.getSessionState()).isEmpty()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            DashboardChannelTest.pump(() -> preview.sequence == 1);
            JSONObject frame = new JSONObject(in.readLine()).getJSONObject("");
            assertEquals(1, frame.getInt("sequence"));
            assertEquals(1, preview.sequence);
        } finally {
            if (peer[0] != null) {
                // The accepted socket is closed even when an assertion fails, and the server is
                // closed by the try-with-resources.
                peer[0].close();
            }
        }
    }

    @Test
    public void frameDifferReturnsChangedArea() {
        FrameDiffer differ = new FrameDiffer();
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // The first frame has nothing to compare with, so its whole 4x3 area counts as changed,
        // and the same frame again gives null.
        assertEquals(new Rect(0, 0, 4, 3), differ.getChangedRect(frame));
        assertNull(differ.getChangedRect(frame));
        frame.setPixel(2, 1, Color.RED);
        frame.setPixel(3, 2, Color.RED);
        // Pixels (2,1) and (3,2) changed, so the bounding box is left 2, top 1, right 4, bottom 3,
        // with right and bottom exclusive.
        assertEquals(new Rect(2, 1, 4, 3), differ.getChangedRect(frame));
        assertNull(differ.getChangedRect(frame));
        // A frame of a different size, 5x3, counts as changed over its whole area.
        assertEquals(new Rect(0, 0, 5, 3), differ.getChangedRect(Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888)));
    }
}
