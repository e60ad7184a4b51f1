/*
 * Exercises whole pages served from the stub page files: filling and sending FormsEntry_Req and
 * its signature picture, plus Back and the options menu. It also covers swipes, resume with
 * session expiry, links and notification intents, and redirect, empty, unauthorised and failed
 * answers. Each test starts a Pages app and waits for a page by the name in the current screen's
 * document. It then reaches fields through element(), a lookup by name in that document. Requests
 * are counted or inspected in app.requests, which keeps every request across restarts within one
 * test.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.evdelia.webaxn.server.PageFiles;
import com.evdelia.webaxn.server.WebAxnServer;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.UserInfo;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Compound;
import unnamed.PageLoader;
import unnamed.SettingsStore;
import unnamed.ViewModel;
import unnamed.WidgetModel;

/** Filling and sending a page, going back, the menu, swipes, resume, links and other answers. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    private final Pages app = new Pages();
    private WebAxnActivity activity;

    public FormsTest() throws Exception {
    }

    @After
    public void stop() {
        app.stop();
    }

    private ViewModel page() {
        // Null until a page context exists, so waits can poll it from the moment the app starts.
        return activity.getPageManager().getPageContext() == null ? null
                : activity.getPageManager().getPageContext().currentScreen.getDocument();
    }

    private void waitForPage(String name) throws InterruptedException {
        // The assert names the page actually shown if the wait ended without reaching the wanted
        // one.
        Pages.waitUntil(() -> page() != null && name.equals(page().name));
        assertEquals(name, page().name);
    }

    /** Starts the app and opens the form page from the first one. */
    private void openForm() throws Exception {
        activity = app.start();
        waitForPage("StartAppln_Req");
        activity.getPageManager().requestPage("FormsEntry_Req", false, false);
        waitForPage("FormsEntry_Req");
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private BaseElement element(String name) {
        // Returns the view of the first field with this name on the current page, or null when
        // there is none.
        for (WidgetModel model : page().fields) {
            if (name.equals(model.name)) {
                return model.view;
            }
        }
        return null;
    }

    @Test
    public void aFilledFormIsSentAndTheAnswerShowsItsValuesAnEmptyRequiredFieldSendsNothing() throws Exception {
        openForm();
        // The request count before sending, so the blocked send can be shown to add none.
        int sent = app.requests.size();
        element("send").getView().performClick();
        Pages.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(sent, app.requests.size());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please fill in your name.", shadowOf(alert).getMessage());
        // Besides the dialog, the empty name field carries its own error text.
        assertEquals("Your name, please", ((EditText) element("name").getView()).getError().toString());
        alert.dismiss();

        // The page gives the three fields one left margin ("width", as every element reads it).
        for (String field : new String[] { "name", "colours", "city" }) {
            // 12 dp converted by the screen density and truncated to int; at density 1.5 that is
            // 18 px.
            assertEquals(field, (int) (12 * activity.getResources().getDisplayMetrics().density),
                    ((ViewGroup.MarginLayoutParams) element(field).getView().getLayoutParams()).leftMargin);
        }
        ((InputElement) element("name")).setValue("Ada");
        ((CheckGroup) element("colours")).getCheckBoxes().get(0).setChecked(true);
        ((CheckGroup) element("colours")).getCheckBoxes().get(2).setChecked(true);
        ((RadioButton) ((RadioGroupWidget) element("size")).getChildAt(1)).setChecked(true);
        ((Spinner) ((SpinnerField) element("city")).getView()).setSelection(1);
        ListView towns = element("town").getView().findViewById(com.widgeconsumer.R.id.list_view);
        // The town list fills after the page shows, so the click waits until both rows exist.
        Pages.waitUntil(() -> towns.getAdapter().getCount() == 2);
        // Picks row 1, whose value goes out as abj in the answer below.
        towns.performItemClick(null, 1, 1);
        element("send").getView().performClick();
        waitForPage("FormsSent_Req");
        // A choice goes as its index across the url's groups when the page sets the group enabled, else as its option's value.
        assertEquals(List.of("Name Ada", "Colours red&#x3b;blue", "Size 1", "City Abuja", "Photo shirt.png", "Town abj"), texts());
    }

    @Test
    public void aSignatureSendsItsPictureWithThePlainSubmit() throws Exception {
        // Camera permission is granted before start so the signature tap can start the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openForm();
        ((InputElement) element("name")).setValue("Ada");
        View sign = element("sign").getView();
        // Descends through first children to the view that takes the click inside the signature
        // element.
        while (!sign.hasOnClickListeners()) {
            sign = ((ViewGroup) sign).getChildAt(0);
        }
        sign.performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Writes a 30 by 20 PNG where the camera intent's EXTRA_OUTPUT points, as a camera app
        // would, before the result comes back.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivering the camera result sends the form, which lands on FormsSent_Req.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitForPage("FormsSent_Req");
        // Searches the last request's body for the group with id 13 whose first element is the
        // field name sign; that group's first sub-group holds the picture bytes.
        Compound body = app.requests.get(app.requests.size() - 1).tree.getGroup(0);
        byte[] picture = null;
        for (int i = 0; i < body.groupCount(); i++) {
            if (body.getGroup(i).getId() == 13 && "sign".equals(body.getGroup(i).getElement(0).getText())) {
                picture = body.getGroup(i).getGroup(0).getBytes();
            }
        }
        // A decoded width of 30 shows the written image went out whole.
        assertEquals(30, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
    }

    private void key(int code) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Pages.waitUntil(() -> true);
    }

    @Test
    public void backGoesToThePageBeforeAndClosesOnTheFirstTheMenuRunsTheChosenItem() throws Exception {
        openForm();
        ((InputElement) element("name")).setValue("Ada");
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // The menu holds two items, the first titled Next page; selecting it loads FormsNext_Req.
        assertEquals(2, menu.size());
        assertEquals("Next page", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        waitForPage("FormsNext_Req");
        assertTrue(texts().contains("The next page"));

        // Back returns to the form with the typed name still there.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("FormsEntry_Req", page().name);
        assertEquals("Ada", ((InputElement) element("name")).getValue());
        assertTrue(texts().contains("Send"));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("StartAppln_Req", page().name);
        // Reaching the first page by Back keeps the activity open; Back from there finishes it.
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    private void fling(float fromX, float toX) {
        View root = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        // A down, one move halfway and an up within 20 ms at the same height make a quick
        // horizontal fling; from 300 to 20 the move is at 160.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void aFlingRunsThePagesSwipeEvents() throws Exception {
        openForm();
        ((InputElement) element("name")).setValue("Ada");
        // A leftward fling runs the page's swipe to FormsNext_Req; after Back a rightward one runs
        // the swipe to FormsSent_Req.
        fling(300, 20);
        waitForPage("FormsNext_Req");
        key(KeyEvent.KEYCODE_BACK);
        fling(20, 300);
        waitForPage("FormsSent_Req");
    }

    @Test
    public void resumeKeepsThePageUntilItsSessionTimesOutThenTheAppStartsAgain() throws Exception {
        openForm();
        ((InputElement) element("name")).setValue("Ada");
        int sent = app.requests.size();
        // A short pause and resume keeps the page and the typed value, stores the value in
        // SettingsStore under the field name, and sends no request.
        app.controller.pause().resume();
        Pages.waitUntil(() -> true);
        assertEquals("FormsEntry_Req", page().name);
        assertEquals("Ada", ((InputElement) element("name")).getValue());
        assertEquals("Ada", SettingsStore.getInstance(activity).getValues().get("name"));
        assertEquals(sent, app.requests.size());

        app.controller.pause();
        // The page's sessiontimeout is a minute: the app was away longer.
        AppSettings.getInstance(activity).setLastActiveTime(System.currentTimeMillis() - 61000);
        app.controller.resume();
        waitForPage("StartAppln_Req");
        // The first request after the pause restarts the app at StartAppln_Req.
        assertEquals("group=test&action=StartAppln_Req", app.requests.get(sent).query);
        // After the restart none of the listener, update or background pause flags is left set.
        assertFalse(UserInfo.areListenersPaused() || UserInfo.areUpdatesPaused() || DrawableUtils.inBackground);
        // The restart began a new page stack: Back leaves the app rather than showing the expired page.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksAndNotificationsRunTheirActionsWhileTheAppRuns() throws Exception {
        activity = app.start();
        waitForPage("StartAppln_Req");
        // A custom-scheme link names the action as its host; its query follows the action
        // percent-encoded.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("widgeconsumer://FormsNext_Req?from=mail")));
        waitForPage("FormsNext_Req");
        assertEquals("group=test&action=FormsNext_Req&from%3Dmail", app.requests.get(app.requests.size() - 1).query);
        app.controller.newIntent(new Intent("com.notify.lskaction").putExtra("id", 7).putExtra("push_lskaction", "FormsSent_Req"));
        waitForPage("FormsSent_Req");
        // An https link carries the action as its whole query.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://widgeconsumer.example/open?StartAppln_Req")));
        waitForPage("StartAppln_Req");
        app.controller.newIntent(new Intent("com.geofence.action").putExtra("geofence_action", "FormsNext_Req"));
        waitForPage("FormsNext_Req");
        int sent = app.requests.size();
        // An intent with no action or data sends no request.
        app.controller.newIntent(new Intent());
        Pages.waitUntil(() -> true);
        assertEquals(sent, app.requests.size());
    }

    @Test
    public void aNotificationOrALinkStartsTheAppAtItsAction() throws Exception {
        // Started from a notification, the very first request is for its action.
        activity = app.start(new Intent("com.notify.action").putExtra("push_action", "FormsNext_Req"));
        waitForPage("FormsNext_Req");
        assertEquals("group=test&action=FormsNext_Req", app.requests.get(0).query);
        app.controller.pause().stop().destroy();

        // The link's host is action=FormsSent_Req. app.requests still holds the first start's
        // request, so this start's request is at index 1.
        activity = app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("widgeconsumer://action=FormsSent_Req?from=push")));
        waitForPage("FormsSent_Req");
        assertEquals("group=test&action=FormsSent_Req&from%3Dpush", app.requests.get(1).query);
    }

    @Test
    public void aRedirectIsFollowedA204ChangesNothingA401AndAFailureAreTold() throws Exception {
        PageFiles files = new PageFiles(new File("stubs/pages"));
        // Logs each request in app.requests, then answers three actions with fixed statuses and
        // every other query from the page files.
        app.server.setResponder(request -> {
            app.requests.add(request);
            if (request.query.endsWith("FormsMoved_Req")) {
                // A 302 pointing at the webaxn url for FormsNext_Req; the follow-up is checked to
                // be a GET.
                return new WebAxnServer.Reply(302, null).header("Location", app.server.getUrl() + "webaxn?action=FormsNext_Req");
            }
            return request.query.endsWith("FormsEmpty_Req") ? new WebAxnServer.Reply(204, null)
                    : request.query.endsWith("FormsLocked_Req") ? new WebAxnServer.Reply(401, null) : files.respond(request);
        });
        activity = app.start();
        waitForPage("StartAppln_Req");
        PageLoader loader = activity.getPageManager();
        loader.requestPage("FormsMoved_Req", false, false);
        waitForPage("FormsNext_Req");
        assertEquals("GET", app.requests.get(app.requests.size() - 1).method);

        loader.requestPage("FormsEmpty_Req", false, false);
        // A 204 brings no page: the loader goes idle with the old page kept and no dialog shown.
        Pages.waitUntil(() -> !loader.isBusy());
        assertEquals("FormsNext_Req", page().name);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        loader.requestPage("FormsLocked_Req", false, false);
        Pages.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A 401 shows the sign-in message.
        assertEquals("Please sign in again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        loader.requestPage("FormsMissing_Req", false, false);
        Pages.waitUntil(() -> !loader.isBusy());
        // FormsMissing_Req goes to the page files like any other query, and the test expects the
        // generic failure message, the old page kept and the progress bar hidden.
        assertEquals("The server did not answer as expected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("FormsNext_Req", page().name);
        assertEquals(View.GONE, loader.getPageContext().getProgressBar().getVisibility());
    }
}
