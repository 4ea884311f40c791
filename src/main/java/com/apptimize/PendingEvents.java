/*
 * add buffers events and keeps at most one save queued on the events queue at a time. flush and
 * stop also post a save, and flush follows its save by scheduling the next upload. save hands a
 * snapshot of the whole list to a writer. Only after the commit succeeds does it remove exactly
 * the snapshot's count from the front, so events added in the meantime survive. Every access to
 * the list is synchronized on the instance.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Events stamped but not yet in the local database. They are written on the events thread, with an
 * upload when flushed; after a write commits, the written ones are dropped from memory.
 */
class PendingEvents {
    private final EventManager owner;
    private final List<BaseEvent> events = new ArrayList<>();
    private int written;
    private boolean saveScheduled;
    private boolean stopped;

    PendingEvents(EventManager owner) {
        this.owner = owner;
    }

    synchronized void add(BaseEvent event) {
        if (stopped) {
            return;
        }
        events.add(event);
        // saveScheduled collapses a burst of adds into one queued save. save clears the flag
        // first, so an add that arrives after that point queues another save.
        if (!saveScheduled) {
            saveScheduled = true;
            owner.eventsQueue.post(new Runnable() {
                @Override
                public void run() {
                    save();
                }
            });
        }
    }

    synchronized int size() {
        return events.size();
    }

    synchronized void writeTo(EventWriter writer) {
        writer.onRecords(new ArrayList<>(events));
        written = events.size();
    }

    synchronized void onCommitted() {
        // Removes only the first written events, the ones in the committed snapshot. For example,
        // with 5 written and 2 added since, the 2 newer events remain.
        events.subList(0, written).clear();
        written = 0;
    }

    void flush() {
        owner.eventsQueue.post(new Runnable() {
            @Override
            public void run() {
                save();
                owner.uploader.scheduleNext();
            }
        });
    }

    void stop() {
        owner.eventsQueue.post(new Runnable() {
            @Override
            public void run() {
                save();
            }
        });
        // The final save is posted before stopped is set, so anything added up to then can still
        // be written; adds after stop are dropped.
        synchronized (this) {
            stopped = true;
        }
    }

    /**
     * Should only be called from the events queue
     */
    void save() {
        synchronized (this) {
            saveScheduled = false;
            // Nothing is written while the list is empty or the runtime is disabled; the events
            // stay in memory.
            if (events.isEmpty() || !owner.runtime.get().isEnabled()) {
                return;
            }
        }
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            EventWriter writer = owner.storage.open().writer();
            synchronized (this) {
                boolean success = false;
                try {
                    writeTo(writer);
                    writer.commit();
                    success = true;
                } finally {
                    writer.close();
                    if (success) {
                        onCommitted();
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
