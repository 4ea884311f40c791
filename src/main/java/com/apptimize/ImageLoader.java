/*
 * Loads bitmaps by URI on a background executor and stores them in an ImageCache under a batch
 * number, keeping downloaded bytes as files in a directory under the app's files dir. For
 * network-scheme URIs fetchAndStore tries the disk copy first and downloads only when that yields
 * nothing; download writes the raw bytes to disk and then decodes them. The DownloadTracker mark
 * set after each attempt makes the next download call read the disk instead of the network. Each
 * file access relaxes the StrictMode disk policy and restores it afterwards.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    private static final String[] messages = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    private ImageCache cache;
    private final DownloadTracker downloadTracker;
    private ExecutorService executor;
    Context context;
    private final NetworkChecker networkChecker;

    public ImageLoader(ImageCache cache, Context context, ExecutorService executor, NetworkChecker networkChecker, DownloadTracker downloadTracker) {
        this.cache = cache;
        this.context = context;
        this.executor = executor;
        this.networkChecker = networkChecker;
        this.downloadTracker = downloadTracker;
        // Directory creation runs asynchronously, so the constructor returns before the directory
        // exists.
        executor.submit(new EnsureCacheDirTask(this));
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void load(URI uri, int batch) {
        // Returns at once, leaving the work to a UriBatchTask on the executor.
        this.executor.submit(new UriBatchTask(this, uri, batch));
    }

    final void fetchAndStore(URI uri, int batch) {
        Bitmap bitmap = null;
        boolean fileExisting = false;
        // The disk is tried first only for network-scheme URIs; a missing or undecodable file
        // gives null and falls through to download.
        if (isNetworkUri(uri) && (bitmap = readFromDisk(uri)) != null) {
            fileExisting = true;
        }
        if (!fileExisting) {
            bitmap = download(uri);
        }
        // The mark is set after every attempt, including failed ones, so the next download call
        // for this URI clears it and reads the file instead of the network.
        this.downloadTracker.markLoaded(uri);
        // A failed load leaves the cache untouched.
        if (bitmap != null) {
            this.cache.put(uri, bitmap, batch);
        }
    }

    private Bitmap download(URI uri) {
        // The offline check comes before the loaded-mark check, so when offline the disk is not
        // consulted here.
        if (this.networkChecker.isOffline()) {
            Logger.verbose(TAG, messages[7] + uri);
            return null;
        } else if (this.downloadTracker.isLoaded(uri)) {
            this.downloadTracker.clearLoaded(uri);
            return readFromDisk(uri);
        } else {
            try {
                URLConnection connection = uri.toURL().openConnection();
                // Connecting and reading each time out after 15 seconds; a timeout is logged at
                // info level and yields null.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                byte[] byteArray = IoUtil.readAll(inputStream);
                // The bytes are saved before decoding, so bytes that BitmapFactory cannot decode
                // are still written to disk, and the method then returns null.
                writeToDisk(uri, byteArray);
                return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            } catch (MalformedURLException e) {
                Logger.error(TAG, messages[4], e);
                return null;
            } catch (SocketTimeoutException e) {
                Logger.info(TAG, messages[6] + uri);
                return null;
            } catch (IOException e) {
                Logger.warn(TAG, messages[5], e);
                return null;
            }
        }
    }

    public Bitmap readFromDisk(URI uri) {
        Bitmap bitmap = null;
        File targetFile = new File(getCacheDir(this.context), toFileName(uri));
        // allowThreadDiskWrites returns the previous policy, and the finally block reinstates it
        // whatever path the method takes.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            if (targetFile.exists()) {
                InputStream inputStream = null;
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(targetFile));
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    // After a read or decode failure the stream is closed if it was opened, and
                    // the method returns null.
                    Logger.error(TAG, messages[3] + uri, e);
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e2) {
                        // failure to close is ignored
                    }
                    return null;
                }
            }
            // A file that does not exist gives null without any log entry.
            return bitmap;
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    public void writeToDisk(URI uri, byte[] data) {
        File outputFile = new File(getCacheDir(this.context), toFileName(uri));
        try {
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
            try (FileOutputStream file = new FileOutputStream(outputFile)) {
                FileChannel channel = file.getChannel();
                channel.write(ByteBuffer.wrap(data));
                channel.close();
            } finally {
                StrictMode.setThreadPolicy(old);
            }
        } catch (Exception e) {
            Logger.error(TAG, messages[0] + uri, e);
        }
    }

    public boolean isNetworkUri(URI uri) {
        // getScheme returns null for a relative URI, so this method needs an absolute URI.
        String scheme = uri.getScheme();
        return scheme.equals(messages[2]) || scheme.equals(messages[1]);
    }

    public static File getCacheDir(Context context) {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            // Only builds the path; ensureCacheDir is what creates the directory.
            return new File(context.getFilesDir().getPath(), messages[8]);
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    final void ensureCacheDir() {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            // The result of mkdir is ignored, so a directory that already exists is fine.
            getCacheDir(this.context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    final String toFileName(URI uri) {
        return uri.toString().replace('/', '_');
    }

    public void deleteCachedExcept(Set<URI> uris) {
        // Queues a CleanupRunnable on the executor with the set of URIs whose files are to be
        // kept.
        this.executor.submit(new CleanupRunnable(this, uris));
    }
}
