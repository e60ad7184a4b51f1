/*
 * Drives the app's pickers (QR scanner, contacts, place, fingerprint, camera, gallery and crop)
 * under Robolectric. Each test opens a page from stubs/pages with open and taps a control with
 * click, then plays the other screen. next finds the intent the app started for a result, opened
 * builds that screen from a copy of it and keeps the intent in asked, and handBack returns the
 * screen's own result to the app; answer instead returns a made-up result. Assertions read the
 * screen through find and the server's recorded requests through sent, while OtherApps and
 * Addresses supply device data.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelia.webaxn.utils.AppSettings;
import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.widgeconsumer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import unnamed.Compound;

/** The pickers: each leaves the app for another screen, whose answer the test gives as that app would. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * A field initializer, so each test instance gets a new server and cleared singletons before
     * the constructor body runs.
     */
    private final Pages app = new Pages();
    private WebAxnActivity activity;
    /** The intent the app opened the last screen with (opened), which that screen answers (handBack). */
    private Intent asked;

    public PickersTest() throws Exception {
        // Runs after the Pages constructor, so the setting lands in the new settings instance that
        // the app will read.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setProperty("serverimageurl", app.server.getUrl());
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void qrScanFillsTheFormOrOpensTheScannedLink() throws Exception {
        open("Pickers_Req");
        click("Scan");
        // Without the camera permission, the tap first asks for it under request code 2.
        // Robolectric shows no permission dialog, so the test grants the permission and delivers
        // the result itself.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The scanned text has spaces around it, but the expected screen shows T-42 without them.
        scan(" T-42 ");
        assertShows("Ticket T-42 phone  at ");
        open("Pickers_Req");
        click("Scan a card");
        // A code with fields separated by |: the expected screen takes the ticket from the first
        // field and the phone from the fifth.
        scan("T-9|25|x|y|555");
        assertShows("Ticket T-9 phone 555 at ");
        open("Pickers_Req");
        click("Scan a card number");
        scan("4111222233334444");
        // The phone field shows the first four and the last four digits with eight stars between
        // them, while the ticket field keeps all sixteen digits.
        assertEquals("4111********4444", field("phone").getText());
        assertEquals("4111222233334444", field("ticket").getText());

        open("Pickers_Req");
        click("Scan a link");
        scan("QR7");
        // The link is fetched asynchronously, so the test waits until the last recorded query ends
        // with the scanned code before checking the whole query.
        Pages.waitUntil(() -> app.requests.get(app.requests.size() - 1).query.endsWith("QR7"));
        assertEquals("group=test&action=Ticket_Req&code=QR7", app.requests.get(app.requests.size() - 1).query);
    }

    @Test
    public void contactsAreAskedForThenPickedIntoTheField() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // These are the columns the app reads from the contacts provider. second is empty here, so
        // a query returns this one row.
        OtherApps.row.put("data1", "+91 98765-43210");
        OtherApps.row.put("data2", 2);
        OtherApps.row.put("display_name", "Ann");
        // Registers OtherApps under the contacts authority, so every query the app makes there
        // reads the two static maps.
        Robolectric.setupContentProvider(OtherApps.class, "com.android.contacts");
        open("Pickers_Req");
        click("Contacts");
        Activity picker = opened(ContactsPickerActivity.class, 2003);
        View ok = find(picker.getWindow().getDecorView(), "OK");
        // OK stays disabled until a contact is chosen in the list.
        assertFalse(ok.isEnabled());
        // A list row shows the name and the number as one text, and the click goes to its ListView
        // as an item click.
        View ann = find(picker.getWindow().getDecorView(), "Ann +91 98765-43210");
        ((ListView) ann.getParent()).performItemClick(ann, 0, 0);
        click(ok);
        handBack(picker);
        assertEquals("+91 98765-43210", field("phone").getText());

        // The app is closed and started again in the same process: the new one asks for the contacts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Destroys the first activity while the process and its statics remain. Setting activity
        // to null makes open start a new one.
        app.controller.pause().stop().destroy();
        activity = null;
        open("Pickers_Req");
        click("Contact");
        // The new activity asks for the permission again, this time under request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        // After refusal no screen is started for a result, permission requests aside.
        assertNull(next());
        click("Contact");
        // A second tap after refusal shows a dialog kept in DrawableUtils.alertDialog, whose
        // message points to the settings.
        assertEquals("Allow the contacts in the settings.", ((TextView) com.evdelia.webaxn.utils.DrawableUtils.alertDialog
                .findViewById(android.R.id.message)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click("Contact");
        // The answer is a contact URI. The app reads its number through OtherApps, and the
        // expected screen shows 9876543210, without the +91, the spaces or the dash.
        answer(2002, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertShows("Ticket  phone 9876543210 at ");

        // A contact with a work pager too: only the number types listed are offered to choose from.
        OtherApps.second.put("data1", "555 0100");
        OtherApps.second.put("data2", 18);
        open("Pickers_Req");
        click("Contact");
        answer(2002, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        android.app.AlertDialog choices = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Both rows come back, but the dialog lists only one number, the one from row.
        assertEquals(1, choices.getListView().getCount());
        // Picking that one entry fills in the same number as before.
        shadowOf(choices).clickOnItem(0);
        assertShows("Ticket  phone 9876543210 at ");
    }

    @Test
    @Config(shadows = PickersTest.Addresses.class)
    public void aPlaceIsWrittenIntoTheField() throws Exception {
        // A fresh fix at 12.5, 77.25 is handed to the shadow location manager before the picker is
        // opened.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        open("Pickers_Req");
        click("Place");
        handBack(opened(PlacePickerActivity.class, 2004));
        // The expected text joins latitude, longitude and address with |. The address from
        // Addresses is percent-encoded, so its space becomes %20 and its own | becomes %7C.
        assertShows("Ticket  phone  at latitude:12.5|longitude:77.25|address:MG%20Road%7C1");
    }

    @Test
    public void theFingerprintSignsInOrNot() throws Exception {
        FingerprintManager sensor = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadow = Shadow.extract(sensor);
        // Reports the sensor as present with one enrolled fingerprint.
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);
        open("Pickers_Req");
        click("Fingerprint");
        shadow.authenticationSucceeds();
        // Moves the looper's clock two seconds ahead, so work delayed after the success also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertShows("Ticket  phone  at ");

        open("Pickers_Req");
        click("Fingerprint");
        // On the second tap no success is given, so the fingerprint dialog fragment is still up
        // and is found by its tag.
        View dialog = ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("fingerprint")).getView();
        assertEquals("Touch the sensor", ((TextView) dialog.findViewById(R.id.fingerprint_status)).getText().toString());
        // Tapping the second button without any touch leads the page to show Not signed in.
        dialog.findViewById(R.id.second_dialog_button).performClick();
        assertShows("Not signed in");
    }

    @Test
    public void photosAreCroppedShownAndSentWithTheForm() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open("Photo_Req");
        unnamed.WidgetModel shot = model("shot");
        // Tapping the picture widget leads to the camera, because the permission was granted
        // above.
        click(shot.view.getView());
        shoot(200, 100);
        crop(CropActivity.class, 100);
        // The 200 by 100 shot goes through CropActivity under 100. The widget then shows a picture
        // 80 wide, and the sent picture is 80 high.
        assertEquals(80, ((BitmapDrawable) shot.view.getImageView().getDrawable()).getBitmap().getWidth());
        assertShows("Photo sent");
        assertEquals(80, sent("shot").getHeight());

        open("Photo_Req");
        File file = new File(activity.getCacheDir(), "gallery.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture(60, 90).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A gallery that finds no picture: the crop screen is given none.
        OtherApps.row.clear();
        OtherApps.second.clear();
        // Registered under the media authority with both maps empty, the provider returns a cursor
        // with no rows.
        Robolectric.setupContentProvider(OtherApps.class, "media");
        click("Gallery");
        answer(1501, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        // With no row, the crop screen's intent carries no imagepath extra. next has consumed that
        // intent, so the following tap starts a new one.
        assertNull(next().intent.getStringExtra("imagepath"));
        // Now the row gives the path of the 60 by 90 file in the DATA column, so the crop screen
        // gets a picture.
        OtherApps.row.put(MediaStore.Images.Media.DATA, file.getPath());
        click("Gallery");
        answer(1501, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        crop(CropActivity.class, 101);
        assertShows("Photo sent");
        // The 60 by 90 picture, cropped under 101, is sent 48 wide.
        assertEquals(48, sent("pic").getWidth());

        open("Photo_Req");
        click("Camera");
        shoot(150, 50);
        // The Camera button leads to a different crop screen, CropImageActivity under 203, and a
        // 150 by 50 shot is sent 120 wide.
        crop(CropImageActivity.class, 203);
        assertShows("Photo sent");
        assertEquals(120, sent("pic").getWidth());
    }

    /** The camera app takes a picture of width x height into the file it was given. */
    private void shoot(int width, int height) throws Exception {
        // A request code of -1 makes answer only check and return the camera intent, because the
        // picture must be written before the result goes back.
        Intent camera = answer(-1, MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The app named the file to write in EXTRA_OUTPUT, and the content resolver opens it for
        // writing.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, as a camera that saved its picture to EXTRA_OUTPUT
        // answers.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Opens page the way a page's action would, once the first page is up. */
    private void open(String page) throws Exception {
        // Only the first call starts the app and waits for its first page; later calls reuse that
        // activity.
        if (activity == null) {
            activity = app.start();
            Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
        }
        activity.getPageManager().requestPage(page, false, false);
        // Waits until the current screen's document has that name. If it never does within ten
        // seconds, the test's later assertions fail instead.
        Pages.waitUntil(() -> page.equals(activity.getPageManager().getPageContext().currentScreen.getDocument().name));
    }

    private void click(String text) {
        // Idles afterwards so the work posted by the tap has run before the test goes on.
        click(find(activity.getWindow().getDecorView(), text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // Climbs from the found text to the nearest view with a listener: a group goes down to its
        // first child, any other view up to its parent.
        while (!view.hasOnClickListeners()) {
            view = view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so styled text matches its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first in child order, so the first match in drawing order wins; returns null when
        // nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private unnamed.WidgetModel model(String url) {
        // Looks up a widget by url in the document of the page currently shown.
        return activity.getPageManager().getPageContext().currentScreen.getDocument().findWidget(url, null);
    }

    private InputElement field(String url) {
        return (InputElement) model(url).view;
    }

    /** The other app was asked (under requestCode, for action) and answers OK with result, unless result is null. */
    private Intent answer(int requestCode, String action, Intent result) {
        // next has already skipped permission requests, so the first remaining started screen must
        // carry action.
        ShadowActivity.IntentForResult asked = next();
        assertEquals(action, asked.intent.getAction());
        if (requestCode >= 0) {
            assertEquals(requestCode, asked.requestCode);
            // Delivers RESULT_OK and result against the app's own intent, then idles so the app
            // has handled it before the test goes on.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return asked.intent;
    }

    /** The next screen the app opened, other than a permission request. */
    private ShadowActivity.IntentForResult next() {
        ShadowActivity.IntentForResult asked;
        do {
            // Activity.requestPermissions starts an activity with ACTION_REQUEST_PERMISSIONS,
            // which Robolectric records like any other; those are dropped. Returns null when
            // nothing else was started.
            asked = shadowOf(activity).getNextStartedActivityForResult();
        } while (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction()));
        return asked;
    }

    /** Runs the crop screen the app opened, takes its crop and hands its answer back. */
    private void crop(Class<? extends Activity> screen, int requestCode) {
        Activity cropper = opened(screen, requestCode);
        // A crop screen that already finished during setup is not clicked, and its result is
        // handed back as it is.
        if (!cropper.isFinishing()) {
            click(find(cropper.getWindow().getDecorView(), cropper.getString(R.string.ok)));
        }
        handBack(cropper);
    }

    /** The scanner screen the app opened photographs a QR code of text, and its answer goes back. */
    private void scan(String text) throws Exception {
        // Fails unless the app asked for the scanner under request code 49374.
        Activity scanner = opened(CaptureActivity.class, 49374);
        // Encodes text as a 200 by 200 QR matrix, then paints it onto a bitmap pixel by pixel,
        // black where a bit is set.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = picture(200, 200);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The scanner asks for a camera picture. The test answers with the QR bitmap in the data
        // extra, the form ACTION_IMAGE_CAPTURE uses when no output file is given.
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The scanner's own result, holding what it decoded, then goes back to the app.
        handBack(scanner);
    }

    /** Creates the screen the app opened under requestCode, as the host does. */
    private Activity opened(Class<? extends Activity> screen, int requestCode) {
        ShadowActivity.IntentForResult next = next();
        assertEquals(requestCode, next.requestCode);
        // Kept so that handBack answers exactly the intent the app sent.
        asked = next.intent;
        // The screen gets a copy of the intent and is taken through create, start and resume.
        Activity opened = Robolectric.buildActivity(screen, new Intent(asked)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    /** Hands the answer of the screen back to the app. */
    private void handBack(Activity screen) {
        // Passes whatever result code and intent the screen set with setResult.
        shadowOf(activity).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShows(String text) throws Exception {
        // Waits up to ten seconds for the text, then asserts with the text as the failure message.
        Pages.waitUntil(() -> find(activity.getWindow().getDecorView(), text) != null);
        assertTrue(text, find(activity.getWindow().getDecorView(), text) != null);
    }

    /** The picture the last request sent under key. */
    private Bitmap sent(String key) throws Exception {
        // The last recorded request's tree, whose first group holds the form's entries.
        Compound body = app.requests.get(app.requests.size() - 1).tree.getGroup(0);
        for (int i = 0; i < body.groupCount(); i++) {
            // An entry is a group with id 13 whose first element is the key, and its first
            // sub-group holds the encoded picture bytes.
            if (body.getGroup(i).getId() == 13 && key.equals(body.getGroup(i).getElement(0).getText())) {
                byte[] bytes = body.getGroup(i).getGroup(0).getBytes();
                return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        // Null when the last request holds no picture under key.
        return null;
    }

    private static Bitmap picture(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** The device's geocoder: every place is at "MG Road|1". */
    @Implements(Geocoder.class)
    public static class Addresses {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.ROOT);
            address.setAddressLine(0, "MG Road|1");
            return Collections.singletonList(address);
        }
    }

    /** The contacts and the gallery of the device: a row (and a second one) of the columns asked for, when it holds values. */
    public static class OtherApps extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates reads what a test put here;
         * tests set or clear the maps before registering the provider.
         */
        static final Map<String, Object> row = new HashMap<>();
        static final Map<String, Object> second = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the projection the app asked for, and a column missing from a map
            // reads null. With the contacts test's row and a projection of display_name and data1,
            // one row holds Ann and +91 98765-43210.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> kept : List.of(row, second)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = kept.get(projection[i]);
                }
                // An empty map adds no row, so clearing both maps gives an empty cursor.
                if (!kept.isEmpty()) {
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
