/*
 * Starts SampleActivity through Robolectric with logs sent to standard output, then checks that
 * the manager Apptimize returns holds the user id the activity set.
 */
package com.example.sample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the sample app's Activity under Robolectric, its host here. */
@RunWith(RobolectricTestRunner.class)
public class SampleAppTest {
    @Test
    public void sampleActivityStartsTheSdk() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.buildActivity(SampleActivity.class).setup();
        org.junit.Assert.assertEquals("user-42", com.apptimize.Apptimize.getManager().getUserId());
    }
}
