/*
 * Queues downloads with the system DownloadManager, saving each file in the app's external
 * Downloads folder with a notification that stays after completion. The returned id is the one
 * DownloadManager later broadcasts as EXTRA_DOWNLOAD_ID, which DownloadReceiver looks up.
 */
package com.evdelia.webaxn.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads files through Android's DownloadManager into the app's download directory. One
 * instance for the process.
 */
public class FileDownloader {

    private static FileDownloader instance;

    private final Context context;

    private FileDownloader(Context context) {
        // The application context keeps the shared instance from holding an activity.
        this.context = context.getApplicationContext();
    }

    /** Drops the instance when the activity goes. */
    public void release() {
        // Clears only the shared reference; getInstance then builds a new instance.
        instance = null;
    }

    public static synchronized FileDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new FileDownloader(context);
        }
        return instance;
    }

    /**
     * Queues the download of the (URL-encoded or plain) address and returns its DownloadManager
     * id. The file is named after the address's last path segment.
     */
    public long download(String url) {
        Uri uri = Uri.parse(Uri.decode(url));
        String fileName = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "download";
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
