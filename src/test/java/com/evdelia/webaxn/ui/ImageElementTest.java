/*
 * Builds image widgets on a Widgets test page, binds them to WidgetModel instances and checks the
 * result. It covers plain and flow images, a frame animation, an empty signature field and a
 * drawing field. The checks look at the drawables and captions shown, the highlight while pressed,
 * validation messages, and the strings the page listener records in w.told.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelia.webaxn.utils.AppSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.WidgetModel;

/** Images, their frame animation, and the signature / drawing fields. */
@RunWith(RobolectricTestRunner.class)
public class ImageElementTest {

    /**
     * Places an ImageElement into an absolute layout with a 480x800 style rect, using wrap-content
     * params (-2) at the origin. It calls onAttached before bindData, which is the order the
     * animation test relies on to find its frames running.
     */
    private ImageElement show(Widgets w, WidgetModel model) {
        AbsoluteLayout absolute = w.absolute();
        WidgetNode node = new WidgetNode(w.activity);
        node.item = model;
        node.style.rect.set(0, 0, 480, 800);
        ImageElement image = w.attach(new ImageElement(w.activity, model, node));
        image.setContainer(absolute);
        image.layoutWithBounds(new AbsoluteLayout.LayoutParams(-2, -2, 0, 0), node.style);
        image.onAttached();
        image.bindData(model);
        return image;
    }

    @Test
    public void anImageShowsItsPictureAndCaptionAndATapReachesTheListener() {
        Widgets w = new Widgets();
        WidgetModel model = w.model("Offers");
        model.imageData = Widgets.png(40, 20);
        model.value = "offers";
        ImageElement image = show(w, model);

        assertNotNull(image.getImageView().getDrawable());
        // The shown view is a group; child 1 holds the caption text.
        ViewGroup shown = (ViewGroup) image.getView();
        assertEquals("Offers", ((TextView) shown.getChildAt(1)).getText().toString());
        shown.performClick();
        // A tap on the image is recorded by the page listener as "click" followed by the model's
        // content.
        assertEquals(List.of("click Offers"), w.told);
        // Bound to another model, it shows that model's picture.
        WidgetModel next = w.model("Offers");
        next.imageData = Widgets.png(30, 60);
        image.bindData(next);
        // The second picture is 30 wide rather than the first one's 40, so this width shows the
        // drawable was replaced on rebinding.
        assertEquals(30, ((BitmapDrawable) image.getImageView().getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anImageWithAnAnimationSpecRunsItsFramesOnceAttached() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.imageData = Widgets.png(40, 40);
        // The first part of the suffix becomes each frame's duration, asserted as 100 below. The
        // title lists three semicolon-separated frame images, giving three frames.
        model.suffix = "100;false";
        model.title = "splashloader1.png;splashloader2.png;splashloader3.png";
        model.url = "loader";
        ImageElement image = show(w, model);

        // The frames are set as the image view's background, not as its drawable.
        AnimationDrawable frames = (AnimationDrawable) image.getImageView().getBackground();
        assertEquals(3, frames.getNumberOfFrames());
        assertEquals(100, frames.getDuration(0));
        assertTrue(frames.isRunning());
    }

    @Test
    public void aFlowImageShowsItsCaptionAndATapOnAnActionImageReportsTheModel() {
        Widgets w = new Widgets();
        WidgetModel model = w.model("Help");
        model.imageData = Widgets.png(30, 30);
        // The format value is what the tap reports, as "action help".
        model.format = "help";
        ImageElementView image = flow(w, model);

        ViewGroup shown = (ViewGroup) w.page.getChildAt(0);
        assertNotNull(image.getImageView().getDrawable());
        assertEquals("Help", ((TextView) shown.getChildAt(1)).getText().toString());
        shown.performClick();
        assertEquals(List.of("action help"), w.told);
        // One whose model has no template is built the same way.
        model.template = null;
        flow(w, model);
        assertEquals(2, w.page.getChildCount());
    }

    /**
     * Builds a flow image in this order: caption, bindData, onAttached, onBind with no parent, and
     * finally applyElement with the model.
     */
    private ImageElementView flow(Widgets w, WidgetModel model) {
        ImageElementView image = w.attach(new ImageElementView(w.activity, model, w.bounds));
        image.setCaption(model.content);
        image.bindData(model);
        image.onAttached();
        image.onBind(null, w.bounds);
        image.applyElement(model);
        return image;
    }


    @Test
    public void anEmptySignatureFieldShowsItsTapHintLightsUpWhilePressedAndSaysItIsEmpty() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        // The template key "signature" is what makes this field behave as a signature field in the
        // checks below.
        model.template.setKey("signature");
        WidgetNode node = new WidgetNode(w.activity);
        node.style.rect.set(0, 0, 480, 800);
        ClickableImageView field = w.attach(new ClickableImageView(w.activity, model, node));
        field.onAttached();
        field.bindData(model);

        View shown = w.page.getChildAt(0);
        // With no image data yet, child 0 still shows a drawable: the tap hint.
        assertNotNull(((ImageView) ((ViewGroup) shown).getChildAt(0)).getDrawable());
        Widgets.touch(shown, MotionEvent.ACTION_DOWN);
        // While the finger is down, the background is a solid ColorDrawable in the field's
        // themeColor.
        assertEquals(field.themeColor, ((ColorDrawable) shown.getBackground()).getColor());
        // Its view carries no model; the highlight still goes once the finger lifts.
        Widgets.touch(shown, MotionEvent.ACTION_UP);
        assertNull(shown.getBackground());
        // The empty-field message must be stored before isVisible runs. isVisible reports the
        // field as not valid and shows an alert with this text.
        AppSettings.getInstance(w.activity).setProperty("msg.DrawEmpty", "Please sign here");
        assertFalse(field.isVisible());
        assertEquals("Please sign here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aDrawingFieldShowsItsImageInItsBoxAndReportsItsModel() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.imageData = Widgets.png(20, 10);
        ImageWidgetView field = w.attach(new ImageWidgetView(w.activity, model, w.bounds));
        field.onAttached();
        field.bindData(model);

        assertEquals(model, field.getData());
        // The field's box is sized from the bounds it was built with, giving a layout width of 200
        // px.
        assertEquals(200, w.page.getChildAt(0).getLayoutParams().width);
        assertNotNull(((ImageView) ((ViewGroup) w.page.getChildAt(0)).getChildAt(0)).getDrawable());
    }
}
