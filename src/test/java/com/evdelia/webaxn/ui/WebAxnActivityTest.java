/*
 * Drives WebAxnActivity end to end under Robolectric against the server that Pages holds. Each
 * test starts the activity and waits until its page manager has a page context. It then asks for
 * pages by action name and checks three things: the recorded requests, the widget models of the
 * shown scope and the texts found in the window. Every exchange ends up in app.requests, which
 * tests read from the end to see the latest one. A responder may be swapped onto app.server before
 * start. Cookie keeps its keys through static setters, so stop() clears them after each test.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evdelia.webaxn.server.PageFiles;
import com.evdelia.webaxn.server.WebAxnServer;
import com.evdelia.webaxn.utils.Cookie;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WidgetModel;

@RunWith(RobolectricTestRunner.class)
public class WebAxnActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Pages
     * object.
     */
    private final Pages app = new Pages();

    /**
     * An instance field initializer may throw only checked exceptions that every constructor
     * declares, and this empty constructor is where that declaration sits.
     */
    public WebAxnActivityTest() throws Exception {
    }

    /**
     * Runs after every test, passing or failing. The secure-exchange test leaves a secret key set
     * in Cookie's static state, and without clearing it a later test would start already holding
     * that key.
     */
    @After
    public void stop() {
        app.stop();
        Cookie.setSecretKey(null); // the app's own keys live as long as its process
        Cookie.setNonce(null);
    }

    @Test
    public void startsWithTheSplashAsksForThePhoneAndShowsTheFirstPage() throws Exception {
        // The first page waits until the splash has been seen, which a fast reply would otherwise hide.
        CountDownLatch splashSeen = new CountDownLatch(1);
        PageFiles pages = new PageFiles(new File("stubs/pages"));
        app.server.setResponder(request -> {
            // The result of await is ignored, so if the latch were never counted down the reply
            // would still go out, only 10 seconds late. The request is recorded only after the
            // wait.
            splashSeen.await(10, TimeUnit.SECONDS);
            app.requests.add(request);
            return pages.respond(request);
        });
        // The responder is blocked on the latch at this point, so whatever the window shows now
        // was drawn before any page arrived.
        WebAxnActivity activity = app.start();
        List<String> splash = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), splash);
        assertTrue(splash.toString(), splash.contains("Version1.0.0.10910"));
        // The phone permission is asked at launch, before any page: it must be the first
        // permission in the last request that the shadow activity recorded.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Releasing the latch lets the held StartAppln_Req reply through.
        splashSeen.countDown();

        Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
        // Index 0 is the first request the app sent, so StartAppln_Req of group test is what
        // launch asks for.
        assertEquals("group=test&action=StartAppln_Req", app.requests.get(0).query);
        List<String> page = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), page);
        assertTrue(page.toString(), page.contains("Welcome to WidgeConsumer"));
        assertTrue(page.toString(), page.contains("Show every element"));
        // Once the first page is shown, the splash's version text is no longer anywhere in the
        // window.
        assertTrue(page.toString(), !page.contains("Version1.0.0.10910"));
    }

    @Test
    public void aPageWithEveryElementTypeShowsEachOfThem() throws Exception {
        WebAxnActivity activity = app.start();
        Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
        activity.getPageManager().requestPage("Elements_Req", false, false);
        // The start page already set a page context, so only the scope name shows that the
        // Elements_Req reply has been built.
        Pages.waitUntil(() -> activity.getPageManager().getPageContext().getScope().name.equals("Elements_Req"));

        List<String> kinds = new ArrayList<>();
        // Walks the scope's fields in page order. Every model must have its view set, and the
        // simple class names of those views must match the list below in order, so adding,
        // dropping or moving an element changes the expected list.
        for (WidgetModel model : activity.getPageManager().getPageContext().getScope().fields) {
            assertNotNull(model.name, model.view);
            kinds.add(model.view.getClass().getSimpleName());
        }
        assertEquals(List.of("TextElement", "ImageTextElement", "ImageElement", "ImageElementView", "ButtonElement",
                "BackgroundImageView", "TextImageCell", "CheckGroup", "CheckableFieldView", "RadioGroupWidget",
                "RadioGroupView", "SpinnerField", "SliderWidget", "SearchableListWidget", "ClickableImageView",
                "ImageWidgetView", "InputElement", "TimerView", "ContainerItem"), kinds);
        List<String> texts = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), texts);
        // Each of these texts must appear in some view of the window; their order is not checked.
        for (String text : List.of("A label", "An icon row", "A picture", "Home", "A list cell", "Text messages",
                "I agree", "Monthly", "Card", "Haiti")) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // The page's looks: the icon row's style colour, the check group's switches (retryCount 1),
        // and the picture that its source names, fetched from the server's image address.
        WidgetModel row = find(activity, "row");
        // 0xFF212121 is an opaque colour: alpha FF, then 21 for each of red, green and blue.
        assertEquals(0xFF212121, ((ImageTextElement) row.view).textView.getCurrentTextColor());
        assertTrue(((CheckGroup) find(activity, "extras").view).isSwitchMode());
        // imageData must equal the file's bytes exactly, byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/pages/shirt.png")), find(activity, "photo").imageData);
    }

    @Test
    public void anImageIsFetchedFromTheServerAndShown() throws Exception {
        WebAxnActivity activity = app.start();
        Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
        activity.getPageManager().requestPage("FormsEntry_Req", false, false);
        // The request for shirt.png reaches the server before its reply is decoded and put in the
        // ImageView, so a second wait below covers the bitmap itself.
        Pages.waitUntil(() -> app.requests.stream().anyMatch(request -> request.path.endsWith("/shirt.png")));
        ImageView photo = find(activity, "photo").view.getImageView();
        Pages.waitUntil(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);
        // Only the width was waited on; the height is checked here, giving a shown bitmap of 64 by
        // 40 pixels.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
    }

    /**
     * Linear search of the current scope's fields by name. The first match wins and null means
     * none; callers dereference the result at once, so a wrong name fails the test with
     * NullPointerException.
     */
    private static WidgetModel find(WebAxnActivity activity, String name) {
        for (WidgetModel model : activity.getPageManager().getPageContext().getScope().fields) {
            if (name.equals(model.name)) {
                return model;
            }
        }
        return null;
    }

    @Test
    public void aPageSwitchesOnTheEncryptedGzippedExchangeForTheNextRequest() throws Exception {
        WebAxnActivity activity = app.start();
        Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
        activity.getPageManager().requestPage("Secure_Req", false, false);
        // The switch made by Secure_Req shows in the request after it, which is why Done_Req
        // follows.
        Pages.waitUntil(() -> activity.getPageManager().getPageContext().getScope().name.equals("Secure_Req"));
        activity.getPageManager().requestPage("Done_Req", false, false);
        Pages.waitUntil(() -> activity.getPageManager().getPageContext().getScope().name.equals("Done_Req"));

        // The request came gzipped, encrypted with keys made for it (X-Cookie "1.v.length.iv.iv.hash").
        WebAxnServer.Request sent = app.requests.get(app.requests.size() - 1);
        assertEquals("group=test&action=Done_Req", sent.query);
        assertEquals("gzip", sent.headers.getFirst("Content-Encoding"));
        // split takes a regex, hence the escaped dot; six pieces means five dots, as in the layout
        // given above.
        assertEquals(6, sent.headers.getFirst("X-Cookie").split("\\.").length);
        // The reply, encrypted with the app's own keys that the body carried, shows.
        assertNotNull(Cookie.getSecretKey());
        assertEquals("Done_Req", activity.getPageManager().getPageContext().getScope().name);
        List<String> texts = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), texts);
        // The encrypted reply was read, since its first text, starting with Sent, is on screen.
        assertTrue(texts.toString(), texts.get(0).startsWith("Sent"));

        // A page sets cipher mode 1: the next request is encrypted with the app's own key and nonce,
        // which the server kept from an earlier body; X-Cookie is "keyversion.hash".
        activity.getPageManager().requestPage("OwnKey_Req", false, false);
        Pages.waitUntil(() -> activity.getPageManager().getPageContext().getScope().name.equals("OwnKey_Req"));
        activity.getPageManager().requestPage("Done_Req", false, false);
        Pages.waitUntil(() -> activity.getPageManager().getPageContext().getScope().name.equals("Done_Req"));
        sent = app.requests.get(app.requests.size() - 1);
        assertEquals("group=test&action=Done_Req", sent.query);
        assertEquals("gzip", sent.headers.getFirst("Content-Encoding"));
        // The header must be exactly 1, a dot, then 40 lowercase hex digits, because matches must
        // cover the whole string; any extra part fails.
        assertTrue(sent.headers.getFirst("X-Cookie").matches("1\\.[0-9a-f]{40}"));
        // The server side must hold a parsed body for this request, the tree that
        // PageFiles.submitted reads values from.
        assertNotNull(sent.tree);
        // Without clearing, texts.get(0) would still be the Sent text of the earlier Done_Req
        // page, and the check below would pass with no new page.
        texts.clear();
        Pages.texts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.get(0).startsWith("Sent"));
    }
}
