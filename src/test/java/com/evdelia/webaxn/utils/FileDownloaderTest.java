package com.evdelia.webaxn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The download command hands its (encoded) url to Android's DownloadManager and gets its id. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Test
    public void aDownloadIsQueuedWithDownloadManager() {
        Application app = RuntimeEnvironment.getApplication();
        long id = FileDownloader.getInstance(app).download("http%3A%2F%2F127.0.0.1%3A8080%2Ffiles%2Freport.pdf");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = Shadows.shadowOf(manager).getRequest(id);
        assertEquals("http://127.0.0.1:8080/files/report.pdf", Shadows.shadowOf(request).getUri().toString());
        assertTrue(Shadows.shadowOf(request).getDestination().getPath().endsWith("report.pdf"));
    }
}
