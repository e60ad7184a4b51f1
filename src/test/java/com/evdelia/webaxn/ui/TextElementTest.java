package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WidgetModel;

@RunWith(RobolectricTestRunner.class)
public class TextElementTest {

    @Test
    public void aLabelShowsItsStyledTextAlignedBothWaysAndReportsATap() {
        Widgets w = new Widgets();
        WidgetModel model = w.model("balance");
        model.alignX = "R";
        model.alignY = "M";
        model.template.setColor(0xFF336699);
        TextElement label = new TextElement(w.activity, "Balance: 10");
        label.setModel(model);
        w.attach(label);
        label.applyStyle(model);
        label.setClickable(true);
        label.addToParent(w.bounds);
        label.onBind(null, w.bounds);

        TextView text = (TextView) ((ViewGroup) w.page.getChildAt(0)).getChildAt(0);
        assertEquals("Balance: 10", text.getText().toString());
        assertEquals(0xFF336699, text.getCurrentTextColor());
        // alignY, not alignX, gives the vertical part; the horizontal part stays.
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, text.getGravity());
        text.performClick();
        assertEquals(List.of("click balance"), w.told);
    }

    @Test
    public void anIconRowShowsImageAndTextAcrossTheWidthAndReportsATap() {
        Widgets w = new Widgets();
        WidgetModel model = w.model("topup");
        model.title = "topup-icon";
        ImageTextElement row = new ImageTextElement(w.activity, "Top up");
        row.setModel(model);
        w.attach(row);
        row.setImage(png(24, 24));
        row.setClickable(true);
        row.addToParent(w.bounds);

        ViewGroup shown = (ViewGroup) ((ViewGroup) w.page.getChildAt(0)).getChildAt(0);
        assertTrue(shown.getChildAt(0) instanceof ImageView);
        assertEquals("Top up", ((TextView) shown.getChildAt(1)).getText().toString());
        // An unset grid width (-2) falls back to the page width.
        assertEquals(480, w.page.getChildAt(0).getLayoutParams().width);
        w.page.getChildAt(0).performClick();
        assertEquals(List.of("click topup"), w.told);
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
