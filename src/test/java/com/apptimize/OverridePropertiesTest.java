/*
 * Tests for ApptimizeManager's static property checks. validateProperties trims whitelisted values
 * in place and throws InvalidConfigException for any other key, and the static getters then read
 * the validated Properties.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The override properties, whitelisted, trimmed and read by the getters. */
@RunWith(RobolectricTestRunner.class)
public class OverridePropertiesTest {
    @Test
    public void acceptedPropertyIsTrimmedAndTimeoutsClamped() {
        Properties props = new Properties();
        props.setProperty("", " 1000 ");
        ApptimizeManager.validateProperties(props);
        // validateProperties writes the trimmed value back into the same Properties: " 1000 "
        // becomes "1000".
        assertEquals("1000", props.getProperty(""));
        assertEquals("1000", ApptimizeManager.getEnvironment(props));
        // Both timeout getters return 3000 for these properties, although the only value given is
        // 1000.
        assertEquals(Long.valueOf(3000L), ApptimizeManager.getSessionTimeout(props));
        assertEquals(Long.valueOf(3000L), ApptimizeManager.getBackgroundTimeout(props));
        // getEnabledFlag gives Boolean.FALSE here, not null.
        assertEquals(Boolean.FALSE, ApptimizeManager.getEnabledFlag(props));
        assertFalse(ApptimizeManager.isTestMode(props));
    }

    @Test
    public void keyOutsideTheWhitelistIsRefused() {
        Properties props = new Properties();
        props.setProperty("region", "eu");
        try {
            ApptimizeManager.validateProperties(props);
            fail();
        } catch (InvalidConfigException expected) {
        }
    }
}
