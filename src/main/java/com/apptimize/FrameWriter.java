/*
 * Wraps a socket and an executor: write queues each frame as a FrameWriteTask, and a failure
 * reported through errorHandler is logged, closes the socket and is then passed to the caller's
 * listener. close and the socket field share one lock.
 */
package com.apptimize;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * Writes ready-made frames to a connected socket, one at a time and in order, on a background executor;
 * a failed write closes the socket and is handed to the error handler.
 */
class FrameWriter {
    static final String TAG = FrameWriter.class.getSimpleName();

    /** Told of a failed write. */
    interface ErrorListener {
        void report(Exception e);
    }

    final Object lock = new Object();
    final Executor executor;
    final ErrorListener errorHandler;
    Socket socket;

    /**
     * The given listener may be null; wrapping it means every reported error closes the socket
     * before being forwarded.
     */
    FrameWriter(Socket socket, Executor executor, final ErrorListener listener) {
        this.socket = socket;
        this.executor = executor;
        this.errorHandler = new ErrorListener() {
            @Override
            public void report(Exception e) {
                Logger.warn(TAG, String.valueOf(e.getMessage()), e);
                close();
                if (listener != null) {
                    listener.report(e);
                }
            }
        };
    }

    void write(byte[] frame) {
        executor.execute(new FrameWriteTask(this, frame));
    }

    void close() {
        synchronized (lock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.debug(TAG, String.valueOf(e.getMessage()));
                }
                // Nulling the socket makes any later close a no-op.
                socket = null;
            }
        }
    }
}
