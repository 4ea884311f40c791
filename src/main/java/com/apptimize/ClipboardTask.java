/*
 * Runs as a callback that gets the system clipboard service from the thread's context and stores
 * the first clip item, coerced to text, in the thread's clipRef.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the text of the clipboard's primary clip into the thread's clipRef (null when there is none).
 */
class ClipboardTask extends Callback {
    final ClipboardThread thread;

    ClipboardTask(ClipboardThread thread) {
        this.thread = thread;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) thread.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // When there is no service, no primary clip or no item, it returns without touching
        // clipRef, so any earlier value stays.
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(thread.context);
        thread.clipRef.set(text != null ? text.toString() : null);
    }
}
