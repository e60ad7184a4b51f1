/*
 * Checks AppSettings, taken through getInstance on the Robolectric application: a permission's
 * stored request code, what loadDefaults resets, and how a colour string set as a property is
 * read.
 */
package com.evdelia.webaxn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void aPermissionNeverAskedReadsMinusOneThenItsRequestCode() {
        // -1 stands for never asked; after savePermissionRequest, the stored code (here 2) is
        // returned.
        assertEquals(-1, settings.getPermissionState(Manifest.permission.RECORD_AUDIO));
        settings.savePermissionRequest(Manifest.permission.RECORD_AUDIO, 2);
        assertEquals(2, settings.getPermissionState(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void aNewLaunchForgetsTheLastActiveTimeAndTheExternalLaunch() {
        settings.setLastActiveTime(123456L);
        settings.setExternalLaunch(true);
        settings.loadDefaults();
        assertEquals(0L, settings.getLastActiveTime());
        assertFalse(settings.isExternalLaunch());
    }

    @Test
    public void serverColoursAreReadWithoutAlphaAndMinusOneWhenUnsetOrBad() {
        assertEquals(-1, settings.getProgressColor());
        settings.setProperty("progresscolor", "#FF8800");
        // "#FF8800" reads as 0xFF8800 with no alpha byte, not 0xFFFF8800. A name such as orange is
        // not parsed and gives -1, the same as unset.
        assertEquals(0xFF8800, settings.getProgressColor());
        settings.setProperty("progresscolor", "orange");
        assertEquals(-1, settings.getProgressColor());
    }
}
