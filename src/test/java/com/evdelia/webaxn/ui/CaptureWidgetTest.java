package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evdelia.webaxn.utils.AppSettings;

import unnamed.WidgetModel;

/** The signature / drawing fields (ClickableImageView, ImageWidgetView). */
@RunWith(RobolectricTestRunner.class)
public class CaptureWidgetTest {

    @Test
    public void anEmptySignatureFieldShowsItsTapHintLightsUpWhilePressedAndSaysItIsEmpty() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.template.setKey("signature");
        WidgetNode node = new WidgetNode(w.activity);
        node.style.rect.set(0, 0, 480, 800);
        ClickableImageView field = w.attach(new ClickableImageView(w.activity, model, node));
        field.onAttached();
        field.bindData(model);

        View shown = w.page.getChildAt(0);
        assertNotNull(((ImageView) ((ViewGroup) shown).getChildAt(0)).getDrawable());
        long t = SystemClock.uptimeMillis();
        field.touchListener.onTouch(shown, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(field.themeColor, ((ColorDrawable) shown.getBackground()).getColor());
        // Its view carries no model; the highlight still goes once the finger lifts.
        field.touchListener.onTouch(shown, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertNull(shown.getBackground());
        AppSettings.getInstance(w.activity).setProperty("msg.DrawEmpty", "Please sign here");
        assertFalse(field.isVisible());
        assertEquals("Please sign here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aDrawingFieldShowsItsImageInItsBoxAndReportsItsModel() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.imageData = TextElementTest.png(20, 10);
        ImageWidgetView field = w.attach(new ImageWidgetView(w.activity, model, w.bounds));
        field.onAttached();
        field.bindData(model);

        assertEquals(model, field.getData());
        assertEquals(200, w.page.getChildAt(0).getLayoutParams().width);
        assertNotNull(((ImageView) ((ViewGroup) w.page.getChildAt(0)).getChildAt(0)).getDrawable());
    }
}
