package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAxnActivityTest {

    private final Pages app = new Pages();

    public WebAxnActivityTest() throws Exception {
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void startsWithTheSplashAsksForThePhoneAndShowsTheFirstPage() throws Exception {
        WebAxnActivity activity = app.start();
        List<String> splash = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), splash);
        assertTrue(splash.toString(), splash.contains("Version1.0.0.10910"));
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
        assertEquals("group=test&action=StartAppln_Req", app.requests.get(0).query);
        List<String> page = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), page);
        assertTrue(page.toString(), page.contains("Welcome to WidgeConsumer"));
        assertTrue(page.toString(), page.contains("Show every element"));
        assertTrue(page.toString(), !page.contains("Version1.0.0.10910"));
    }
}
