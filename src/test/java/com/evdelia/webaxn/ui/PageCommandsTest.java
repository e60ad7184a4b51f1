/*
 * Starts the app through the Pages helper, opens the Commands_Req page and presses its buttons by
 * label. It then checks what each local command produced: field values, drawables, focus, alerts,
 * toasts, analytics calls, launched activities and page changes. Navigation is asynchronous, so
 * each step waits until the page context names the expected page.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.widgeconsumer.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The local commands of README "Local commands", each run from a button of stubs/pages/Commands_Req.xml. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

    /**
     * The shared app harness. It is stopped after every test, and its requests list records what
     * the app sent.
     */
    private final Pages app = new Pages();
    private WebAxnActivity activity;

    public PageCommandsTest() throws Exception {
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Waits for a page context to exist before requesting the page, then blocks until that page is
     * current.
     */
    private void open(String page) throws Exception {
        activity = app.start();
        Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
        activity.getPageManager().requestPage(page, false, false);
        waitFor(page);
    }

    /**
     * The assertion after waiting gives a failure message that names the page actually shown.
     */
    private void waitFor(String page) throws Exception {
        Pages.waitUntil(() -> page.equals(activity.getPageManager().getPageContext().getScope().name));
        assertEquals(page, activity.getPageManager().getPageContext().getScope().name);
    }

    /**
     * Idles the main looper after the click so work the command posted has run before the test
     * checks the result.
     */
    private void click(String label) {
        find(activity.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text equals the
     * label. It returns null if none matches, and the click then fails.
     */
    private static View find(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Looks the widget up by url in the current page scope and returns its EditText.
     */
    private EditText field(String url) {
        return (EditText) ((InputElement) activity.getPageManager().getPageContext().getScope().findWidget(url, null).view).getView();
    }

    /**
     * Joins every text on screen into one string, used both for the contains check and as that
     * assertion's failure message.
     */
    private String shown() {
        List<String> texts = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    @Test
    public void aDownloadOrAnAppLaunchRunsItsActionWhenItEnds() throws Exception {
        open("Commands_Req");
        click("Download");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The path of the first download request the Download button enqueued.
        File file = new File(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath());
        // The non-short-circuit | makes both calls run; the assertion passes if either the folder
        // or the file was newly created.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        // Reports download id 0 as complete, which ends the download the button started.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        waitFor("Done_Req");
        // Once the download finishes, its file is deleted and the page moves to Done_Req.
        assertFalse(file.exists());

        activity.getPageManager().requestPage("Commands_Req", false, false);
        waitFor("Commands_Req");
        // Registers a launcher activity for this package so the Launch command has an app to
        // start.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, launcher);
        // The request count before the launch, so the request made after the launch result is
        // found at this index.
        int sent = app.requests.size();
        click("Launch");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.maps", started.getComponent().getPackageName());
        // Even a cancelled result from the launched app leads on to Done_Req.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        waitFor("Done_Req");
        assertEquals("group=test&action=Done_Req", app.requests.get(sent).query);
    }

    @Test
    public void numberEmailStepperAndSettingsFillTheFieldsTheNextRequestSends() throws Exception {
        // The device number and two accounts; only the account of type com.google supplies the
        // email address.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("bob", "com.example"));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("bob@example.com", "com.google"));
        open("Commands_Req");
        click("Fill");
        assertEquals("+15550100", field("phone").getText().toString());
        assertEquals("bob@example.com", field("mail").getText().toString());
        click("Step");
        assertEquals("10", field("qty").getText().toString());
        click("Prefs");
        assertEquals("de", field("lang").getText().toString());
        click("Settings");
        waitFor("Done_Req");
        // The request sent by Settings carries the filled fields, and Done_Req echoes them back.
        assertTrue(shown(), shown().contains("Sent +15550100 fr 10"));
    }

    @Test
    public void attributesFocusAndTextChangeWhatThePageShows() throws Exception {
        open("Commands_Req");
        click("Logo");
        assertEquals(R.drawable.webaxn, shadowOf(((ImageElementView) activity.getPageManager().getPageContext().getScope()
                .findWidget("logo", null).view).getImageView().getDrawable()).getCreatedFromResId());
        click("Icon");
        assertEquals(R.drawable.search, shadowOf(field("phone").getCompoundDrawablesRelative()[2]).getCreatedFromResId());
        click("Error");
        assertEquals(Color.RED, field("phone").getCurrentTextColor());

        click("Focus");
        assertTrue(field("mail").hasFocus());
        // Focusing the mail field puts the cursor after its full text.
        assertEquals("ann@example.com".length(), field("mail").getSelectionStart());
        click("Alert");
        assertEquals("8", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        click("Toast");
        assertEquals("Saved for later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackingPayloadReachesAnalyticsOnceStartUpHasIt() throws Exception {
        open("Commands_Req");
        click("Track");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertEquals("u7", analytics.getUserId());
        assertEquals("gold", analytics.getUserProperties().get("plan"));
        List<String> events = analytics.getEventNames();
        // The tracked event follows a screen_view event, so the last two events are checked
        // together.
        assertEquals("screen_view", events.get(events.size() - 2));
        assertEquals("buy", events.get(events.size() - 1));
        Bundle params = analytics.getEventParams().get(events.size() - 1);
        // The payload's values keep their types: qty arrives as a long, gift as a boolean and city
        // as an empty string.
        assertEquals(8L, params.get("qty"));
        assertEquals(true, params.get("gift"));
        assertEquals("", params.get("city"));
    }

    @Test
    public void anEmptyValueStartsFromNothingAndAnEmptyCommandShowsNothing() throws Exception {
        open("Commands_Req");
        click("Empty");
        assertEquals("2", field("lang").getText().toString());
        click("Nothing");
        // An empty command shows no toast at all.
        assertNull(ShadowToast.getLatestToast());
        click("No field");
        // No field to fill on the page does not stop the navigation to Done_Req.
        waitFor("Done_Req");
    }
}
