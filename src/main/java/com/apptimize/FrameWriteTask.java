/*
 * Writes one prebuilt byte frame to the writer's socket under the writer's lock, flushing after
 * the write. I/O and runtime failures go to the writer's error handler instead of propagating.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask extends Callback {
    final byte[] frame;
    final FrameWriter writer;

    FrameWriteTask(FrameWriter writer, byte[] frame) {
        this.writer = writer;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (this.writer.lock) {
                // With no socket, the frame is dropped without any report.
                if (this.writer.socket == null) {
                    return;
                }
                OutputStream os = this.writer.socket.getOutputStream();
                os.write(this.frame);
                os.flush();
            }
        } catch (IOException e) {
            this.writer.errorHandler.report(e);
        } catch (RuntimeException e2) {
            this.writer.errorHandler.report(e2);
        }
    }
}
