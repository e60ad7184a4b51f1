/*
 * Checks the text-based elements ButtonElement, TextElement, ImageTextElement, TextImageCell and
 * BackgroundImageView, each built alone on a Widgets fixture. A test makes a model, attaches the
 * element and calls its setup steps in the order it needs: attach, style, add to parent or lay
 * out, bind. It then reads the Android views, colours and drawables produced, and what the
 * listener recorded after a tap. The cell helper links a cell, a WidgetNode and their model, so
 * that cells sharing one model can be tested together.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WidgetModel;

/** Text label, icon row, button, list cells and separator. */
@RunWith(RobolectricTestRunner.class)
public class TextElementTest {

    @Test
    public void aButtonShowsItsTextAndATapReachesTheListener() {
        Widgets w = new Widgets();
        WidgetModel model = w.model("Pay now");
        // The button is attached, then onAttached, onBind and bindData are called in that order
        // before its view is read.
        ButtonElement button = w.attach(new ButtonElement(w.activity, model, w.bounds));
        button.onAttached();
        button.onBind(null, w.bounds);
        button.bindData(model);

        TextView view = (TextView) w.page.getChildAt(0);
        assertEquals("Pay now", view.getText().toString());
        view.performClick();
        // The recorded entry is click followed by the text the model was made with.
        assertEquals(List.of("click Pay now"), w.told);
        // A picture asked for narrower, with no height given, is still scaled.
        model.signature = Widgets.png(40, 20);
        // A width of 20 with height 0 shrinks the 40 by 20 picture to 20 wide.
        assertEquals(20, shownWidth(button.buildDrawable(model, 20, 0, true).getCurrent()));
    }

    @Test
    public void aLabelShowsItsStyledTextAlignedBothWaysAndReportsATap() {
        Widgets w = new Widgets();
        WidgetModel model = w.model("balance");
        model.alignX = "R";
        model.alignY = "M";
        model.template.setColor(0xFF336699);
        TextElement label = new TextElement(w.activity, "Balance: 10");
        // setModel comes before attach and applyStyle, and addToParent before onBind.
        label.setModel(model);
        w.attach(label);
        label.applyStyle(model);
        label.setClickable(true);
        label.addToParent(w.bounds);
        label.onBind(null, w.bounds);

        // The label sits in a container on the page, so the text view is that container's first
        // child.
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
        row.setImage(Widgets.png(24, 24));
        row.setClickable(true);
        row.addToParent(w.bounds);

        // The page holds a container, which holds a row with the image first and the text second.
        ViewGroup shown = (ViewGroup) ((ViewGroup) w.page.getChildAt(0)).getChildAt(0);
        assertTrue(shown.getChildAt(0) instanceof ImageView);
        assertEquals("Top up", ((TextView) shown.getChildAt(1)).getText().toString());
        // An unset grid width (-2) falls back to the page width.
        assertEquals(480, w.page.getChildAt(0).getLayoutParams().width);
        // The tap goes to the outer container and still reaches the listener with the model's
        // text.
        w.page.getChildAt(0).performClick();
        assertEquals(List.of("click topup"), w.told);
    }

    private TextImageCell cell(Widgets w, AbsoluteLayout row, WidgetModel model, String text, int x) {
        // The node points at the model and at the cell, and is added to the model's listeners, so
        // both cells made on one model are reached through it.
        WidgetNode node = new WidgetNode(w.activity);
        node.item = model;
        TextImageCell cell = w.attach(new TextImageCell(w.activity, model, text, node));
        node.view = cell;
        model.listeners.add(node);
        cell.setContainer(row);
        cell.bindStyle(model);
        cell.setClickable(true);
        cell.bindData(model);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT; each cell is 240 wide at x, on the row's top
        // edge.
        cell.layoutChildren(new AbsoluteLayout.LayoutParams(240, -2, x, 0));
        // onAttached comes last, after style, data and layout are set.
        cell.onAttached();
        return cell;
    }

    @Test
    public void theCellsOfOneItemLightUpTogetherWhileTouchedAndATapReachesTheListener() {
        Widgets w = new Widgets();
        AbsoluteLayout row = w.absolute();
        WidgetModel item = w.model("airtime");
        item.selection = 2;
        TextImageCell name = cell(w, row, item, "Airtime", 0);
        // Two cells of one item side by side, at x 0 and x 240.
        TextImageCell price = cell(w, row, item, "500", 240);

        assertEquals("500", ((TextView) ((ViewGroup) price.getView()).getChildAt(1)).getText().toString());
        // Pressing the first cell gives both cells the first cell's theme colour as their
        // background.
        Widgets.touch(name.getView(), MotionEvent.ACTION_DOWN);
        assertEquals(name.themeColor, ((ColorDrawable) name.getView().getBackground()).getColor());
        assertEquals(name.themeColor, ((ColorDrawable) price.getView().getBackground()).getColor());
        Widgets.touch(name.getView(), MotionEvent.ACTION_UP);
        // Lifting the finger removes the highlight, leaving no background on the second cell.
        assertNull(price.getView().getBackground());
        price.getView().performClick();
        assertEquals(List.of("click airtime"), w.told);
    }

