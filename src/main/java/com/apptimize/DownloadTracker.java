/*
 * Thread-safe set of image URIs whose methods all synchronize on the tracker. Marking a URI twice
 * keeps one entry, and clearing it makes isLoaded report false again.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the images loaded in this session, whose bytes are then in the disk cache.
 */
class DownloadTracker {
    private final Set<URI> loaded = new HashSet<URI>();

    synchronized void markLoaded(URI uri) {
        loaded.add(uri);
    }

    synchronized boolean isLoaded(URI uri) {
        return loaded.contains(uri);
    }

    synchronized void clearLoaded(URI uri) {
        loaded.remove(uri);
    }
}
