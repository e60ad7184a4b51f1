/*
 * Starts the app under Robolectric against a local WebAxnServer that answers each request from the
 * files in stubs/pages and records it in requests, so tests can check what the app sent. The
 * constructor must run first. It clears static singletons and the file provider's cache, then
 * starts the server and points the domainurl setting at it. start builds and resumes
 * WebAxnActivity, waitUntil and texts let a test poll and read the screen, and stop destroys the
 * activity and then the server.
 */
package com.evdelia.webaxn.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelia.webaxn.server.PageFiles;
import com.evdelia.webaxn.server.WebAxnServer;
import com.evdelia.webaxn.utils.AppSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as a user starts it, against the stand-in server serving stubs/pages. */
class Pages {

    /**
     * Started in the constructor and stopped only by stop; its URL is what the domainurl setting
     * is built from.
     */
    final WebAxnServer server;
    /**
     * Every request the app made, in arrival order. The responder adds to it while tests read the
     * last entry, and a copy-on-write list lets both happen without locking.
     */
    final List<WebAxnServer.Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Null until start runs, which is why stop checks it before tearing down.
     */
    ActivityController<WebAxnActivity> controller;

    Pages() throws Exception {
        // Must come before the settings call below, so that domainurl is written into a new
        // AppSettings instance and not one left over from an earlier test.
        forgetSingletons();
        server = new WebAxnServer(RuntimeEnvironment.getApplication()).start();
        PageFiles pages = new PageFiles(new File("stubs/pages"));
        // The request is recorded before it is answered, so it is already in requests by the time
        // the app handles the reply.
        server.setResponder(request -> {
            requests.add(request);
            return pages.respond(request);
        });
        // The app's requests then reach this server under the path webaxn with group=test first in
        // the query, which is why recorded queries start with group=test.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setProperty("domainurl", server.getUrl() + "webaxn?group=test");
    }

    WebAxnActivity start() throws InterruptedException {
        return start(null);
    }

    /** Starts the app from intent (a link or a notification's action), or as the launcher does when null. */
    WebAxnActivity start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(WebAxnActivity.class, intent).setup();
        // Runs the work the activity posted while starting, so the caller gets a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Each test is a new start of the app, but the app's singletons (settings, stores, managers)
     * and the activity and dialogs kept in static fields would outlive the test that made them,
     * with its context: forget them.
     */
    static void forgetSingletons() throws Exception {
        // This path is relative to the working directory, so tests must run from the module folder
        // after its classes are compiled; Files.walk throws if either root below is missing.
        Path classes = Paths.get("target/classes");
        for (String root : new String[] { "com/evdelia/webaxn", "unnamed" }) {
            try (Stream<Path> files = Files.walk(classes.resolve(root))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = classes.relativize(file).toString();
                    // Nested and anonymous classes, whose file names hold $, are skipped, so only
                    // top-level classes have their fields cleared.
                    if (!name.endsWith(".class") || name.contains("$")) {
                        continue;
                    }
                    // Loaded with initialize set to false, so merely scanning a class does not run
                    // its static initializer.
                    Class<?> type = Class.forName(name.replace(".class", "").replace('/', '.'), false, Pages.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        // Only static, non-final fields are cleared: those typed as their own
                        // class, as a singleton instance is, and those holding a Context or a
                        // Dialog, which would still point at an earlier test's activity.
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                                && (field.getType() == type || Context.class.isAssignableFrom(field.getType())
                                        || Dialog.class.isAssignableFrom(field.getType()))) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                    }
                }
            }
        }
        // The file provider keeps the folders of the first test that asked it, which are not this test's.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper until done holds (ten seconds at most). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper and sleeps 10 ms, so 1000 rounds give the ten seconds.
        // Running out of time throws nothing, so callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after done holds runs whatever the last change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text the screen shows, in order. */
    static void texts(View view, List<String> into) {
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text add nothing, so the list holds only shown strings.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    void stop() {
        if (controller != null) {
            // Torn down in the order pause, stop, destroy, the order the system uses for a visible
            // activity.
            controller.pause().stop().destroy();
        }
        // The server is stopped even when no activity was ever started.
        server.stop();
    }
}
