/*
 * Keeps the process's one capture request. start() parses the command's query and records the
 * target widget, page and form with init(). It then opens the camera, or asks for the permission
 * and opens it once granted. launch() leaves the widget and capture file in DelayedLauncher's
 * statics for the result handler. release() clears everything, so state from one capture does not
 * reach the next.
 */
package com.evdelia.webaxn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

/**
 * One camera capture in progress: the command's parameters ("action", "crop", "croptype"), the
 * widget and page it is for, and the picture while it is cropped. WebAxnActivity reads it when
 * the camera (1500) or the crop screen (100) answers.
 */
public class CameraAction {
    private static CameraAction instance;

    private HashMap<String, String> params;
    private WidgetModel imageWidget;
    private FrameState frame;
    private AppBundle page;
    private FormController screen;
    private Bitmap bitmap;

    /**
     * Protected so a subclass can reuse the flow with other permissions and launch steps.
     */
    protected CameraAction() {
    }

    public static synchronized CameraAction getInstance(Context context) {
        if (instance == null) {
            instance = new CameraAction();
        }
        return instance;
    }

    /** Records what the capture started by a command is for. */
    public void init(HashMap<String, String> params, WidgetModel imageWidget, FrameState frame, AppBundle page,
                     FormController screen) {
        this.params = params;
        this.imageWidget = imageWidget;
        this.frame = frame;
        this.page = page;
        this.screen = screen;
    }

    /**
     * Runs the command photo://camera?query (photo://gallery?query on GalleryAction): "target"
     * ($id$) names the image widget that gets the picture, else it is source, the widget whose
     * command this is; "crop", "croptype" and "action" are read when the picture comes back.
     * The permissions needed are asked first (request 2); a refusal opens nothing.
     */
    public void start(final Activity activity, PageLoader loader, String query, WidgetModel source, FrameState frame,
                      AppBundle page, FormController form) {
        HashMap<String, String> params = DrawableUtils.parseParams(query);
        // Every '$' is stripped from target, so "$photo$" looks up the widget "photo"; an empty or
        // missing target uses source.
        String target = params.get("target");
        init(params, TextUtils.isEmpty(target) ? source : form.getDocument().findWidget(target.replace("$", ""), null),
                frame, page, form);
        // init runs before this check because launch, whether run now or from the callback, reads
        // imageWidget.
        if (PermissionUtils.hasPermissions(activity, getPermissions())) {
            launch(activity);
        } else {
            PermissionUtils.requestPermissions(activity, getPermissions(), 2);
            DrawableUtils.permissionRequested = true;
            loader.getPermissionNotifier().onRequest(new DrawableUtils.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    // Only a grant launches; a refusal leaves the recorded state in place until
                    // the next init or release.
                    if (granted) {
                        launch(activity);
                    }
                }
            });
        }
    }

    protected String[] getPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    /** Opens the camera (request 1500), which writes its picture to a file of the cache. */
    protected void launch(Activity activity) {
        // The widget is handed over before the camera opens, since the result arrives later in
        // WebAxnActivity.
        DelayedLauncher.cameraWidget = imageWidget;
        // A fixed file name, so each capture overwrites the previous one.
        DelayedLauncher.captureFile = new File(activity.getCacheDir(), "capture/photo.jpg");
        DelayedLauncher.captureFile.getParentFile().mkdirs();
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared for the app, or getUriForFile throws.
        DelayedLauncher.captureUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                DelayedLauncher.captureFile);
        DrawableUtils.externalActivityOpen = true;
        // EXTRA_OUTPUT makes the camera write the full picture to the URI instead of returning a
        // thumbnail, and the write grant lets the camera app open it.
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, DelayedLauncher.captureUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1500);
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public WidgetModel getImageWidget() {
        return imageWidget;
    }

    public FrameState getFrame() {
        return frame;
    }

    public AppBundle getPage() {
        return page;
    }

    public FormController getScreen() {
        return screen;
    }

    /** The picture handed to the crop screen, and the cropped one it gives back. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Nulls every field but keeps the instance, so getInstance returns the same object, empty
     * until the next init.
     */
    public void release() {
        params = null;
        imageWidget = null;
        frame = null;
        page = null;
        screen = null;
        bitmap = null;
    }
}
