/*
 * Hosts one full-screen PageView whose content is driven by PageLoader, and ties the Android
 * lifecycle to it. onCreate registers download and phone-state receivers and builds the view and
 * the loader. When the loader prepares, initialize posts a task that measures the bars, shows the
 * splash, asks for the configured permissions and then runs the first action: either one parsed
 * from the launching intent or the default start request. Results from other activities and
 * permission dialogs come back here and are routed by request code to singleton helpers such as
 * CameraAction, GalleryAction, ContactsAction and TriggerRegistry, which hold the state of the
 * request that started them. Much state is shared through static fields on DrawableUtils and
 * DelayedLauncher, so pause, resume and destroy must keep those flags in step with what the page
 * loader saves and restores.
 */
package com.evdelia.webaxn.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.evdelia.webaxn.geofence.GeofenceManager;
import com.evdelia.webaxn.geofence.GeofenceStore;
import com.evdelia.webaxn.geofence.MyGeoFenceService;
import com.evdelia.webaxn.transport.RequestDispatcher;
import com.evdelia.webaxn.utils.AlarmAction;
import com.evdelia.webaxn.utils.AnalyticsHelper;
import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.AudioPlayback;
import com.evdelia.webaxn.utils.AudioRecording;
import com.evdelia.webaxn.utils.BackgroundPushHelper;
import com.evdelia.webaxn.utils.BackgroundService;
import com.evdelia.webaxn.utils.BiometricAuth;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.BitmapLoadTask;
import com.evdelia.webaxn.utils.BluetoothAccess;
import com.evdelia.webaxn.utils.CalendarAccess;
import com.evdelia.webaxn.utils.CameraAction;
import com.evdelia.webaxn.utils.ContactsAction;
import com.evdelia.webaxn.utils.DelayedLauncher;
import com.evdelia.webaxn.utils.DownloadReceiver;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.FileDownloader;
import com.evdelia.webaxn.utils.FileUploads;
import com.evdelia.webaxn.utils.FontUtils;
import com.evdelia.webaxn.utils.GalleryAction;
import com.evdelia.webaxn.utils.LocationTracker;
import com.evdelia.webaxn.utils.NfcAccess;
import com.evdelia.webaxn.utils.PermissionUtils;
import com.evdelia.webaxn.utils.PhoneStateReceiver;
import com.evdelia.webaxn.utils.PlacePicker;
import com.evdelia.webaxn.utils.RequestHandler;
import com.evdelia.webaxn.utils.ResolutionHelper;
import com.evdelia.webaxn.utils.SensorAccess;
import com.evdelia.webaxn.utils.ShareAction;
import com.evdelia.webaxn.utils.SmsListener;
import com.evdelia.webaxn.utils.SocketConnection;
import com.evdelia.webaxn.utils.SpeechInput;
import com.evdelia.webaxn.utils.StartupCache;
import com.evdelia.webaxn.utils.StepTracker;
import com.evdelia.webaxn.utils.TaskQueue;
import com.evdelia.webaxn.utils.TimerAction;
import com.evdelia.webaxn.utils.TriggerRegistry;
import com.evdelia.webaxn.utils.UserInfo;
import com.evdelia.webaxn.utils.VideoRecording;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;
import com.widgeconsumer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import unnamed.AppConfig;
import unnamed.ElementGroup;
import unnamed.MetaEntry;
import unnamed.PageLoader;
import unnamed.QrCodeHandler;
import unnamed.SettingsStore;
import unnamed.ViewModel;
import unnamed.WidgetModel;

/**
 * Main activity: hosts the page view, shows the splash screen, routes incoming intents,
 * activity results and permission results, and handles resume, pause and destroy events.
 */
