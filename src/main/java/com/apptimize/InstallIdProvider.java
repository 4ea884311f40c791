/*
 * Lazily provides a process-wide install id. The first getInstallId call reads it from a file
 * under the folder set by setCacheDir, or makes a random UUID and tries to write it there, then
 * keeps it in a static field for every later call. setCacheDir must run before that first call for
 * the id to be read from or saved to disk. The other static methods compare strings null-safely
 * and turn exceptions into text.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The install id (kept in a file of the cache folder, made on first use) and small static helpers:
 * null-safe string equality and exception descriptions.
 */
public class InstallIdProvider {
    static final String FILE = "install-id";
    private static File cacheDir;
    private static String installId;

    public static synchronized void setCacheDir(File dir) {
        cacheDir = dir;
    }

    public static synchronized String getInstallId() {
        if (installId == null) {
            installId = readOrCreate();
        }
        return installId;
    }

    private static String readOrCreate() {
        File file = cacheDir != null ? new File(cacheDir, FILE) : null;
        // An empty or whitespace-only file, or one that cannot be read, falls through to making a
        // new id.
        if (file != null && file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                String id = new String(IoUtil.readAll(in), StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            } catch (IOException e) {
                Logger.warn(InstallIdProvider.class.getSimpleName(), file.getPath(), e);
            }
        }
        String id = UUID.randomUUID().toString();
        if (file != null) {
            // A write failure is only logged; the new id is still returned and cached, so it lasts
            // for this process only.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(id.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Logger.warn(InstallIdProvider.class.getSimpleName(), file.getPath(), e);
            }
        }
        return id;
    }

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean matches(String a, String b) {
        return areEqual(a, b);
    }

    public static String describe(Exception e) {
        return Logger.stackTrace(e);
    }

    public static List<String> fromException(Exception e) {
        List<String> lines = new ArrayList<String>();
        // Walks the cause chain: each throwable adds its own toString line followed by one line
        // per stack frame.
        for (Throwable t = e; t != null; t = t.getCause()) {
            lines.add(String.valueOf(t));
            for (StackTraceElement element : t.getStackTrace()) {
                lines.add(element.toString());
            }
        }
        return lines;
    }
}
