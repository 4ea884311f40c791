/*
 * Deletes each file in the image loader's cache directory whose name does not match a needed URI,
 * first mapping every URI to a file name through the loader.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CleanupRunnable extends Callback
{
    final ImageLoader loader;
    final Set neededUris;

    CleanupRunnable(ImageLoader loader, Set neededUris)
    {
        this.loader = loader;
        this.neededUris = neededUris;
    }

    @Override
    public void run()
    {
        Set<String> neededFiles = new HashSet<>();
        for (URI uri : (Set<URI>) neededUris) {
            neededFiles.add(loader.toFileName(uri));
        }

        // Disk writes are allowed only for the deletion loop, and the earlier thread policy is
        // restored in finally even if a delete throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            for (File file : ImageLoader.getCacheDir(loader.context).listFiles()) {
                // Matching is by bare file name, so a file survives only if some needed URI maps
                // to exactly that name; an empty needed set deletes every file.
                if (!neededFiles.contains(file.getName())) {
                    file.delete();
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