    @Test
    public void aMultiLineCellKeepsAllItsLinesAndACellNeedsNoTemplate() {
        Widgets w = new Widgets();
        WidgetModel item = w.model("note");
        item.selection = 27;
        item.template = null;
        TextImageCell cell = cell(w, w.absolute(), item, "Valid till\n31 Dec\n", 0);
        // The trailing newline is dropped and the inner one kept.
        assertEquals("Valid till\n31 Dec", ((TextView) ((ViewGroup) cell.getView()).getChildAt(1)).getText().toString());
        Widgets.touch(cell.getView(), MotionEvent.ACTION_DOWN);
        assertEquals(cell.themeColor, ((ColorDrawable) cell.getView().getBackground()).getColor());
    }

    @Test
    public void aRowAndACellKeepTheirTextWhenTheirPictureDoesNotDecodeAndAnUnderlinedCellMayHaveNoText() {
        Widgets w = new Widgets();
        // Undecodable bytes give no bitmap, as on a device.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Three bytes that cannot decode as a picture, used for both the row and the cell.
        byte[] broken = { 1, 2, 3 };
        ImageTextElement row = new ImageTextElement(w.activity, "Top up");
        row.setModel(w.model("topup"));
        w.attach(row);
        row.setImage(broken);
        row.addToParent(w.bounds);
        // The text is still the row's second child, even though no picture could be shown.
        assertEquals("Top up", ((TextView) ((ViewGroup) ((ViewGroup) w.page.getChildAt(0)).getChildAt(0)).getChildAt(1)).getText().toString());

        WidgetModel item = w.model("airtime");
        item.imageData = broken;
        TextImageCell cell = cell(w, w.absolute(), item, "Airtime", 0);
        assertEquals("Airtime", ((TextView) ((ViewGroup) cell.getView()).getChildAt(1)).getText().toString());
        WidgetModel bare = w.model(null);
        bare.template.setFontWeight(4);
        // A model made with no name and a cell given null text show an empty string.
        TextImageCell empty = cell(w, w.absolute(), bare, null, 0);
        assertEquals("", ((TextView) ((ViewGroup) empty.getView()).getChildAt(1)).getText().toString());
    }

    private static int shownWidth(android.graphics.drawable.Drawable drawable) {
        // Throws ClassCastException unless the drawable is a BitmapDrawable.
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    @Test
    public void iconsAndBackgroundsKeepToTheirOwnNamesAndARebindShowsTheNewModel() {
        Widgets w = new Widgets();
        WidgetModel model = w.model("Top up");
        model.scrollDirection = "search";
        model.transition = "empty";
        ImageTextElement row = new ImageTextElement(w.activity, "Top up");
        row.setModel(model);
        w.attach(row);
        row.setImage(null);
        WidgetModel line = w.model(null);
        line.transition = "empty";
        BackgroundImageView bar = w.attach(new BackgroundImageView(w.activity, line, w.bounds));
        bar.onAttached();
        bar.bindData(line);
        // With no picture on the model, the background is 16 wide. Binding a model with a 20 by 10
        // picture then replaces it with one 20 wide.
        assertEquals(16, shownWidth(bar.getView().getBackground()));
        WidgetModel picture = w.model(null);
        picture.signature = Widgets.png(20, 10);
        bar.bindData(picture);
        assertEquals(20, shownWidth(bar.getView().getBackground()));

        // A cell's background picture comes back once a touch ends.
        WidgetModel item = w.model("airtime");
        item.scrollDirection = "geofence_not";
        item.transition = "offbg";
        TextImageCell cell = cell(w, w.absolute(), item, "Airtime", 0);
        Widgets.touch(cell.getView(), MotionEvent.ACTION_DOWN);
        Widgets.touch(cell.getView(), MotionEvent.ACTION_UP);
        // After a press and release, the icon is 24 wide and the background picture is 32 wide
        // again.
        assertEquals(24, shownWidth(((ImageView) ((ViewGroup) cell.getView()).getChildAt(0)).getDrawable()));
        assertEquals(32, shownWidth(cell.getView().getBackground()));
    }

    @Test
    public void aSeparatorIsABarOfTheTemplateColourAsThickAsItsSize() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.template.setColor(0xFF00AA00);
        model.template.setFontSize(15);
        BackgroundImageView bar = w.attach(new BackgroundImageView(w.activity, model, w.bounds));
        bar.onAttached();
        bar.bindData(model);

        View shown = w.page.getChildAt(0);
        // The bar's background is the template colour as a plain ColorDrawable.
        assertEquals(0xFF00AA00, ((ColorDrawable) shown.getBackground()).getColor());
        // A font size of 15 gives a bar with a minimum height of 3.
        assertEquals(3, shown.getMinimumHeight());
    }
}