public class WebAxnActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set in onCreate from this activity's asset manager and kept static so code without an
     * activity reference can reach it.
     */
    public static AssetManager assets;
    private final String className = WebAxnActivity.class
            .getCanonicalName();
    /**
     * Created in initialize and handed to the page loader before startup runs.
     */
    private RequestDispatcher transport;
    /**
     * Created in onCreate; nearly every callback dereferences it, so it must exist before any
     * lifecycle callback that follows onCreate.
     */
    private PageLoader pageManager;
    private UserInfo userInfo;
    private Menu menu;
    private final boolean enabled = false;
    private PageView pageView;
    /**
     * Action to run once startup finishes. handleIntent resets it and fills it from the launching
     * intent, and startApp falls back to the default start request when it is still empty.
     */
    private String pendingAction;
    /**
     * Saved to and restored from instance state under the key file_uri.
     */
    private Uri fileUri;
    /**
     * One-shot callback stored by permissionRequestListener. onRequestPermissionsResult invokes it
     * for request codes 2, 3, 4, 8 and 9 and then clears it, so a second result without a new
     * request does nothing.
     */
    private DrawableUtils.PermissionCallback permissionCallback;
    private PhoneStateReceiver phoneStateReceiver;
    private DownloadReceiver downloadReceiver;
    /**
     * Receives pageManager in initialize; runAction always uses the first entry.
     */
    private ArrayList<PageLoader> pageLoaders = new ArrayList<PageLoader>();
    private Vector<Handler> handlers = new Vector<Handler>();
    /**
     * True while a crop screen launched from here is open; during that time onResume leaves
     * DrawableUtils.permissionRequested as it is.
     */
    private boolean cropPending;
    /**
     * Splash progress bar, assigned only when the splash is not animated; static together with
     * progress so other code can advance it.
     */
    public static ProgressBar topProgressBar;

    public static int progress;
    public static ProgressBar secondaryProgressBar;
    /**
     * Frame-animation view used instead of the progress bar when AppConfig.animatedSplash is set.
     */
    public static ImageView animView;
    public static ImageView splashImageView;
    public static LottieAnimationView lottieView;

    /**
     * AppContext singleton set in onCreate; its display width sets the decode size limit for
     * photos.
     */
    private AppContext displayHelper;

    /**
     * Given to PageLoader so page code can register a callback before asking for a permission; the
     * answer arrives later in onRequestPermissionsResult.
     */
    private final DrawableUtils.PermissionRequestListener permissionRequestListener = new DrawableUtils.PermissionRequestListener() {

        @Override
        public void onRequest(DrawableUtils.PermissionCallback result) {
            permissionCallback = result;

        }
    };

    /**
     * Decodes an image from a content URI, downsampled to near half the display width and rotated
     * upright by its EXIF orientation. It opens the stream three times because each decode or EXIF
     * read consumes it. It returns null and shows a toast when any step throws.
     */
    private Bitmap loadBitmap(Uri intentData) {
        Bitmap decodeBitmap = null;

        BitmapFactory.Options options;
        try {
            options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixel memory is spent.
            options.inJustDecodeBounds = true;

            InputStream input = getContentResolver().openInputStream(intentData);
            BitmapFactory.decodeStream(input, new Rect(), options);

            input.close();
            // Half the display width is the lower bound that neither decoded side may drop below.
            int maxSize = displayHelper.getDisplayInfo().getWidth() / 2;
            int scale = 1;
            // Doubles the sample size while both halved dimensions stay at or above maxSize.
            // Example: a display width of 1080 gives maxSize 540; a 4000x3000 image tests
            // 2000,1500, then 1000,750, then 500,375, and stops with scale 4, so it decodes to
            // 1000x750.
            while (options.outWidth / scale / 2 >= maxSize
                    && options.outHeight / scale / 2 >= maxSize) {
                scale *= 2;
            }
            options.inSampleSize = scale;
            // inScaled false keeps density scaling from resizing the sampled result a second time.
            options.inScaled = false;
            options.inJustDecodeBounds = false;

            InputStream input1 = getContentResolver().openInputStream(intentData);
            // After this full decode, outWidth and outHeight hold the sampled size, and
            // createBitmap below uses that size as the whole source area.
            Bitmap bitmap = BitmapFactory.decodeStream(input1, new Rect(),
                    options);
            input1.close();
            ExifInterface exif;
            InputStream exifInputStream = null;
            try {
                exifInputStream = getContentResolver().openInputStream(intentData);
                exif = new ExifInterface(exifInputStream);
                exifInputStream.close();
            } catch (IOException e) {
                exif = null;
            }

            // Orientation stays normal, which gives a zero rotation, when the EXIF tag is absent.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientationStr != null) {
                orientation = Integer.parseInt(orientationStr);
            }

            // Only the three pure rotations map to an angle; mirrored orientations keep angle 0.
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotationAngle = 270;

            if (bitmap != null) {
                Matrix matrix = new Matrix();
                // Rotates about the centre with filtering. createBitmap sizes the result to the
                // rotated bounds, so 90 and 270 degrees swap width and height.
                matrix.setRotate(rotationAngle, bitmap.getWidth() / 2.0f, bitmap
                        .getHeight() / 2.0f);
                decodeBitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth,
                        options.outHeight, matrix, true);
            }
            exifInputStream.close();
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }

        return decodeBitmap;
    }

    /**
     * Writes a picked contact number into the input whose view id is inputId. When no such view
     * exists, it hands the number and name to the page loader for id 2001, or to ContactsAction
     * for id 2002 when that action has parameters.
     */
    private void setPhoneNumber(int inputId, String phoneNumber, String displayName) {

        if (phoneNumber != null) {
            // Keeps only digits and plus signs, then keeps a single plus only when one led the
            // number. Example: "+1 (555) 12+3" becomes "+155512+3" and then "+1555123"; "555+12"
            // becomes "55512".
            phoneNumber = phoneNumber.replaceAll("[^0-9\\+]", "");
            if (phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber.replaceAll("[\\+]", "");
            } else {
                phoneNumber = phoneNumber.replaceAll("[\\+]", "");
            }
        }

        View destinationView = findViewById(inputId);
        if (destinationView != null) {
            // A null number clears the value and shows a hint asking the user to type it.
            if (destinationView.getTag() instanceof InputElement) {
                if (phoneNumber != null) {
                    ((InputElement) destinationView.getTag()).setValue(phoneNumber);
                } else {
                    ((InputElement) destinationView.getTag()).setValue(phoneNumber);
                    ((InputElement) destinationView.getTag()).setHint("Please enter the number");
                }

            } else if (destinationView.getTag() instanceof InputElement) {
                if (phoneNumber != null) {
                    ((InputElement) destinationView.getTag()).setValue(phoneNumber);
                } else {
                    ((InputElement) destinationView.getTag()).setValue(phoneNumber);
                    ((InputElement) destinationView.getTag()).setHint("Please enter the number");
                }
            }
        } else {
            // No view carries these ids, so they act as routing codes and not as view ids.
            if (inputId == 2001) {
                pageManager.setContact(phoneNumber, displayName);
            } else if (inputId == 2002) {
                if (ContactsAction.getInstance(this).getParams().size() > 0) {
                    ContactsAction.getInstance(this).applyResult(phoneNumber, displayName);
                }
            }
        }
    }

    /**
     * Encodes as PNG; the lossless PNG format ignores the quality argument.
     */
    private static byte[] toPng(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
        return stream.toByteArray();
    }

    /**
     * Applies a camera or gallery picture to the widget model, then runs the follow-up action
     * named in the helper's "action" parameter. fromCamera chooses both the model field to fill
     * and the helper (CameraAction or GalleryAction) that supplies the action, widget, frame, page
     * and screen. The follow-up step runs even when bitmap is null.
     */
    private void applyImage(WidgetModel model, Bitmap bitmap, boolean fromCamera) {
        if (bitmap != null) {
            // Selection 28 stores only the PNG bytes and leaves the view untouched.
            if (model.selection == 28) {
                model.checksum = toPng(bitmap);
            } else {
                if (model.view != null) {
                    if (fromCamera) {
                        model.bitmap = bitmap;
                    } else {
                        model.secondaryBitmap = bitmap;
                    }
                    // Marks that an image changed so the next request can pick it up.
                    DelayedLauncher.imageChanged = true;
                    if (model.selection == 9) {
                        // a signature sends its picture as the pending data of the next request
                        DelayedLauncher.pendingData = toPng(bitmap);
                    }
                    // Only these view types show the picture directly; any other view keeps it in
                    // the model only.
                    if (model.view instanceof ClickableImageView || model.view instanceof ImageWidgetView) {
                        if (model.view.getImageView() != null) {
                            model.view.getImageView().setImageBitmap(bitmap);
                        }
                    } else if (model.view instanceof ImageElementView || model.view instanceof ImageElement) {
                        if (model.view.getImageView() != null) {
                            model.view.getImageView().setImageBitmap(bitmap);
                        }
                    }
                }
            }
        }
        if (fromCamera) {
            CameraAction camera = CameraAction.getInstance(this);
            // handleLocalAction gets the follow-up action first. Only when it declines is a
            // matching element group added to the page and the action loaded; the request is
            // dispatched when loadAction reports something queued (a result above zero).
            if (camera.getParams() != null && !TextUtils.isEmpty(camera.getParams().get("action")) && !pageManager.handleLocalAction(camera
                    .getParams().get("action"), false, camera.getImageWidget(), camera.getFrame(), camera.getPage(), camera.getScreen())) {
                String dispAction = null;
                ElementGroup group = DrawableUtils.resolveElementGroup(camera.getParams().get("action"),
                        camera.getPage().getItems());
                if (group != null) {
                    camera.getPage().addItem(group);
                }
                // The dispatch key is the image widget's action, else the frame's key, else null.
                if (camera.getImageWidget() != null)
                    dispAction = camera.getImageWidget().action;
                else if (camera.getFrame() != null)
                    dispAction = camera.getFrame().key;
                if (pageManager.loadAction(camera.getParams()
                        .get("action"), false, false, null, false, false, dispAction, camera.getScreen()) > 0) {
                    pageManager.dispatch();
                }
            }
        } else {
            GalleryAction gallery = GalleryAction.getInstance(this);
            // Same follow-up path as the camera branch, with the gallery helper's widget, frame,
            // page and screen.
            if (gallery.getParams() != null && !TextUtils.isEmpty(gallery.getParams().get("action")) && !pageManager.handleLocalAction(gallery
                    .getParams().get("action"), false, gallery.getImageWidget(), gallery.getFrame(), gallery.getPage(), gallery.getScreen())) {
                String dispAction = null;
                ElementGroup group = DrawableUtils.resolveElementGroup(gallery.getParams().get("action"),
                        gallery.getPage().getItems());
                if (group != null) {
                    gallery.getPage().addItem(group);
                }
                if (gallery.getImageWidget() != null)
                    dispAction = gallery.getImageWidget().action;
                else if (gallery.getFrame() != null)
                    dispAction = gallery.getFrame().key;

                if (pageManager.loadAction(gallery.getParams()
                        .get("action"), false, false, null, false, false, dispAction, gallery.getScreen()) > 0) {
                    pageManager.dispatch();
                }
            }
        }
    }

    /**
     * Requests the page for pageId through the first registered loader and returns that loader's
     * result without dispatching.
     */
    private int runAction(String pageId) {
        return pageLoaders.get(0).requestPage(
                pageId, false, false);
    }

    /**
     * File-path counterpart of loadBitmap: same half-display-width sampling and EXIF rotation,
     * reading the file directly. Used below API 24 and for gallery file paths.
     */
    private Bitmap decodeBitmapFile(String photopath) {
        Bitmap decodeBitmap = null;

        try {
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Bounds-only pass, the same as in loadBitmap; for example, a 3000x3000 file on a
            // 1080-wide display ends with scale 4 and decodes to 750x750.
            BitmapFactory.decodeFile(photopath, options);
            int maxSize = displayHelper.getDisplayInfo().getWidth() / 2;
            int scale = 1;
            while (options.outWidth / scale / 2 >= maxSize && options.outHeight / scale / 2 >= maxSize) {
                scale *= 2;
            }
            options.inSampleSize = scale;
            options.inScaled = false;
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(photopath, options);
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(photopath);
            } catch (IOException e) {
                exif = null;
            }

            int orientation = ExifInterface.ORIENTATION_NORMAL;
            String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientationStr != null) {
                orientation = Integer.parseInt(orientationStr);
            }

            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                decodeBitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
        return decodeBitmap;
    }

    /**
     * Resets the session flags and wires the transport, then defers the rest to a task posted on
     * pageView so that it runs after the view is laid out and the window frame can be measured.
     */
    private void initialize() {
        clearSessionFlags();

        transport = new RequestDispatcher(this);
        pageManager.setTransport(transport);
        // The loader is registered here so runAction, which reads index 0, finds it.
        if (pageLoaders != null) {
            pageLoaders.add(pageManager);
        }
        pageView.post(new Runnable() {

            public void run() {
                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                // The visible frame's top edge equals the status bar height once the decor view is
                // laid out.
                int statusBarHeight = rectangle.top;
                int titleBarHeight = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    TypedValue tv = new TypedValue();
                    // The action bar height comes from the theme attribute; it stays 0 below API
                    // 11 or when the theme does not resolve it.
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        titleBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
                AppContext.getInstance(WebAxnActivity.this).getDisplayInfo().setStatusBarHeight(statusBarHeight);
                AppContext.getInstance(WebAxnActivity.this).getDisplayInfo().setActionBarHeight(titleBarHeight);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(AppConfig.statusBarColor);
                }
                // Order matters: the splash is added to pageView before permission prompts appear
                // and before startup loads the first page.
                showSplashScreen();
                checkPermissions();
                if (AppConfig.delayedStart == false) {
                    proceedStartup();
                } else {
                    // With a delayed start, the stored splash delay is used; when none was stored
                    // (-1), the configured delay is saved for later launches.
                    long startDelay = AppSettings.getInstance(WebAxnActivity.this).getSplashDelay();
                    if (startDelay == -1)
                        AppSettings.getInstance(WebAxnActivity.this).setSplashDelay(AppConfig.splashDelay);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            proceedStartup();
                        }
                    }, startDelay);
                }
            }
        });
    }


    /**
     * Every path, including an exception, ends in startApp. Play services decide only whether the
     * analytics instance is attached first, and that happens only when AppConfig.analyticsEnabled
     * is 1.
     */
    private void proceedStartup() {
        try {
            if (checkPlayServices()) {
                if (AppConfig.analyticsEnabled == 1) { //check if analytics enabled
                    AnalyticsHelper.getInstance(this).setFirebaseAnalytics(FirebaseAnalytics.getInstance(this));
                }
                startApp();
            } else {
                startApp();
            }
        } catch (Exception e) {
            startApp();
        }
    }

    /**
     * Starts the first page. On the operator-checked path, a matching operator name runs the
     * pending action or the default start request, and any other operator gets an alert and no
     * page. Otherwise geofencing is checked and the launch intent is tried first; if handleIntent
     * did not handle it, the action it parsed, or else the default start request, is run.
     */
    private void startApp() {
        // This package only runs on a matching network operator unless the connection type is 3
        if (3 != UserInfo.getNetworkType(this) && getPackageName().equalsIgnoreCase("com.evdelia.airtelht")) {
            boolean validSim = false;
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String operatorName = manager.getNetworkOperatorName();
            if (operatorName != null && operatorName.toLowerCase(Locale.getDefault()).contains("airtel")) {
                validSim = true;
            }

            if (validSim) {
                runAction(TextUtils.isEmpty(pendingAction) ? "StartAppln_Req" : pendingAction);
            } else {
                DrawableUtils.showAlert(this, getString(R.string.error_airtelht), getString(R.string.dialog_button_ok), false);
            }
        } else {
            checkGeofence(true);
            if (!handleIntent()) {
                if (TextUtils.isEmpty(pendingAction)) {
                    pendingAction = "StartAppln_Req";
                }
                runAction(pendingAction);
            }
        }
    }

    /**
     * Builds the splash layout and adds it to pageView. The picture comes from a drawable resource
     * named splash when the package has one, else from the stored startup image bytes; with
     * neither, a startup message text may be shown. Either a thin progress bar or a frame
     * animation shows progress.
     */
    private void showSplashScreen() {

        // Startup flag 1 turns off the startup cache for this run.
        if (AppSettings.getInstance(getApplicationContext()).getStartupFlag() == 1) {
            StartupCache.getInstance(getApplicationContext()).setEnabled(false);
        }
        byte[] splashImage = SettingsStore.getInstance(this).getImage(
                null, 1, "startup_images");

        LinearLayout rootContainer = new LinearLayout(this);
        // A negative stored colour means none was set, so white is used.
        if (AppSettings.getInstance(this).getSplashBackgroundColor() >= 0) {
            rootContainer.setBackgroundColor(BaseElement.fixAlpha(AppSettings.getInstance(this).getSplashBackgroundColor()));
        } else {
            rootContainer.setBackgroundColor(Color.WHITE);
        }
        LayoutInflater inflater = getLayoutInflater();

        View renderedBase = inflater.inflate(R.layout.splashscreenlayout, null);
        TextView progressLabel = (TextView) renderedBase.findViewById(R.id.progresstext);
        ImageView backgroundView = (ImageView) renderedBase.findViewById(R.id.splashimage);
        RelativeLayout loadingLayout = (RelativeLayout) renderedBase.findViewById(R.id.splashscreenlayout);
        int maxWidth = AppContext.getInstance(this).getDisplayInfo().getWidth();
        int maxHeight = AppContext.getInstance(this).getDisplayInfo().getHeight();
        float pixels = AppContext.getInstance(this).getDisplayInfo().getDensity();
        if (! AppConfig.animatedSplash) {
            backgroundView.setVisibility(View.VISIBLE);
            topProgressBar = (ProgressBar) renderedBase.findViewById(R.id.tophorizontalprogress);
            topProgressBar.setVisibility(View.VISIBLE);
            topProgressBar.setMax(100);
            topProgressBar.setIndeterminate(false);
            // Height 3 is in raw pixels, not density units.
            topProgressBar.getLayoutParams().height = 3;
            int startColor = BaseElement.fixAlpha(AppSettings.getInstance(this).getProgressBackgroundColor());
            int endColor = BaseElement.fixAlpha(AppSettings.getInstance(this).getProgressColor());
            // Equal track and fill colours would hide the progress, so a fixed black track and a
            // fixed fill colour replace them.
            if (startColor == endColor) {
                AppConfig.getSettings(this);
                AppConfig.getSettings(this);
                endColor = 0xFFFFBE00;
                startColor = Color.BLACK;
            }
            topProgressBar.setBackgroundColor(startColor);
            try {
                float[] outerRad = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
                RoundRectShape rr = new RoundRectShape(outerRad, null, null);
                ShapeDrawable drawable = new ShapeDrawable(rr);
                drawable.getPaint().setColor(endColor);
                // Clipping from the left makes the fill grow with the level that the progress bar
                // sets. The old bounds are copied so the new drawable draws at once at the same
                // size.
                ClipDrawable clipDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                Rect bounds = topProgressBar.getProgressDrawable().getBounds();
                topProgressBar.setProgressDrawable(clipDrawable);
                topProgressBar.getProgressDrawable().setBounds(bounds);

            } catch (Exception e) {
                e.printStackTrace();
            }
            progress = 0;
            topProgressBar.setProgress(progress);

        } else {
            backgroundView.setVisibility(View.VISIBLE);
            animView = (ImageView) loadingLayout.findViewById(R.id.anim_view);
            animView.setVisibility(View.VISIBLE);
            // 50 density-independent units in pixels: at density 2.0 that is a 100 px square,
            // placed at three quarters of the screen height.
            int size = (int) (50 * pixels);
            displayHelper.getDisplayInfo().refresh(this);
            ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) animView.getLayoutParams();
            layoutParams.topMargin = (int) (0.75f * maxHeight);
            layoutParams.width = size;
            layoutParams.height = size;
            try {
                // The splash animation is loaded once into AnimationCache under the key splash and
                // reused afterwards; if loading fails, the view is left without an animation.
                AnimationDrawable anim = AnimationCache.getInstance(this).get("splash");
                if (anim == null) {
                    AnimationCache.getInstance(this).load("100;true", "splash", AppConfig.splashFrames);
                    anim = AnimationCache.getInstance(this).get("splash");
                }
                if (anim != null) {
                    // setBackground exists from API 16; older versions use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        animView.setBackground(anim);
                    } else {
                        animView.setBackgroundDrawable(anim);
                    }
                    anim.start();
                }
            } catch (Exception e) {

            }
        }
        if (backgroundView.getVisibility() == View.VISIBLE) {
            // getIdentifier returns 0 when the package has no drawable named splash, which selects
            // the stored-image path.
            int resId = getResources().getIdentifier("splash", "drawable", getPackageName());
            if (resId <= 0) {
                if (splashImage != null) {
                    try {
                        // Decoded splash bitmaps are cached under the key splash, so later calls
                        // skip decoding.
                        Bitmap splashBitmap = BitmapCache.getInstance(this).get("splash");
                        if (splashBitmap == null) {
                            splashBitmap =
                                    BitmapLoadTask.decodeSampledBitmap(getResources(),
                                            maxWidth, maxHeight, false, -1, splashImage);
                            if (splashBitmap != null) {
                                BitmapCache.getInstance(this).put("splash", splashBitmap);
                            }
                        }

                        Drawable drawable;
                        // A bitmap with a valid nine-patch chunk is drawn stretchable; any other
                        // bitmap is drawn plain.
                        if (NinePatch.isNinePatchChunk(splashBitmap.getNinePatchChunk())) {
                            drawable = new NinePatchDrawable(splashBitmap, splashBitmap.getNinePatchChunk(),
                                    new Rect(), null);
                        } else {
                            drawable = new BitmapDrawable(splashBitmap);
                        }
                        backgroundView.setBackgroundDrawable(drawable);

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The text label is hidden whenever stored splash bytes exist, even when
                    // decoding them failed.
                    progressLabel.setVisibility(View.GONE);
                } else {
                    if (AppConfig.showStartupMessage) {
                        progressLabel.setVisibility(View.VISIBLE);
                        progressLabel.setTextColor(Color.BLACK);

                        // Stored message properties take priority; the resource strings are used
                        // only when the property is missing, with a separate pair for the language
                        // code fa.
                        String activityMessage = AppConfig.gprsStartup ?
                                (AppSettings.getInstance(this).getProperty("msg.startup_gprs")) :
                                (AppSettings.getInstance(this).getProperty("msg.startup"));
                        if (activityMessage == null) {

                            String currentLang = AppSettings.getInstance(this).getLanguage();
                            if (currentLang != null && currentLang.trim().equalsIgnoreCase("fa")) {
                                activityMessage = AppConfig.gprsStartup ?
                                        (getString(R.string.startup_message_gprs_fa)) :
                                        (getString(R.string.startup_message_fa));
                            } else {
                                activityMessage = AppConfig.gprsStartup ?
                                        (getString(R.string.startup_message_gprs)) :
                                        (getString(R.string.startup_message));
                            }
                        }
                        progressLabel.setText(activityMessage);
                    }
                }

            } else {

                try {

                    // Same cache-then-decode step as above, decoding from the drawable resource id
                    // instead of stored bytes.
                    Bitmap splashBitmap = BitmapCache.getInstance(this).get("splash");
                    if (splashBitmap == null) {
                        splashBitmap =
                                BitmapLoadTask.decodeSampledBitmap(getResources(), maxWidth, maxHeight, true, resId, null);
                        if (splashBitmap != null) {
                            BitmapCache.getInstance(this).put("splash", splashBitmap);
                        }
                    }

                    Drawable drawable;
                    if (NinePatch.isNinePatchChunk(splashBitmap.getNinePatchChunk())) {
                        drawable = new NinePatchDrawable(getResources(), splashBitmap, splashBitmap.getNinePatchChunk(),
                                new Rect(), null);
                    } else {
                        drawable = new BitmapDrawable(getResources(), splashBitmap);
                    }
                    backgroundView.setBackgroundDrawable(drawable);

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        rootContainer.addView(loadingLayout);
        TextView versionText = (TextView) renderedBase.findViewById(R.id.version_text);
        // The version text is the stored msg.version or the app_version resource, followed by a
        // fixed build suffix.
        String strVersion = AppSettings.getInstance(this).getProperty("msg.version");
        if (TextUtils.isEmpty(strVersion))
            strVersion = getString(R.string.app_version);
        strVersion += "1.0.0.10910";
        versionText.setText(strVersion);
        // The colour falls back from the version colour to the general text colour; -1 or 0 end in
        // black, and any other value passes through fixAlpha.
        int fgColor = AppSettings.getInstance(this).getVersionTextColor();
        if (fgColor == -1)
            fgColor = AppSettings.getInstance(this).getTextColor();
        if (fgColor == -1 || fgColor == 0) {
            fgColor = Color.BLACK;
        } else {
            fgColor = BaseElement.fixAlpha(fgColor);
        }
        versionText.setTextColor(fgColor);
        pageView.addView(rootContainer);
    }

    /**
     * Checks Google Play services availability and shows the error dialog when the error is user resolvable.
     *
     * @return true if available, else false
     */
    private boolean checkPlayServices() {

        // Returns false for any result other than SUCCESS. The library's error dialog is shown,
        // with request code 1504, only when the user can resolve the error.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 1504).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Opens the in-app crop screen for a camera picture that was stored in CameraAction
     * beforehand; the result returns as request 100. cropPending keeps onResume from clearing
     * permissionRequested meanwhile.
     */
    private void launchCrop() {
        cropPending = true;
        Intent cropImage = new Intent(this, CropActivity.class);
        DrawableUtils.pageLoader = pageManager;
        cropImage.putExtra("fromCamera", true);
        startActivityForResult(cropImage, 100);
    }

    /**
     * Asks for the permissions in AppConfig.requiredPermissions at startup. With two entries,
     * index 0 is treated as the phone permission and index 1 as location, matching the request
     * codes used and how code 6 results are saved. A stored state of -1 means the permission was
     * never asked, so it is requested directly. After an earlier ask, a false rationale flag from
     * the system means further prompts will not show, so a message key is shown instead.
     */
    private void checkPermissions() {
        if (AppConfig.requiredPermissions != null) {
            if (AppConfig.requiredPermissions.length == 2) {
                if (PermissionUtils.hasPermissions(this, AppConfig.requiredPermissions)) {
                    return;
                }
                if (AppSettings.getInstance(this).getPermissionState(AppConfig.requiredPermissions[0]) == -1) {
                    PermissionUtils.requestPermissions(this, AppConfig.requiredPermissions, 6);
                } else {
                    boolean showPhoneRationale = PermissionUtils.shouldShowRationale(this, AppConfig.requiredPermissions[0]);
                    boolean showLocationRationale = PermissionUtils.shouldShowRationale(this, AppConfig.requiredPermissions[1]);
                    // Both rationale flags true means both permissions were denied once but may
                    // still be asked, so both are requested together with code 6.
                    if (showPhoneRationale && showLocationRationale) {
                        PermissionUtils.requestPermissions(this, AppConfig.requiredPermissions, 6);
                    } else if (PermissionUtils.hasPermissions(this, new String[]{AppConfig.requiredPermissions[0]})) {
                        if (PermissionUtils.hasPermissions(this, new String[]{AppConfig.requiredPermissions[1]})) {
                            return;
                        }
                        if (!showLocationRationale) {
                            DrawableUtils.showMessage(this, "msg.rpLoc");
                            return;
                        }
                        PermissionUtils.requestPermissions(this, new String[]{AppConfig.requiredPermissions[1]}, 4);
                    } else {
                        if (!showPhoneRationale) {
                            DrawableUtils.showMessage(this, "msg.rpPhone");
                            return;
                        }
                        PermissionUtils.requestPermissions(this, new String[]{AppConfig.requiredPermissions[0]}, 6);
                    }
                }
            } else {
                // With any other length, only the first entry counts, and it is handled only when
                // it is the phone or the fine-location permission.
                String permission = AppConfig.requiredPermissions[0];
                if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    if (PermissionUtils.hasPermissions(this, new String[]{permission})) {
                        return;
                    }
                    if (AppSettings.getInstance(this).getPermissionState(permission) == -1) {
                        PermissionUtils.requestPermissions(this, new String[]{permission}, 6);
                    } else {
                        if (!PermissionUtils.shouldShowRationale(this, permission)) {
                            DrawableUtils.showMessage(this, "msg.rpPhone");
                            return;
                        }
                        PermissionUtils.requestPermissions(this, new String[]{permission}, 6);
                    }
                } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (PermissionUtils.hasPermissions(this, new String[]{permission})) {
                        return;
                    }
                    if (AppSettings.getInstance(this).getPermissionState(permission) == -1) {
                        PermissionUtils.requestPermissions(this, new String[]{permission}, 4);
                    } else {
                        if (!PermissionUtils.shouldShowRationale(this, permission)) {
                            DrawableUtils.showMessage(this, "msg.rpLoc");
                            return;
                        }
                        PermissionUtils.requestPermissions(this, new String[]{permission}, 4);
                    }
                } else {
                    return;
                }
            }
            // Reached only when a request was issued, because every message path and
            // already-granted path returns first. onResume reads this flag to tell a permission
            // dialog apart from a real trip to the background.
            DrawableUtils.permissionRequested = true;
        }
    }

    /**
     * Stores the strings "false", not booleans, for both session flags.
     */
    public void clearSessionFlags() {
        AppSettings.getInstance(this).setSessionStarted("false");
        AppSettings.getInstance(this).setSessionResumed("false");
    }

    /**
     * Applies a colour string such as #FF0000 to the status bar on API 21 and later; a string that
     * Color.parseColor rejects leaves the colour unchanged.
     */
    public void setStatusBarColor(String colorValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            try {
                window.setStatusBarColor(Color.parseColor(colorValue));
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * When geofencing is enabled but its service is not running, the setting is turned off and the
     * geofences are refreshed with false. When the service runs, it is bound after 2 seconds, and
     * on app start the geofence list URL is loaded with the stored version appended: a stored URL
     * ending /fences with version 3 gives /fences?ver=3.
     */
    public void checkGeofence(boolean appstart) {
        if (AppSettings.getInstance(this).isGeofenceEnabled()) {
            if (MyGeoFenceService.isServiceRunning(this)) {
                pageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GeofenceManager.getInstance(WebAxnActivity.this).bindService();
                    }
                }, 2000);
                if (appstart) {
                    String url = GeofenceStore.getInstance(this).getFetchUrl();
                    if (!TextUtils.isEmpty(url)) {
                        url = url + "?ver=" + String.valueOf(GeofenceStore.getInstance(this).getVersion());
                        pageManager.loadUrl(url);
                    }
                }
            } else {
                AppSettings.getInstance(this).setGeofenceEnabled(false);
                GeofenceManager.getInstance(this).refreshGeofences(false);
            }
        }
    }

    public PageLoader getPageManager() {
        return this.pageManager;
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Turns the activity's current intent into an action. Notification actions, geofence actions
     * and https links run the action at once when a page is loaded. The app's own scheme resolves
     * the link against the current document, or, when no page exists yet, only parses it into
     * pendingAction for startApp. Returns false when nothing could be taken or the page is not
     * ready, leaving pendingAction for the caller; an action intent that reaches the end returns
     * true even when loadAction queued nothing.
     */
    public boolean handleIntent() {
        boolean handled = false;
        pendingAction = null;
        Intent intent;
        String queryParams;
        intent = getIntent();

        if (!TextUtils.isEmpty(intent.getAction()) && (intent.getAction().equals("com.notify.action")
                || intent.getAction().equals("com.notify.lskaction")
                || intent.getAction().equals("com.notify.rskaction"))) {
            if (intent.getExtras() == null)
                return false;
            if (intent.getExtras().getInt("id", -1) != -1) {
                DrawableUtils.cancelNotification(this, intent.getExtras().getInt("id"), false);
            }
            // The three notification actions read the action from different extras: left soft key,
            // right soft key, or the main push action.
            if (intent.getAction().equals("com.notify.lskaction"))
                pendingAction = intent.getExtras().getString("push_lskaction");
            else if (intent.getAction().equals("com.notify.rskaction"))
                pendingAction = intent.getExtras().getString("push_rskaction");
            else
                pendingAction = intent.getExtras().getString("push_action");
            if (TextUtils.isEmpty(pendingAction))
                return false;
            // Without a current page and context the action cannot run yet, so returning false
            // leaves pendingAction for startApp or onNewIntent.
            if (pageManager.getCurrentPage() == null || pageManager.getPageContext() == null) {
                return false;
            }
            if (pageManager.handleLocalAction(pendingAction, false, null, null, pageManager.getCurrentPage(), pageManager.getPageContext().currentScreen)) {
                return true;
            }
            if (pageManager.loadAction(pendingAction, false, false, null, false, false, null,
                    pageManager.getPageContext().currentScreen) > 0) {
                pageManager.dispatch();
                return true;
            }
        } else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("com.geofence.action")) {
            if (intent.getExtras() == null)
                return false;
            // Geofence intents follow the same run-now-or-defer steps, with the action taken from
            // the geofence_action extra.
            pendingAction = intent.getExtras().getString("geofence_action");
            if (TextUtils.isEmpty(pendingAction))
                return false;
            if (pageManager.getCurrentPage() == null || pageManager.getPageContext() == null) {
                return false;
            }
            if (pageManager.handleLocalAction(pendingAction, false, null, null, pageManager.getCurrentPage(), pageManager.getPageContext().currentScreen)) {
                return true;
            }
            if (pageManager.loadAction(pendingAction, false, false, null, false, false, null,
                    pageManager.getPageContext().currentScreen) > 0) {
                pageManager.dispatch();
                return true;
            }
        } else {

            if (intent.getScheme() == null) {
                return false;
            }

            String resource = null;
            if (intent.getScheme().equals(getString(R.string.schema))) {

                if (intent.getData() != null) {
                    // Drops the scheme and the three characters "://", then URL-decodes the rest.
                    // Example: <scheme>://action=Foo?x=1 gives action=Foo?x=1.
                    String link = Uri.decode(intent.getData().toString().substring(getString(R.string.schema).length() + 3).trim());
                    String qparam = null;
                    if (!TextUtils.isEmpty(link)) {
                        if (pageManager.getCurrentPage() != null && pageManager.getPageContext() != null) {

                            ViewModel model = pageManager.getPageContext().currentScreen.getDocument();
                            if (model != null) {
                                String action = DrawableUtils.resolveAction(this, model, link, true, false, pageManager.getPageContext());
                                // A schemeName parameter inside the resolved action is saved in
                                // DrawableUtils.schemeName, cut at the next & or at the end.
                                if (action.indexOf("schemeName") != -1) {
                                    resource = action.substring(action.indexOf("schemeName"));
                                    DrawableUtils.schemeName = resource.substring(resource.indexOf("=") + 1, resource.indexOf("&") < 0 ? resource.length() : resource.indexOf("&")).trim();
                                }
                                // The query part is split off and stored URL-encoded with a
                                // leading & in DrawableUtils.extraParams. For action=Foo?x=1 the
                                // stored value is &x%3D1 and the action becomes Foo, because
                                // substring(7) drops the seven characters of action=.
                                if (DrawableUtils.schemeHandlingEnabled) {
                                    if (action.indexOf("?") > -1) {
                                        qparam = action.substring(action.indexOf("?") + 1);
                                        action = action.substring(0, action.indexOf("?"));
                                    }
                                    if (qparam != null) {
                                        queryParams = Uri.encode(qparam);
                                        DrawableUtils.hasExtraParams = true;
                                        DrawableUtils.extraParams = "&" + queryParams;
                                    }

                                    if (!TextUtils.isEmpty(action)) {
                                        if (action.contains("action=")) {
                                            action = action.substring(7, action.length());
                                        }
                                        pendingAction = action;
                                        if (!pageManager.handleLocalAction(action, false, null, null, pageManager.getCurrentPage(), pageManager.getPageContext().currentScreen)) {
                                            ElementGroup group = DrawableUtils.resolveElementGroup(action, pageManager.getCurrentPage().getItems());
                                            if (group != null) {
                                                pageManager.getCurrentPage().addItem(group);
                                            }
                                            if (pageManager.loadAction(action, false, false, null, false, false, null,
                                                    pageManager.getPageContext().currentScreen) > 0) {
                                                pageManager.dispatch();
                                            }
                                        }
                                    }
                                }

                                // Handling is switched back on after each link, so clearing the
                                // flag skips only the next link.
                                DrawableUtils.schemeHandlingEnabled = true;
                            }
                            handled = true;
                        } else {
                            // No page yet: the link is only parsed, the same way as above, and
                            // handled stays false so that startApp runs pendingAction.
                            if (link.indexOf("?") > -1) {
                                qparam = link.substring(link.indexOf("?") + 1);
                                link = link.substring(0, link.indexOf("?"));
                            }
                            if (!TextUtils.isEmpty(qparam)) {
                                queryParams = Uri.encode(qparam);
                                DrawableUtils.hasExtraParams = true;
                                DrawableUtils.extraParams = "&" + queryParams;
                            }

                            if (!TextUtils.isEmpty(link)) {
                                if (link.contains("action=")) {
                                    pendingAction = link.substring(7, link.length());
                                } else {
                                    pendingAction = link;
                                }
                            }
                        }
                    }
                }
                return handled;
            } else if (intent.getScheme().equals(getString(R.string.schema_https))) {
                // For https links the query string itself is the action.
                pendingAction = intent.getData().getQuery();
                if (TextUtils.isEmpty(pendingAction)) {
                    return false;
                }
                if (pageManager.getCurrentPage() == null || pageManager.getPageContext() == null) {
                    return false;
                }
                if (pageManager.handleLocalAction(pendingAction, false, null, null, pageManager.getCurrentPage(), pageManager.getPageContext().currentScreen)) {
                    return true;
                }
                if (pageManager.loadAction(pendingAction, false, false, null, false, false, null,
                        pageManager.getPageContext().currentScreen) > 0) {
                    pageManager.dispatch();
                    return true;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Routes results of QR scans, downloads, camera, crop, gallery, contact and other pickers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Non-empty scanned text goes to QrCodeHandler in one of three ways: trimmed to
        // applyResults when isDummyScan is true, to loadWithParam when a load URL is set, or else
        // as a plain scan result. An empty or cancelled scan does nothing.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                String contents = scanResult.getContents();
                if (!TextUtils.isEmpty(contents)) {
                    QrCodeHandler qrcodeHandler = QrCodeHandler.getInstance(this);
                    if (qrcodeHandler.isDummyScan()) {
                        qrcodeHandler.applyResults(contents.trim());
                    } else if (qrcodeHandler.hasLoadUrl()) {
                        qrcodeHandler.loadWithParam(contents);
                    } else {
                        qrcodeHandler.applyScanResult(contents);
                    }
                }

            }
        } else if (requestCode == 1508 || pageManager.getPageContext().getDownloadId(requestCode) != -1) {
            // Handles request 1508 or any code mapped to a download id in the page context. Only a
            // cancel acts: it removes the mapping, deletes the handler's temporary file, runs its
            // action, and removes its trigger so it runs only once.
            if (resultCode == Activity.RESULT_CANCELED) {
                long downloadId = pageManager.getPageContext().getDownloadId(requestCode);
                pageManager.getPageContext().removeDownload(requestCode);
                RequestHandler handler = TriggerRegistry.getInstance(getApplicationContext()).get(downloadId);
                if (handler != null) {
                    handler.deleteTempFile();
                    handler.executeAction();
                    TriggerRegistry.getInstance(getApplicationContext()).remove(downloadId);
                }
            }


        } else if (requestCode == 2000) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // For request 2000 the request code itself serves as the trigger key.
                long downloadId = requestCode;
                RequestHandler handler = TriggerRegistry.getInstance(getApplicationContext()).get(downloadId);
                if (handler != null) {
                    handler.executeAction();
                    TriggerRegistry.getInstance(getApplicationContext()).remove(downloadId);
                }
            }


        } else if (requestCode == 404) {
            // Only a cancel is reported to the background push helper; success needs no handling
            // here.
            if (resultCode == Activity.RESULT_CANCELED) {
                BackgroundPushHelper.getInstance(getApplicationContext()).onCancelled();
            }

        } else if (requestCode == 1503) {
            // Request 1503 deletes the capture file on both success and cancel.
            DrawableUtils.externalActivityOpen = false;
            if (resultCode == Activity.RESULT_OK) {
                if (DelayedLauncher.captureFile != null && DelayedLauncher.captureFile.exists()) {
                    DelayedLauncher.captureFile.delete();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (DelayedLauncher.captureFile != null && DelayedLauncher.captureFile.exists()) {
                    DelayedLauncher.captureFile.delete();
                }
            }
        } else if (requestCode == 1500) {
            // Camera capture result. externalActivityOpen is cleared first so the next pause and
            // resume save and restore page state again.
            DrawableUtils.externalActivityOpen = false;
            boolean cancelCleanup = true;
            if (resultCode == Activity.RESULT_OK) {
                Bitmap photo = null;
                if (DelayedLauncher.cameraWidget != null) {
                    if (DelayedLauncher.captureUri != null)
                        try {
                            // From API 24 the capture URI is a content URI and is read through the
                            // resolver; earlier versions read its path as a file. A decode failure
                            // leaves photo null.
                            photo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                    loadBitmap(DelayedLauncher.captureUri) : decodeBitmapFile(DelayedLauncher.captureUri.getPath());
                        } catch (Exception e) {

                        }
                }
                CameraAction camera = CameraAction.getInstance(this);
                if (camera.getParams() != null && camera.getParams().size() > 0) {
                    // The crop choice is read from CameraAction's parameters.
                    String crop = camera.getParams().get("crop");
                    String croptype = "";
                    int croptypeInt = -1;
                    if (!TextUtils.isEmpty(camera.getParams().get("croptype"))) {
                        croptype = camera.getParams().get("croptype");
                        try {
                            croptypeInt = Integer.parseInt(croptype);
                        } catch (NumberFormatException e) {

                        }
                    }
                    boolean isCrop = false;
                    if (!TextUtils.isEmpty(crop) && crop.equalsIgnoreCase("true")) {
                        isCrop = true;

                    }
                    // crop=true or croptype 1 uses the in-app crop screen. croptype 2 uses the
                    // external cropper on the capture URI and keeps the capture file, which the
                    // cropper still reads. Anything else, including a non-numeric croptype,
                    // applies the photo directly.
                    if (isCrop || (croptypeInt == 1)) {
                        camera.setBitmap(photo);
                        launchCrop();
                    } else if (croptypeInt == 2) {
                        DelayedLauncher.launchCropper(this, DelayedLauncher.captureUri);
                        cancelCleanup = false;
                    } else {
                        applyImage(DelayedLauncher.cameraWidget, photo, true);
                    }
                } else {
                    applyImage(DelayedLauncher.cameraWidget, photo, true);
                }
            }

            try {
                // Deletes the capture file, or a capture directory's direct children and then the
                // directory itself; nested folders are not descended into.
                if (cancelCleanup && (DelayedLauncher.captureFile != null && DelayedLauncher.captureFile.exists())) {
                    if (DelayedLauncher.captureFile.isDirectory()) {
                        String[] children = DelayedLauncher.captureFile.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(DelayedLauncher.captureFile, children[i]).delete();
                        }
                    }
                    DelayedLauncher.captureFile.delete();
                }
            } catch (Exception e) {

            }
        } else if (requestCode == 100) {
            // In-app crop finished for a camera picture: the cropped bitmap is read back from
            // CameraAction.
            DrawableUtils.externalActivityOpen = false;
            if (resultCode == Activity.RESULT_OK) {
                applyImage(DelayedLauncher.cameraWidget, CameraAction.getInstance(this).getBitmap(), true);
            }
            cropPending = false;
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // External cropper result: the cropped file is decoded like a capture and applied as a
            // camera picture, and the capture file is then deleted whatever the outcome.
            DrawableUtils.externalActivityOpen = false;
            Bitmap photo = null;
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {

                if (result.getUri() != null) {
                    try {
                        photo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                loadBitmap(result.getUri()) : decodeBitmapFile(result.getUri().getPath());
                    } catch (Exception e) {
                    }
                }
                applyImage(DelayedLauncher.cameraWidget, photo, true);
            }
            try {
                if (DelayedLauncher.captureFile != null && DelayedLauncher.captureFile.exists()) {
                    if (DelayedLauncher.captureFile.isDirectory()) {
                        String[] children = DelayedLauncher.captureFile.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(DelayedLauncher.captureFile, children[i]).delete();
                        }
                    }
                    DelayedLauncher.captureFile.delete();
                }
            } catch (Exception e) {

            }
            cropPending = false;

        } else if (requestCode == 1501) {
            // Gallery pick: the file path is read from the MediaStore DATA column. When the
            // provider returns no row or no such column, filePath stays null and a null photo is
            // applied.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                String filePath = null;
                if (cursor != null) {

                    boolean hasRow = cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (hasRow && columnIndex >= 0)
                        filePath = cursor.getString(columnIndex);
                    cursor.close();
                }
                Bitmap photo = null;
                if (!TextUtils.isEmpty(filePath)) {
                    photo = decodeBitmapFile(filePath);
                }
                if (DelayedLauncher.galleryWidget != null) {
                    GalleryAction gallery = GalleryAction.getInstance(this);
                    if (gallery.getParams() != null && gallery.getParams().size() > 0) {
                        String crop = gallery.getParams().get("crop");
                        boolean isCrop = false;
                        if (!TextUtils.isEmpty(crop) && crop.equalsIgnoreCase("true")) {
                            isCrop = true;
                        }
                        // With crop requested, the in-app crop screen opens on the file path and
                        // returns as request 101, and the method returns so that the uncropped
                        // image is not applied.
                        if (isCrop) {
                            cropPending = true;
                            Intent cropImage = new Intent(this, CropActivity.class);
                            DrawableUtils.pageLoader = pageManager;
                            cropImage.putExtra("imagepath", filePath);
                            startActivityForResult(cropImage, 101);
                            return;
                        }

                    }
                    applyImage(DelayedLauncher.galleryWidget, photo, false);
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // In-app crop result for a gallery pick: the cropped bitmap is read from
                // GalleryAction.
                applyImage(DelayedLauncher.galleryWidget, GalleryAction.getInstance(this).getBitmap(), false);
            }
            cropPending = false;
        } else if (requestCode == 2003) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String pickerType = data.getStringExtra("picker");
                // Contact picker result: the picker extra is passed on as the number only when
                // ContactsAction has parameters.
                if (ContactsAction.getInstance(this).getParams().size() > 0) {
                    ContactsAction.getInstance(this).applyResult(pickerType, null);
                }
            }
        } else if (requestCode == 2004) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                PlacePicker picker = PlacePicker.getInstance(this);
                // The place in the result is passed to the PlacePicker helper.
                picker.onPlaceSelected(com.google.android.gms.location.places.ui.PlacePicker.getPlace(this, data));
            }

        } else if (requestCode == 3001) {
            if (resultCode == Activity.RESULT_OK) {
                // Request 3001 reports both success and cancel to FontUtils; 3002 reports only
                // success to ResolutionHelper; 2005 starts step tracking on success.
                FontUtils.getInstance(this).onResolved(false);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                FontUtils.getInstance(this).onCancelled(false);
            }

        } else if (requestCode == 3002) {
            if (resultCode == Activity.RESULT_OK) {
                ResolutionHelper.getInstance(this).onResolved(false);
            }

        } else if (requestCode == 2005) {
            if (resultCode == Activity.RESULT_OK) {
                StepTracker.getInstance(this).startStepTracking();
            }
        } else {

            // Any other request code is a contact pick whose code is the view id of the input to
            // fill (or 2001 or 2002, see setPhoneNumber). The contact id is the last path segment
            // of the returned URI, and only the phone rows of that contact are read.
            if (resultCode == Activity.RESULT_OK) {
                Cursor cursor = null;
                try {
                    String phoneNumber = null;
                    String name = null;
                    Uri uri = data.getData();
                    String id = uri.getLastPathSegment();
                    String mimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
                    cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.DATA2,
                            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "
                                    + ContactsContract.Data.MIMETYPE + " = ?", new String[]{id, mimeType},
                            null);
                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            // A single phone row is used directly; several rows open a chooser
                            // that lists each number with its type label.
                            if (cursor.getCount() == 1) {

                                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds
                                        .Phone.NUMBER));
                                setPhoneNumber(requestCode, phoneNumber, name);
                            } else {
                                List<String> listNumbers = new ArrayList();
                                int nType;
                                do {
                                    String number;
                                    nType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
                                    switch (nType) {
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                            number = "Custom" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                            number = "CallBack" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                            number = "Work Fax" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                            number = "Home" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                            number = "Main" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                            number = "Mobile" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                            number = "Other" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            break;

                                        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                            number = "Pager" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                            number = "Work Mobile" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            break;
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                            number = "Work" + " \n" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            break;
                                        // continue inside a do-while jumps to the while test, so
                                        // moveToNext still advances: numbers of other types are
                                        // left out and the loop does not repeat a row.
                                        default:
                                            // other number types are not offered
                                            continue;

                                    }
                                    listNumbers.add(number);

                                }
                                while (cursor.moveToNext());
                                // Copies the labels into an array that the dialog can index by the
                                // clicked position.
                                final CharSequence[] numbers = new CharSequence[listNumbers.size()];
                                for (int i = 0; i < listNumbers.size(); i++) {
                                    numbers[i] = listNumbers.get(i);
                                }
                                final String displayName = name;
                                final int inputId = requestCode;
                                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Choose a number")
                                        .setItems(numbers, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                String number = numbers[which].toString();

                                                // Drops the type label but keeps the newline, which
                                                // setPhoneNumber then strips together with all other
                                                // non-digits. Example: "Mobile \n+1 555" gives "\n+1
                                                // 555" and then "+1555".
                                                number = number.substring(number.indexOf("\n"), number.length());
                                                setPhoneNumber(inputId, number, displayName);
                                            }

                                        }).create();

                                dialog.show();
                            }
                        }


                    }
                } catch (Exception e) {

                } finally {

                    // The cursor is closed on every path, including a swallowed exception.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new orientation to the page view and refreshes the cached display sizes that
        // the splash and photo decoding read.
        pageView.setPageOrientation(newConfig.orientation);
        displayHelper.updateDisplayInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached settings entries are cleared before the store is opened, so each launch starts
        // without them.
        AppSettings.getInstance(getApplicationContext()).setLaunchState(0);
        SettingsStore.getInstance(this).clear("cached");
        SettingsStore.getInstance(this).open();
        AppSettings.getInstance(this).loadDefaults();
        downloadReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Both receivers are unregistered in onDestroy; registered here, they stay active for the
        // whole life of the activity, including while it is in the background.
        registerReceiver(downloadReceiver, intentFilter);
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(phoneStateReceiver, intentFilter);
        // Shared utilities reach this activity through DrawableUtils.activity until onDestroy
        // clears it.
        DrawableUtils.activity = this;
        pendingAction = null;
        assets = this.getAssets();
        // requestWindowFeature must come before setContentView; the title is hidden below API 14
        // or on devices with a hardware menu key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                || ViewConfiguration.get(this).hasPermanentMenuKey()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        pageView = new PageView(this);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // On detach, the page view drops its animation, focus, background and children, so
            // their views and drawables are no longer held by it.
            pageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                    v.clearAnimation();
                    v.clearFocus();
                    v.setBackgroundDrawable(null);
                    ((ViewGroup) v).removeAllViews();
                }
            });
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        pageView.setLayoutParams(layoutParams);
        setContentView(pageView);
        userInfo = new UserInfo(this);
        // The loader gets the inflater, the page view and the permission listener. initialize runs
        // only when prepare returns true; otherwise no startup happens.
        pageManager = new PageLoader(this, getLayoutInflater(),
                pageView, permissionRequestListener);
        displayHelper = AppContext.getInstance(this);
        pageManager.setAppContext(displayHelper);
        if (pageManager.prepare()) {
            initialize();
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered first, then media, the settings store and the loader are
        // stopped. The helper singletons release their activity-bound state before
        // DrawableUtils.activity is cleared.
        unregisterReceiver(phoneStateReceiver);
        unregisterReceiver(downloadReceiver);
        DrawableUtils.inBackground = false;
        if (pageManager.getPageContext() != null) {
            if (pageManager.getPageContext().getPlaybackController() != null) {
                pageManager.getPageContext().getPlaybackController().stop();
                pageManager.getPageContext().setPlaybackController(null);
            }
        }
        try {
            SettingsStore.getInstance(this).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Handler handler = null;
        for (int i = 0; handlers != null && i < handlers.size(); i++) {
            handler = handlers.elementAt(i);
        }
        try {
            pageManager.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pendingAction = null;
        // Marks the shared utilities as destroyed before the loader is torn down.
        DrawableUtils.destroyed = true;
        pageManager.destroy();
        DelayedLauncher.reset();
        DrawableUtils.release(this);
        // Shared dialogs are dismissed and cleared so they do not outlive this window.
        if (DrawableUtils.progressDialog != null) {
            DrawableUtils.progressDialog.dismiss();
            DrawableUtils.progressDialog = null;
        }

        if (DrawableUtils.alertDialog != null) {
            DrawableUtils.alertDialog.dismiss();
            DrawableUtils.alertDialog = null;
        }
        UserInfo.release(this);
        AudioPlayback.getInstance(this).release();
        CameraAction.getInstance(this).release();
        GalleryAction.getInstance(this).release();
        AudioRecording.getInstance(this).release();
        CalendarAccess.getInstance(this).release();
        BiometricAuth.getInstance(this).release();
        SmsListener.getInstance(this).release();
        FileDownloader.getInstance(this).release();
        SessionManager.getInstance(this).release();
        FontUtils.getInstance(this).release();
        BluetoothAccess.getInstance(this).release();
        SpeechInput.getInstance(this).release();
        NfcAccess.getInstance(this).release();
        VideoRecording.getInstance(this).release();
        ShareAction.getInstance(this).release();
        TimerAction.getInstance(this).release();
        AlarmAction.getInstance(this).release();
        SensorAccess.getInstance(this).release();
        TaskQueue.getInstance().release();
        LocationTracker.getInstance(this).reset();
        FileUploads.getInstance(this).release();

        PlacePicker.getInstance(this).release();
        QrCodeHandler.getInstance(this).reset();
        AnimationCache.getInstance(this).release();
        StepTracker.getInstance(this).release();
        SocketConnection.getInstance(this).release();
        DrawableUtils.activity = null;

        // The background service is released only when the user settings enable it.
        if (UserInfo.isBackgroundServiceEnabled(this))
            BackgroundService.getInstance(this).release();

        if (ResolutionHelper.getInstance(this).isActive()) {
            ResolutionHelper.getInstance(this).stop();
        }

        GeofenceManager.getInstance(this).destroy();
        super.onDestroy();
    }

    /**
     * Lets the current page consume the back key before the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page context may consume the back key first; otherwise the default activity handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pageManager != null && pageManager.getPageContext() != null) {
                if (pageManager.getPageContext().handleBack()) {
                    return true;
                }
            }
        }
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes handleIntent read this new intent. Launcher (MAIN) intents are ignored,
        // so reopening the app keeps the current page; when handleIntent does not handle the
        // intent, the parsed pendingAction is requested directly.
        setIntent(intent);
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (!handleIntent()) {
                runAction(pendingAction);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as consumed, whether or not a page context exists.
        if (pageManager != null && pageManager.getPageContext() != null) {
            pageManager.getPageContext().onMenuItemSelected(item);
            return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Media is paused before super.onPause; an active media or video element is paused too.
        if (pageManager.getPageContext() != null) {
            if (pageManager.getPageContext().getPlaybackController() != null) {
                pageManager.getPageContext().getPlaybackController().pause();
            }

            if (pageManager.getPageContext().getActiveElement() != null) {
                if (pageManager.getPageContext().getActiveElement() instanceof MediaPlayerElement) {
                    ((MediaPlayerElement) pageManager.getPageContext().getActiveElement()).pause();
                } else if (pageManager.getPageContext().getActiveElement() instanceof VideoPlayerElement) {
                    ((VideoPlayerElement) pageManager.getPageContext().getActiveElement()).pause();
                }
            }
        }
        super.onPause();
        // The pause time is recorded only when the page meta defines sessiontimeout; onResume
        // compares it with the timeout.
        if (pageManager.getPageContext() != null && pageManager.getPageContext().getMeta() != null && pageManager.getPageContext().getMeta()
                .find("sessiontimeout") != null) {
            AppSettings.getInstance(this).setLastActiveTime(System.currentTimeMillis());
        }
        // inBackground marks the pause so that onResume can tell it is returning from the
        // background.
        DrawableUtils.inBackground = true;
        // State is saved only when the pause is not for an outside activity opened by the page,
        // such as the camera; onResume skips restoring under the same flag.
        if (!DrawableUtils.externalActivityOpen && pageManager.getPageContext() != null)
            pageManager.saveState(pageManager.getCurrentPage(), pageManager.getPageContext().currentScreen);
        // The listeners and updates paused here are resumed in onResume, and the call listener
        // stopped here is started there with 3.
        UserInfo.pauseListeners(WebAxnActivity.this);
        UserInfo.pauseUpdates(WebAxnActivity.this);
        if (UserInfo.getCallListener() != null) {
            UserInfo.getCallListener().stop();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        if (pageManager != null && pageManager.getPageContext() != null) {
            pageManager.getPageContext().onPrepareMenu(this.menu);
            return true;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code saves the permission under a code-specific state through
        // savePermissionRequest. An empty grantResults, which the system sends when the request
        // was interrupted, goes straight to super.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 1:
                    AppSettings.getInstance(this).savePermissionRequest(permissions[0], 1);
                    break;
                case 2:
                    // Code 2 counts as granted only when every CAMERA and WRITE_EXTERNAL_STORAGE
                    // result is granted; once one is denied, granted stays false. Other
                    // permissions in the batch are ignored.
                    boolean granted = true;
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.CAMERA)) {
                            AppSettings.getInstance(this).savePermissionRequest(permissions[i], 2);
                            if (granted && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                granted = true;
                            } else {
                                granted = false;
                            }
                        } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AppSettings.getInstance(this).savePermissionRequest(permissions[i], 9);
                            if (granted && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                granted = true;
                            } else {
                                granted = false;
                            }
                        }

                    }
                    if (permissionCallback != null) {
                        if (granted) {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    break;
                case 3:
                    // Codes 3, 4, 8 and 9 check only the first result and answer the pending
                    // callback with it.
                    AppSettings.getInstance(this).savePermissionRequest(permissions[0], 3);
                    if (permissionCallback != null) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    break;
                case 4:
                    AppSettings.getInstance(this).savePermissionRequest(permissions[0], 4);
                    if (permissionCallback != null) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    break;
                case 5:
                    AppSettings.getInstance(this).savePermissionRequest(permissions[0], 5);
                    break;
                case 6:
                    // Code 6 is the startup request from checkPermissions. The phone permission is
                    // saved under 6 and location under 4, matching the separate location request
                    // code, so later checks find both. No callback runs here.
                    for (int iPer = 0; iPer < permissions.length; iPer++) {
                        String permission = permissions[iPer];
                        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                            AppSettings.getInstance(this).savePermissionRequest(permission, 6);
                        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            AppSettings.getInstance(this).savePermissionRequest(permission, 4);
                        }
                    }
                    break;
                case 7:
                    AppSettings.getInstance(this).savePermissionRequest(permissions[0], 7);
                    break;
                case 8:
                    AppSettings.getInstance(this).savePermissionRequest(permissions[0], 8);
                    if (permissionCallback != null) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    break;
                case 9:
                    AppSettings.getInstance(this).savePermissionRequest(permissions[0], 9);
                    if (permissionCallback != null) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Restores the URI saved in onSaveInstanceState under the same key.
        fileUri = inState.getParcelable("file_uri");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners and the call listener restart before the session-timeout check, so they run
        // even if the page restarts.
        UserInfo.resumeListeners(this);
        UserInfo.resumeUpdates(this);
        if (UserInfo.getCallListener() != null) {
            UserInfo.getCallListener().start(this, 3);
        }
        if (pageManager.getPageContext() != null) {
            if (pageManager.getPageContext().getPlaybackController() != null) {
                pageManager.getPageContext().getPlaybackController().resume();
            }
            if (pageManager.getPageContext().getMeta() != null) {
                MetaEntry sessionTimeout = pageManager.getPageContext().getMeta().find("sessiontimeout");

                if (sessionTimeout != null) {
                    // An unparseable or non-positive timeout disables the check. The value is
                    // compared with a millisecond difference: a timeout of 300000 with the last
                    // pause 600000 ms ago sends the start request, runs the entry's action and
                    // returns early.
                    int timeout = 0;
                    try {
                        timeout = Integer.parseInt(sessionTimeout.getValue());
                    } catch (Exception e) {

                    }
                    if (timeout > 0) {
                        long lastActiveTime = AppSettings.getInstance(this).getLastActiveTime();
                        long currentTimeMillis = System.currentTimeMillis();
                        // The restart needs the current time to be after the stored time; an
                        // earlier clock reading skips it.
                        if ((currentTimeMillis > lastActiveTime) && (timeout <= (currentTimeMillis - lastActiveTime))) {
                            pageManager.requestPage("StartAppln_Req", false, true);
                            pageManager.dispatch();
                            if (!TextUtils.isEmpty(sessionTimeout.getAction())) {
                                DelayedLauncher.performAction(this, sessionTimeout.getAction(), pageManager.getPageContext(), null);
                            }
                            DrawableUtils.inBackground = false;
                            return;
                        }
                    }
                    // Reaching here means no timeout fired, so the stored time is cleared until
                    // the next pause records it again.
                    AppSettings.getInstance(this).setLastActiveTime(0L);
                }
            }
        }

        // Only a fixed list of package names gets the background-restart rule; every other package
        // just clears permissionRequested.
        if (getPackageName().equals("com.evdelia.cpw") || getPackageName().equals("com.evdelia.cpwdev")
                || getPackageName().equals("com.evdelia.cpwuat") || getPackageName().equals("com.evdelia.cpwselfcare")
                || getPackageName().equals("com.cpw") || getPackageName().equals("com.evdelia.cpwcit")
                || getPackageName().equals("com.evdelia.cpwcit1") || getPackageName().equals("com.cpwdev2")
                || getPackageName().equals("com.agcpwdev") || getPackageName().equals("com.cloudcpw")) {
            // A skip flag or an external launch suppresses the check once, and both flags are
            // cleared.
            if (DrawableUtils.skipResumeCheck || AppSettings.getInstance(this).isExternalLaunch()) {
                DrawableUtils.skipResumeCheck = false;
                AppSettings.getInstance(this).setExternalLaunch(false);
            } else {
                // A real return from the background, not from a permission dialog, restarts the
                // app when the meta entry onbackground is 1: the session and shared state are
                // reset, the start request is dispatched and the entry's action runs.
                if (!DrawableUtils.permissionRequested && DrawableUtils.inBackground) {
                    if (pageManager.getPageContext() != null && pageManager.getPageContext().getMeta() != null) {
                        MetaEntry onBackground = pageManager.getPageContext().getMeta().find("onbackground");
                        if (onBackground != null && !TextUtils.isEmpty(onBackground.getValue()) && onBackground.getValue().equals("1")) {
                            SessionManager.getInstance(this).reset();
                            DrawableUtils.resetState();
                            DrawableUtils.restarted = true;
                            runAction("StartAppln_Req");
                            pageManager.dispatch();
                            if (!TextUtils.isEmpty(onBackground.getAction()))
                                DelayedLauncher.performAction(this, onBackground.getAction(), pageManager.getPageContext(), null);
                        }
                    }
                } else {
                    // Otherwise the permission flag is cleared, except while a crop screen is
                    // open.
                    if (!cropPending)
                        DrawableUtils.permissionRequested = false;
                }
            }
        } else {
            DrawableUtils.permissionRequested = false;
        }
        // Page state saved in onPause is restored unless the app just restarted or an outside
        // activity is still marked open. inBackground is cleared last because the checks above
        // read it.
        if (!DrawableUtils.restarted && !DrawableUtils.externalActivityOpen && pageManager.getPageContext() != null)
            pageManager.restoreState(pageManager.getCurrentPage(), pageManager.getPageContext().currentScreen, true);
        DrawableUtils.inBackground = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps fileUri across process recreation; onRestoreInstanceState reads it back.
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
