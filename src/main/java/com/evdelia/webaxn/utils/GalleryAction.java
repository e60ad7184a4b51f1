/*
 * Starts a gallery pick for the CameraAction image widget, following the same flow but asking for
 * no permissions and opening the system image picker instead of the camera.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * One gallery pick in progress (request 1501, crop 101); the same record as CameraAction.
 */
public class GalleryAction extends CameraAction {
    private static GalleryAction instance;

    public static synchronized GalleryAction getInstance(Context context) {
        if (instance == null) {
            instance = new GalleryAction();
        }
        return instance;
    }

    /**
     * Returns an empty list, since picking from the gallery needs no runtime permission here.
     */
    @Override
    protected String[] getPermissions() {
        return new String[0];
    }

    /** Opens the gallery to pick a picture (request 1501). */
    @Override
    protected void launch(Activity activity) {
        // Stored before the picker opens, so the widget is already in place when the 1501 result
        // comes back.
        DelayedLauncher.galleryWidget = getImageWidget();
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1501);
    }
}
