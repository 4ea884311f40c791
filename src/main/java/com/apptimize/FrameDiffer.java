/*
 * Finds the bounding rectangle of pixels that changed between successive bitmaps by comparing two
 * raw pixel buffers byte by byte. The first frame, or any frame with a different size or byte
 * count, resets the buffers and is reported as fully changed. Later frames overwrite the older
 * buffer in turn, so each call compares the newest frame with the one before it.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class FrameDiffer {
    private static final String tag = FrameDiffer.class.getSimpleName();

    private ByteBuffer[] buffers = new ByteBuffer[2];
    /**
     * Index of the buffer that receives the next frame. The other buffer holds the previous frame.
     */
    private int bufferIndex = 1;
    private Rect lastRect = new Rect();

    private void saveFrame(Bitmap bitmap) {
        int bytes = bitmap.getHeight() * bitmap.getRowBytes();
        buffers[0] = ByteBuffer.allocate(bytes);
        buffers[1] = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(buffers[0]);
        buffers[0].rewind();
        bufferIndex = 1;
        lastRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean sameSize(Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect.width() == lastRect.width() && rect.height() == lastRect.height();
    }

    public Rect getChangedRect(Bitmap bitmap) {
        boolean flag = DiffState.flag;
        int bytes = bitmap.getHeight() * bitmap.getRowBytes();
        if (buffers[0] == null || bytes != buffers[0].capacity() || !sameSize(bitmap)) {
            saveFrame(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        bitmap.copyPixelsToBuffer(buffers[bufferIndex]);
        buffers[bufferIndex].rewind();
        bufferIndex = 1 - bufferIndex;

        // Row bytes divided by width gives bytes per pixel. For example, a 100-pixel-wide row of
        // 400 bytes gives 4, and any row padding truncates away.
        int bytesPerPixel = bitmap.getRowBytes() / bitmap.getWidth();

        Rect rect = findChangedBounds(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bytesPerPixel);
        // The comparison reads both buffers with relative get(), so both are rewound before the
        // next copy.
        buffers[0].rewind();
        buffers[1].rewind();
        if (FlowState.flag) {
            DiffState.flag = !flag;
        }
        return rect;
    }

    private Rect findChangedBounds(int width, int height, int rowBytes, int bytesPerPixel) {
        boolean flag = DiffState.flag;
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        // Byte i maps to column (i mod rowBytes) / bytesPerPixel and row i / rowBytes. With 400
        // row bytes and 4 bytes per pixel, byte 1205 is column 1, row 3.
        for (int i = 0; i < buffers[0].capacity(); i++) {
            if (buffers[0].get() != buffers[1].get()) {
                int x = (i % rowBytes) / bytesPerPixel;
                left = Math.min(x, left);
                right = Math.max(x, right);
                int y = i / rowBytes;
                top = Math.min(y, top);
                bottom = Math.max(y, bottom);
            }
            if (flag) {
                break;
            }
        }
        // If no byte differed, left stays at MAX_VALUE and null is returned. Otherwise right and
        // bottom become exclusive edges, clamped to the bitmap size.
        if(left <= right && top <= bottom) {
            bottom = Math.min(height, bottom + 1);
            right = Math.min(width, right + 1);
            return new Rect(left, top, right, bottom);
        } else {
            return null;
        }
    }
}
