/*
 * Sends a view hierarchy snapshot, then passes the same data on for capture. run() builds a JSON
 * payload holding a fixed value, the hierarchy and the reporter's header, and sends it through
 * HierarchyReporter.send. It then calls captureAndSend with the activity, bitmap and hierarchy.
 * That call follows the try block, so it happens whether or not the payload could be built.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HierarchySnapshotTask extends Callback {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    final HierarchyReporter reporter;
    final Activity activity;

    /**
     * Five strings decoded once at class initialization. Indices 0, 1 and 3 are payload keys,
     * index 4 is the value stored under key 0, and index 2 is the warning text.
     */
    private static final String[] strings = decode(new String[]{"", "", "", "", ""});

    HierarchySnapshotTask(HierarchyReporter reporter, JSONArray viewHierarchy, Activity activity, Bitmap shotBitmap) {
        this.reporter = reporter;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[0], strings[4]);
            payload.put(strings[1], this.viewHierarchy);
            payload.put(strings[3], this.reporter.header);

            HierarchyReporter.send(this.reporter, payload);
        } catch (JSONException e) {
            Logger.warn(HierarchyReporter.TAG, strings[2]);
        }

        HierarchyReporter.captureAndSend(this.reporter, this.activity, this.shotBitmap, this.viewHierarchy, false);
    }

    // XOR-decodes each literal with a repeating five-value key
    private static String[] decode(String[] strArr) {
        for (int i = 0; i < strArr.length; i++) {
            String temp = strArr[i];
            char[] chars = temp.toCharArray();
            int l = chars.length;
            for (int j = 0; j < l; j++) {
                char d;
                // Each string is keyed by j % 5, counted from its own first character, and
                // replaced in place in the same array.
                switch (j%5) {
                    case 0:
                        d = 76;
                        break;
                    case 1:
                        d = 122;
                        break;
                    case 2:
                        d = 109;
                        break;
                    case 3:
                        d = 115;
                        break;
                    default:
                        d = 48;
                }
                chars[j] = (char) (chars[j] ^ d);
            }
            strArr[i] = new String(chars).intern();
        }
        return strArr;
    }
}
