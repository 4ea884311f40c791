/*
 * An immutable record of one test's state for a user, built by the SDK through its package
 * constructor; it exposes only the test name, the variant name and the participation flag.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the user has of one running test: its name, the variant and whether the user took part.
 */
public class ApptimizeTestInfo {
    final String testName;
    final long experimentId;
    final String enrolledVariantName;
    /**
     * This field is a boxed Long, so it can be null, unlike experimentId and variantId.
     */
    final Long testId;
    /**
     * Both Date objects are stored as passed, not copied, so a caller that changes them changes
     * this record.
     */
    final Date lastEventTime;
    final Date enrolledDate;
    final boolean participated;
    final long variantId;
    final int phase;
    final int ticks;

    ApptimizeTestInfo(String testName, long experimentId, String enrolledVariantName, Long testId,
            Date lastEventTime, Date enrolledDate, boolean participated, long variantId, int phase, int ticks) {
        this.testName = testName;
        this.experimentId = experimentId;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.lastEventTime = lastEventTime;
        this.enrolledDate = enrolledDate;
        this.participated = participated;
        this.variantId = variantId;
        this.phase = phase;
        this.ticks = ticks;
    }

    public String getTestName() {
        return testName;
    }

    public boolean userHasParticipated() {
        return participated;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }
}
