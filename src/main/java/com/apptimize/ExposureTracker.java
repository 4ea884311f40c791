/*
 * Keeps, per test id, the phase of its latest recorded exposure and the time of that exposure, in
 * two maps guarded by this object's lock. recordExposure updates them, and apply prunes tests that
 * are no longer active. Readers get copies or membership checks.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Records when the user was first exposed to each test (per phase) and which tests they take part in.
 */
public class ExposureTracker {
    private final Map<Long, Long> enrollmentTimes = new HashMap<Long, Long>();
    private final Map<Long, Integer> phases = new HashMap<Long, Integer>();

    public ExposureTracker() {
    }

    /** Forgets the tests that the snapshot no longer holds active. */
    public synchronized void apply(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        Set<Long> active = snapshot.getActiveIds();
        // Both maps are pruned alike, so a test is in both or in neither.
        enrollmentTimes.keySet().retainAll(active);
        phases.keySet().retainAll(active);
    }

    /** Records an exposure; true when it is the first one of the test in this phase. */
    public synchronized boolean recordExposure(long id, int phase) {
        Integer known = phases.get(id);
        // For test 5: phase 1 returns true, phase 1 again returns false, and phase 2 returns true
        // and resets its time.
        if (known != null && known == phase) {
            return false;
        }
        phases.put(id, phase);
        enrollmentTimes.put(id, System.currentTimeMillis());
        return true;
    }

    public synchronized Map<Long, Long> getEnrollmentTimes() {
        // Returns a copy, so callers can neither change nor race with the tracker's map.
        return new HashMap<Long, Long>(enrollmentTimes);
    }

    public synchronized boolean isParticipating(long id) {
        return phases.containsKey(id);
    }
}
