/*
 * Static helpers that read a stream fully, feed bytes to an Adler32, turn a collection into
 * newline-separated UTF-8 text, wrap values for JSON, and compute a map checksum that does not
 * depend on iteration order.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;

import org.json.JSONObject;

/**
 * Stream and checksum helpers.
 */
final class IoUtil {
    private IoUtil() {
    }

    /**
     * Reads the stream to its end.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 only at end of stream; an empty stream gives an empty array.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    static void update(Adler32 checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    /**
     * The elements of a collection, in its iteration order, as bytes.
     */
    static byte[] toBytes(Collection<?> values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            // Each element is followed by a newline, so ["a", "b"] gives the bytes of "a\nb\n" and
            // an empty collection gives no bytes.
            text.append(value).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Adler32 checksum of a map, independent of its iteration order.
     */
    static long checksum(Map<?, ?> values) {
        Adler32 checksum = new Adler32();
        // Sorting first makes {b=1, a=2} and {a=2, b=1} both print as {a=2, b=1}, so both give the
        // same checksum.
        update(checksum, String.valueOf(sorted(values)).getBytes(StandardCharsets.UTF_8));
        return checksum.getValue();
    }

    private static Object sorted(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> result = new TreeMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            // Keys become strings and nested maps are sorted too; other values, lists included,
            // are left as they are.
            result.put(String.valueOf(entry.getKey()), sorted(entry.getValue()));
        }
        return result;
    }

    /**
     * A value that can be put into a JSON object.
     */
    static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }
}
