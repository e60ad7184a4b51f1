package com.evdelia.webaxn.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.FormController;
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
    private FrameState formWidget;
    private AppBundle page;
    private FormController screen;
    private Bitmap bitmap;

    protected CameraAction() {
    }

    public static synchronized CameraAction getInstance(Context context) {
        if (instance == null) {
            instance = new CameraAction();
        }
        return instance;
    }

    /** Records what the capture started by a command is for. */
    public void init(HashMap<String, String> params, WidgetModel imageWidget, FrameState formWidget, AppBundle page,
                     FormController screen) {
        this.params = params;
        this.imageWidget = imageWidget;
        this.formWidget = formWidget;
        this.page = page;
        this.screen = screen;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public WidgetModel getImageWidget() {
        return imageWidget;
    }

    public FrameState getFormWidget() {
        return formWidget;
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

    public void release() {
        params = null;
        imageWidget = null;
        formWidget = null;
        page = null;
        screen = null;
        bitmap = null;
    }
}
