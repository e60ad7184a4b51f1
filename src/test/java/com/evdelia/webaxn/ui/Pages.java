package com.evdelia.webaxn.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelia.webaxn.server.PageFiles;
import com.evdelia.webaxn.server.WebAxnServer;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.DrawableUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as a user starts it, against the stand-in server serving stubs/pages. */
class Pages {

    final WebAxnServer server;
    final List<WebAxnServer.Request> requests = new CopyOnWriteArrayList<>();
    ActivityController<WebAxnActivity> controller;

    Pages() throws Exception {
        server = new WebAxnServer(RuntimeEnvironment.getApplication()).start();
        PageFiles pages = new PageFiles(new File("stubs/pages"));
        server.setResponder(request -> {
            requests.add(request);
            return pages.respond(request);
        });
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setProperty("domainurl", server.getUrl() + "webaxn?group=test");
    }

    WebAxnActivity start() throws InterruptedException {
        DrawableUtils.alertDialog = null; // an alert another test left open belongs to that test's activity
        controller = Robolectric.buildActivity(WebAxnActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the main looper until done holds (ten seconds at most). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text the screen shows, in order. */
    static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}
