/*
 * Declares no behaviour itself; implementers supply the checksum along with the start, pause and
 * flush steps.
 */
package com.apptimize;

/**
 * A store whose state is mirrored across processes: a checksum of the state, a load at
 * start, a delayed save on pause, and a broadcast of the checksum on flush.
 */
public interface Checksummable {
    long checksum();

    void start();

    void pause();

    void flush();
}
