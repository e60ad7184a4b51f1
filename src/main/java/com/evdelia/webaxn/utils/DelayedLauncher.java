/*
 * Keeps, in static fields, the state a launched screen's result needs, together with the calls
 * that start those screens. A launcher sets the fields before starting the other activity,
 * WebAxnActivity reads them on the result, and reset() clears them all at once. performAction
 * turns an action string into either a local command or a server request. Methods that cast their
 * context need an Activity, and the action methods need a WebAxnActivity.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.evdelia.webaxn.ui.ActionContext;
import com.evdelia.webaxn.ui.WebAxnActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.widgeconsumer.R;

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

    /**
     * A capture field was tapped: field waits for the bytes its capture gives (pendingData), and
     * captureKey, the field's command, is run. The other arguments are unused at every call site.
     */
    public static void launch(Context context, WidgetModel field, Object a, Object b, Object c, Object d,
            String captureKey, Object e, Object f, Object g, Object h, Object i, Object j, Object k, Object l) {
        // Set even when captureKey is null, so the field still waits for its bytes.
        pendingWidget = field;
        if (captureKey != null) {
            // The context must be a WebAxnActivity; the action runs against its page context with
            // the field as source.
            performAction(context, captureKey, ((WebAxnActivity) context).getPageManager().getPageContext(), field);
        }
    }

    /** Set when a captured or picked image replaced a widget's image. */
    public static boolean imageChanged;
    /** The file (or folder) the camera writes into, deleted once the result is handled. */
    public static File captureFile;
    /**
     * The FileProvider content URI of captureFile that is handed to the camera.
     */
    public static Uri captureUri;
    /** The widget that gets the camera's picture (request 1500) or the gallery's (1501). */
    public static WidgetModel cameraWidget;
    public static WidgetModel galleryWidget;
    /** Bytes captured for pendingWidget, sent once with the next page request. */
    public static byte[] pendingData;
    /**
     * The field that pendingData belongs to, set by the capture-field launch.
     */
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
        // A true result means the action was a local command and is done, so nothing goes to the
        // server.
        if (!loader.handleLocalAction(action, false, (WidgetModel) source, null, loader.getCurrentPage(), form)) {
            // Before the request, an element group resolved from the action is added to the
            // current page, if one is found.
            ElementGroup group = DrawableUtils.resolveElementGroup(action, loader.getCurrentPage().getItems());
            if (group != null) {
                loader.getCurrentPage().addItem(group);
            }
            // The request is only dispatched when loadAction returns a positive value; zero or
            // less sends nothing.
            if (loader.loadAction(action, false, false, null, false, false, null, form) > 0) {
                loader.dispatch();
            }
        }
    }

    /** Forgets every pending capture and its widgets. */
    public static void reset() {
        // A capture result arriving after this finds no file or widget to use.
        imageChanged = false;
        captureFile = null;
        captureUri = null;
        cameraWidget = null;
        galleryWidget = null;
        pendingData = null;
        pendingWidget = null;
    }

    /** Starts the app appId after delayMs; its return comes back under request 2000. */
    public static void launch(final Context context, final String appId, int delayMs) {
        // Posted to the main looper, so the app is started on the UI thread even when called from
        // another thread; the delay is in ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);
                // The intent is null when no app with that package can be launched, and then
                // nothing happens.
                if (intent != null) {
                    ((Activity) context).startActivityForResult(intent, 2000);
                }
            }
        }, delayMs);
    }

    /** Shows a resolved text in a dialog; nothing when there is none. */
    public static void launchText(Context context, String text) {
        if (!TextUtils.isEmpty(text)) {
            DrawableUtils.showAlert(context, text, context.getString(R.string.ok), true);
        }
    }

    /** Shows a text briefly. */
    public static void show(Context context, String text) {
        if (!TextUtils.isEmpty(text)) {
            // Shows a long toast; null or empty text shows nothing.
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the contacts to pick one; WebAxnActivity reads it under requestCode. */
    public static void pickContact(Context context, int requestCode) {
        ((Activity) context).startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
    }

    /** Opens a picker for min to max contacts; its answer carries them in the extra "picker". */
    public static void pickContacts(Context context, int min, int max, int requestCode) {
        // Opens the app's own picker activity, with min and max passed as int extras.
        Intent intent = new Intent(context, com.evdelia.webaxn.ui.ContactsPickerActivity.class);
        intent.putExtra("min", min);
        intent.putExtra("max", max);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

}
