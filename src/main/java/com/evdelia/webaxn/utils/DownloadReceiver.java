/*
 * Handles the DownloadManager's end-of-download broadcast. It maps the download id to the waiting
 * RequestHandler through TriggerRegistry and unregisters it. It then gives the handler the file's
 * local URI, runs its action and deletes the temp file.
 */
package com.evdelia.webaxn.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Told by the DownloadManager that a download ended. When a RequestHandler waits for it (see
 * TriggerRegistry), the handler gets the file, runs its action and drops the file unless the
 * command asked to keep it.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is missing, the id is -1, and an id with no registered handler ends at the
        // null check below.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        RequestHandler handler = TriggerRegistry.getInstance(context).get(id);
        if (handler == null) {
            return;
        }
        // Removed before the action runs, so a second broadcast for the same id finds no handler.
        TriggerRegistry.getInstance(context).remove(id);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                handler.setTempFilePath(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            }
            cursor.close();
        }
        // The action runs even when the query found no row; the file path is then left unset.
        handler.executeAction();
        handler.deleteTempFile();
    }
}
