package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.evdelia.webaxn.ui.ActionContext;
import com.evdelia.webaxn.ui.WebAxnActivity;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;

import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

/**
 * Starts other screens (camera, cropper, pickers) and keeps what their results need until
 * WebAxnActivity.onActivityResult hands it on; also runs an action once the activity asks.
 */
public class DelayedLauncher {

    // ---- transport ----

    // ---- widgets ----

    // ---- activity ----

    /** Set when a captured or picked image replaced a widget's image. */
    public static boolean imageChanged;
    /** The file (or folder) the camera writes into, deleted once the result is handled. */
    public static File captureFile;
    public static Uri captureUri;
    /** The widget that gets the camera's picture (request 1500) or the gallery's (1501). */
    public static WidgetModel cameraWidget;
    public static WidgetModel galleryWidget;
    /** Bytes captured for pendingWidget, sent once with the next page request. */
    public static byte[] pendingData;
    public static WidgetModel pendingWidget;

    /** Opens the image cropper on uri; its answer comes back under request 203. */
    public static void launchCropper(Activity activity, Uri uri) {
        DrawableUtils.externalActivityOpen = true;
        CropImage.activity(uri).start(activity);
    }

    /**
     * Runs action on the current page of the activity: as a local command when it is one, else
     * as a server request. source is the widget the action belongs to, or null.
     */
    public static void performAction(Context context, String action, ActionContext actionContext, Object source) {
        PageLoader loader = ((WebAxnActivity) context).getPageManager();
        FormController form = actionContext.currentScreen;
        if (!loader.handleLocalAction(action, false, (WidgetModel) source, null, loader.getCurrentPage(), form)) {
            ElementGroup group = DrawableUtils.resolveElementGroup(action, loader.getCurrentPage().getItems());
            if (group != null) {
                loader.getCurrentPage().addItem(group);
            }
            if (loader.loadAction(action, false, false, null, false, false, null, form) > 0) {
                loader.dispatch();
            }
        }
    }

    /** Forgets every pending capture and its widgets. */
    public static void reset() {
        imageChanged = false;
        captureFile = null;
        captureUri = null;
        cameraWidget = null;
        galleryWidget = null;
        pendingData = null;
        pendingWidget = null;
    }

    // ---- commands ----

    // ---- device ----

}
