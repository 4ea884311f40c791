/*
 * Static helpers that map a config name to a file in a folder named config under the app's files
 * directory, and read such a file into a CachedConfig holding its text and its last-modified time.
 * Server configs that cannot be used are deleted, while local configs are only read.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Reads the config files kept in the app's config directory. A stored server config is stale, and
 * deleted, when it cannot be read or the SDK does not cache.
 */
final class ConfigLoader {
    static final String TAG = ConfigLoader.class.getSimpleName();

    private ConfigLoader() {
    }

    static File getConfigDirectory(Context context) {
        return new File(context.getFilesDir(), "config");
    }

    static File getConfigFile(Context context, String name) {
        return new File(getConfigDirectory(context), name);
    }

    static CachedConfig loadServerConfig(Context context, Environment env, String name) {
        File file = getConfigFile(context, name);
        // A missing file, or a directory with that name, gives null without deleting anything.
        if (!file.isFile()) {
            return null;
        }
        // With caching off the file is not even read, so it is deleted on every load.
        CachedConfig config = env.isCachingEnabled() ? read(file) : null;
        if (config == null) {
            Logger.debug(TAG, "deleting stale config " + file.getName());
            file.delete();
        }
        return config;
    }

    static CachedConfig loadLocalConfig(Context context, Environment env, String name) {
        File file = getConfigFile(context, name);
        if (!file.isFile()) {
            return null;
        }
        // Local configs are never deleted here, even when reading fails.
        return read(file);
    }

    private static CachedConfig read(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is read and decoded as UTF-8.
            String content = new String(IoUtil.readAll(in), StandardCharsets.UTF_8);
            // File.lastModified returns 0 when the time cannot be read, which then becomes the
            // epoch date.
            return new CachedConfig(new Date(file.lastModified()), content);
        } catch (IOException e) {
            Logger.warn(TAG, "cannot read config " + file.getName(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
