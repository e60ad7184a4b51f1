/*
 * Runs the app once up to its first page and keeps a record of what it shows. Pages starts the
 * server and the activity, and waitUntil waits until the page context exists. Pages.texts gathers
 * the visible strings, which go to screen.txt and standard output, while the window is drawn into
 * screen.png. The finally block stops the activity and the server even when a step throws.
 */
package com.evdelia.webaxn.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"), not a test: surefire runs it only when named. It starts the
 * stand-in server with stubs/pages, launches WebAxnActivity under Robolectric as a user starts the
 * app, waits for the first page, and writes what the screen shows to target/start/screen.txt and
 * target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Pages app = new Pages();
        try {
            WebAxnActivity activity = app.start();
            // Returns after ten seconds even with no page, in which case the record shows whatever
            // is on screen then.
            Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
            View screen = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            Pages.texts(screen, texts);
            File folder = new File("target/start");
            // Creates target/start when needed; if it cannot be made, the write below throws.
            folder.mkdirs();
            Files.write(new File(folder, "screen.txt").toPath(), String.join("\n", texts).getBytes(StandardCharsets.UTF_8));
            // The bitmap takes the decor view's laid-out size. Native graphics mode makes draw
            // render real pixels into it.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(new File(folder, "screen.png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The screen shows:\n" + String.join("\n", texts));
        } finally {
            app.stop();
        }
    }
}
