/*
 * A thread that holds a Context and an AtomicReference from its constructor and, when run, hands a
 * ClipboardTask built around itself to ActionRunner.execute together with two tag strings.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardThread extends Thread {
    private static final String TAG = decode("");
    final Context context;
    final AtomicReference clipRef;

    ClipboardThread(final Context context, final AtomicReference clipRef) {
        this.context = context;
        this.clipRef = clipRef;
    }
    
    @Override
    public void run() {
        // The task receives this thread itself, so it can reach the package-visible context and
        // clipRef fields; the work runs on a new thread only when start() is used rather than
        // run().
        ActionRunner.execute(AppInfo.TAG, new ClipboardTask(this), ClipboardThread.TAG);
    }

    // Reverses the XOR masking applied to string literals.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
