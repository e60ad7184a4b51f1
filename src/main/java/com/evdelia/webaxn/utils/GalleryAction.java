package com.evdelia.webaxn.utils;

import android.content.Context;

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
}
