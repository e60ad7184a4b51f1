/*
 * Element tests use one of these. The constructor builds and sets up a plain Activity with the app
 * theme, with a vertical LinearLayout as its content, and sets bounds to 480 by 800 to match
 * layout(). A test makes a WidgetModel with model(), builds an element from it and passes it to
 * attach(), then may add it to page or to an absolute() layout. layout(), touch() and png() then
 * give it size, touches and image bytes. This object is every attached element's listener, so each
 * callback appends one line to told, and a test compares told with the callbacks it expects, in
 * order.
 */
package com.evdelia.webaxn.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import unnamed.OptionItem;
import unnamed.TextStyle;
import unnamed.WidgetModel;

/** What the widget tests share: a shown page, models as the page builder makes them, a listener that records. */
class Widgets implements DrawableUtils.SelectionListener {

    final Activity activity;
    final LinearLayout page;
    final LayoutBounds bounds = new LayoutBounds();
    final List<String> told = new ArrayList<>();

    Widgets() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before any element exists, so views made later with this activity
        // resolve the app's styles.
        activity.setTheme(R.style.MyAppTheme);
        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(page);
        bounds.rect = new Rect(0, 0, 480, 800);
    }

    WidgetModel model(String content) {
        WidgetModel model = new WidgetModel(1.0f);
        model.content = content;
        model.template = new TextStyle(activity, 1.0f);
        return model;
    }

    static OptionItem option(String key, String label) {
        OptionItem option = new OptionItem();
        option.key = key;
        option.label = label;
        // value copies the key, not the label: option("m", "Monthly") has value "m".
        option.value = key;
        return option;
    }

    /** Creates nothing itself: links the element to the page as the page builder does. */
    <T extends BaseElement> T attach(T element) {
        // The model's view points back at the element, which code reading model.view relies on,
        // such as the activity test's walk over a scope. The listener and container are set before
        // the test drives the element.
        element.getData().view = element;
        element.setListener(this);
        element.setContainer(page);
        return element;
    }

    android.widget.AbsoluteLayout absolute() {
        android.widget.AbsoluteLayout absolute = new android.widget.AbsoluteLayout(activity);
        page.addView(absolute);
        return absolute;
    }

    static byte[] png(int width, int height) {
        // Encodes a blank ARGB_8888 bitmap of the given size as PNG. The quality of 100 is
        // ignored, since PNG is lossless.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void touch(android.view.View view, int action) {
        long t = android.os.SystemClock.uptimeMillis();
        // The down time and event time are the same instant, and the event lands at (5, 5) inside
        // the view with meta state 0.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    void layout() {
        // Measures and places page at 480 by 800, the same area as bounds.rect.
        page.measure(480, 800);
        page.layout(0, 0, 480, 800);
    }

    /**
     * Each entry starts with a word naming the callback; for example, a click on an element whose
     * content is Home adds "click Home".
     */
    @Override public void onElementClick(BaseElement element) { told.add("click " + element.getData().content); }
    @Override public void onModelClick(WidgetModel model) { told.add("action " + model.format); }
    @Override public void onItemSelected(BaseElement element, String value, WidgetModel model) { told.add("value " + value); }
    @Override public void onStateChanged(BaseElement element) { told.add("changed"); }
    @Override public void onValidate(boolean checked, WidgetModel model) { told.add("validate " + checked); }
    @Override public void runScript(String script, WidgetModel model) { told.add("script " + script); }
    @Override public void onElementFocused(WidgetModel model) { told.add("focus " + model.name); }
    @Override public void onEvent(unnamed.ViewModel page, String action, unnamed.AppBundle bundle) { told.add("event " + action); }
}
