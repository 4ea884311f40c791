/*
 * Robolectric tests for image loading and for value conversion. The first test sets up the SDK and
 * serves a 2x2 PNG from a loopback ServerSocket, on a thread that counts connections. ImageLoader
 * puts the image into an ImageStore's uriToDrawable map and writes a file in the cache folder, and
 * a second load must read that file. The test then checks DrawableUriMap, the colour and number
 * converters and DrawableStateConverter. The second test writes two files and checks that
 * deleteCachedExcept keeps only the listed one. Loader work runs on AsyncExecutors.executor, so
 * the tests poll for results or wait on that executor.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Images loaded into the cache and on disk, the cache pruned, drawables by URI and value converters. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The image loader as setup builds it (setup keeps it inside the ImagePrefetcher processor).
    private ImageLoader loader(ImageStore images) {
        // The shared AsyncExecutors.executor runs the loader's work, and the second test waits for
        // the deletion by blocking on an empty task submitted to that executor.
        return new ImageLoader(images, app, AsyncExecutors.executor, new NetworkChecker(app), new DownloadTracker());
    }

    @Test
    public void loadsAnImageIntoTheCacheAndConvertsValues() throws Exception {
        Apptimize.setup(app, "app-key", null, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x2 ARGB bitmap compressed to PNG at quality 100 gives the bytes the server returns
        // for every request.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger hits = new AtomicInteger();
        // Port 0 takes any free port on the loopback address, with a backlog of 5. The 10 s accept
        // timeout, or the server's close at the end of the try block, makes accept throw, and the
        // catch then ends the serving thread.
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Thread serving = new Thread(() -> {
                while (true) { // every request is counted, until the server closes
                    try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                        hits.incrementAndGet();
                        // The request is read once, up to 4096 bytes, and not parsed. The answer
                        // is an HTTP/1.0 200 header whose Content-Length equals png.size(),
                        // followed by those bytes.
                        s.getInputStream().read(new byte[4096]);
                        out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes("US-ASCII"));
                        out.write(png.toByteArray());
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            serving.start();
            ImageStore images = new ImageStore(app.getResources());
            ImageLoader loader = loader(images);
            URI uri = URI.create("http://127.0.0.1:" + server.getLocalPort() + "/img.png");
            loader.load(uri, 3);
            // load returns before the image is ready, so this polls up to 500 times at 10 ms each,
            // about 5 s at most, until the map has an entry.
            for (int i = 0; i < 500 && images.uriToDrawable.isEmpty(); i++) {
                Thread.sleep(10);
            }
            Drawable loaded = images.uriToDrawable.get(uri);
            assertNotNull(loaded);
            assertTrue(new File(ImageLoader.getCacheDir(app), loader.toFileName(uri)).isFile());
            // Runs any tasks the load posted to the main looper, so they have run before the map
            // is cleared below.
            shadowOf(Looper.getMainLooper()).idle();

            // Loaded once this session: the second load reads the file, the server is not asked again.
            images.uriToDrawable.clear();
            loader.load(uri, 4);
            for (int i = 0; i < 500 && images.uriToDrawable.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertNotNull(images.uriToDrawable.get(uri));
            // hits counts accepted connections, so 1 shows that the second load got its bytes from
            // the file and not from the server.
            assertEquals(1, hits.get());

            // Drawables by URI: the loaded image is found; a new URI cannot be formed with the blank scheme.
            DrawableUriMap uris = new DrawableUriMap(images);
            assertNotNull(uris.fromUri(uri));
            try {
                uris.toUri(new ColorDrawable(Color.RED));
                // fail is reached only if toUri returns, so the test passes only when toUri throws
                // URISyntaxException.
                fail();
            } catch (URISyntaxException expected) {
            }
        }

        // Colours: all four channels go to the one "" key; reading back uses that value for r, g and b.
        JSONObject color = new IntColorConverter().serialize(Color.argb(255, 0, 0, 0));
        // Black with full alpha, argb(255, 0, 0, 0), is stored as 1.0, so the channel value is
        // scaled to 255 -> 1.0 under the shared key.
        assertEquals(1.0, color.getDouble(""), 0.0);
        // Reading back uses that 1.0 for r, g and b, giving 255 for each, so black comes back as
        // white.
        assertEquals(Color.rgb(255, 255, 255), (int) new IntColorConverter().deserialize(color));
        assertEquals(2.5f, new FloatConverter().deserialize(2.5), 0f);
        // The fraction is dropped: 2.9 becomes 2.
        assertEquals(2, (int) new IntegerNumberConverter().deserialize(2.9));

        // Drawable states: an empty state list goes to JSON and back; a state with a drawable needs a URI.
        DrawableStateConverter states = new DrawableStateConverter(new DrawableUriMap(new ImageStore(null)));
        StateDrawableData empty = new StateDrawableData(null, new StateListDrawable(), new ArrayList<int[]>());
        // A state list with no states survives the trip to JSON and back with a count of 0.
        assertEquals(0, states.deserialize(states.serialize(empty)).getStateCount());
        StateListDrawable one = new StateListDrawable();
        one.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.BLUE));
        try {
            states.serialize(new StateDrawableData(null, one, new ArrayList<int[]>()));
            fail();
        } catch (Exception e) {
            // Serializing a state that holds a ColorDrawable has no URI for it, because this
            // DrawableUriMap wraps an ImageStore built with null resources. Only an AbortException
            // is accepted.
            assertTrue(e instanceof AbortException);
        }
    }

    @Test
    public void deleteCachedExceptKeepsOnlyTheNeededFiles() throws Exception {
        ImageLoader loader = loader(new ImageStore(app.getResources()));
        URI kept = URI.create("http://127.0.0.1/a.png");
        URI dropped = URI.create("http://127.0.0.1/b.png");
        loader.writeToDisk(kept, new byte[]{1});
        loader.writeToDisk(dropped, new byte[]{2});
        // Both files exist before the prune, and Set.of(kept) names the only URI whose file may
        // survive.
        loader.deleteCachedExcept(Set.of(kept));
        // The deletion runs on the executor, so the files are checked only after an empty task
        // submitted after it has finished.
        AsyncExecutors.executor.submit(() -> { }).get();
        // The cache folder's name is blank: it is the app's files folder itself.
        File dir = ImageLoader.getCacheDir(app);
        assertEquals(app.getFilesDir().getPath(), dir.getPath());
        assertTrue(new File(dir, loader.toFileName(kept)).isFile());
        assertFalse(new File(dir, loader.toFileName(dropped)).exists());
    }
}
