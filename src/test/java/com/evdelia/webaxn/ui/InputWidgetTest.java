/*
 * Exercises input widgets on a Widgets test page: a text field, a slider that writes into a page
 * label, fling handling on a page, and a list loaded over HTTP that can be searched. Each test
 * builds a WidgetModel, attaches the widget and drives it through views or listener calls. It then
 * asserts on what is shown, on the model-derived state, and on the strings the page listener
 * records in w.told.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdelia.webaxn.utils.AppSettings;
import com.sun.net.httpserver.HttpServer;
import com.widgeconsumer.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppBundle;
import unnamed.TextStyle;
import unnamed.ViewModel;
import unnamed.WidgetModel;

/** Widgets that take input: text field, slider writing into a page label, page swipe, searchable list. */
@RunWith(RobolectricTestRunner.class)
public class InputWidgetTest {

    /**
     * Attaches an InputElement with the shared bounds and calls onAttached before bindData, so the
     * EditText exists when the value and hint are bound.
     */
    private InputElement field(Widgets w, WidgetModel model) {
        InputElement field = w.attach(new InputElement(w.activity, model, w.bounds));
        field.onAttached();
        field.bindData(model);
        return field;
    }

    @Test
    public void aTextFieldShowsItsValueAndHintTakesTypingAndReportsFocus() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.name = "msisdn";
        model.value = "0803";
        model.placeholder = "Phone number";
        InputElement field = field(w, model);

        EditText shown = (EditText) w.page.getChildAt(0);
        assertEquals("0803", shown.getText().toString());
        assertEquals("Phone number", shown.getHint().toString());
        shown.requestFocus();
        // Gaining focus is reported as "focus" plus the model's name.
        assertEquals(List.of("focus msisdn"), w.told);
        shown.setText("08031234567");
        // getValue reads the text currently in the EditText, not the model's original value.
        assertEquals("08031234567", field.getValue());
        field.setCursorPosition(4);
        assertEquals(4, shown.getSelectionStart());
    }

    @Test
    public void aRequiredEmptyFieldSaysSoAndStateLooksComeFromTheModel() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.required = true;
        // Gives the ERROR state a distinct background colour, which is checked below.
        model.errorStyle = new TextStyle(w.activity, 1.0f);
        model.errorStyle.setBackgroundColor(0xFFFFE0E0);
        InputElement field = field(w, model);
        // The message is stored after the field is built but before isVisible, which reads it when
        // it shows the alert.
        AppSettings.getInstance(w.activity).setProperty("msg.empty", "Please fill in this field");

        // A required field with no value fails the check and raises an alert with the stored
        // message.
        assertFalse(field.isVisible());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please fill in this field", shadowOf(alert).getMessage().toString());
        field.setFieldState(WidgetModel.FieldState.ERROR, null);
        assertEquals(0xFFFFE0E0, ((ColorDrawable) field.getView().getBackground()).getColor());
        field.setIcon(3, new ColorDrawable(0xFF000000));
        field.setIcon(5, null);
        // After these two setIcon calls, the end slot (index 2) of the relative compound drawables
        // is empty.
        assertNull(((EditText) field.getView()).getCompoundDrawablesRelative()[2]);
        field.setValue("42");
        // Once the field holds a value, the required check passes.
        assertTrue(field.isVisible());
    }

    @Test
    public void aSliderWritesItsValueWithItsSuffixIntoTheNamedLabel() {
        Widgets w = new Widgets();
        ViewModel page = new ViewModel();
        WidgetModel labelModel = w.model("amount");
        // The label is found by this url, which matches the slider's format value.
        labelModel.url = "amount";
        page.fields.add(labelModel);
        TextElement label = new TextElement(w.activity, "");
        label.setModel(labelModel);
        w.attach(label).addToParent(w.bounds);

        WidgetModel model = w.model(null);
        // The numbers below fit a minimum of 5 and a suffix ".%" taken from the hint, a maximum of
        // 200 from the placeholder, and a start value of 50 from bounds[0].
        model.hint = "5.%";
        model.placeholder = "200";
        model.format = "amount";
        model.bounds = new int[]{50};
        model.cornerRadius = 0.4f;
        SliderWidget slider = w.attach(new SliderWidget(w.activity, model, page));
        slider.attachSlider(w.bounds);
        slider.bindData(model);
        assertEquals("50.%", label.getText());

        SeekBar bar = (SeekBar) ((ViewGroup) slider.getView()).getChildAt(0);
        // The SeekBar runs from 0 to the span of the range: 200 − 5 = 195.
        assertEquals(195, bar.getMax());
        bar.setProgress(120);
        // Progress 120 maps back to 120 + 5 = 125, which is also what the label shows.
        assertEquals(125, slider.getProgress());
        assertEquals("125.%", ((TextView) ((ViewGroup) label.getView()).getChildAt(0)).getText().toString());
        slider.disable();
        // When disabled, the slider is faded to the model's cornerRadius value of 0.4.
        assertEquals(0.4f, slider.getView().getAlpha(), 0f);
    }

    @Test
    public void aFastSwipeRunsThePageActionForItsDirection() {
        Widgets w = new Widgets();
        ViewModel page = new ViewModel();
        page.events.put("leftswipe", "next");
        page.events.put("rightswipe", "back");
        // The page's events map turns swipe directions into action names, and w receives them as
        // "event" plus the name.
        SwipeListener swipe = new SwipeListener(page, w, new AppBundle(w.activity));
        long t = SystemClock.uptimeMillis();
        MotionEvent from = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0);
        // A leftward fling (x 300 to 200, velocity −900) fires "leftswipe", which maps to "next".
        // The rightward one below fires "rightswipe", which maps to "back".
        swipe.onFling(from, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 100, 0), -900, 0);
        swipe.onFling(from, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 100, 0), 900, 0);
        assertEquals(List.of("event next", "event back"), w.told);
    }

    /**
     * Polls up to 200 times, 20 ms apart, for about 4 s. Each pass idles the main looper so
     * results posted from the background load reach the adapter. On timeout it returns quietly and
     * the caller's assertion reports the failure.
     */
    private static void await(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aSearchListLoadsItsEntriesFiltersThemAsTheUserTypesAndReportsThePick() throws Exception {
        byte[] json = "{\"list\":[{\"id\":\"LOS\",\"name\":\"Lagos\"},{\"id\":\"ABV\",\"name\":\"Abuja\"},{\"id\":\"KAN\",\"name\":\"Kano\"}]}"
                .getBytes(StandardCharsets.UTF_8);
        // Binds to loopback on port 0 so the system picks a free port, which is read back for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /cities gets the same three-entry JSON body with status 200.
        server.createContext("/cities", exchange -> {
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        try {
            Widgets w = new Widgets();
            WidgetModel model = w.model("city");
            // The list's source URL is carried in the model's key.
            model.key = "http://127.0.0.1:" + server.getAddress().getPort() + "/cities";
            WidgetNode node = new WidgetNode(w.activity);
            node.item = model;
            AbsoluteLayout absolute = w.absolute();
            SearchableListWidget search = w.attach(new SearchableListWidget(w.activity, model, node, null));
            search.setContainer(absolute);
            search.measureLayout(new AbsoluteLayout.LayoutParams(480, 400, 0, 0), w.bounds);
            search.onAttached();
            search.bindData(model);

            ListView list = search.getView().findViewById(R.id.list_view);
            await(list, 3);
            assertEquals(3, list.getAdapter().getCount());
            ((EditText) search.getView().findViewById(R.id.inputSearch)).setText("ano");
            await(list, 1);
            TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.product_name);
            assertEquals("Kano", row.getText().toString());
            // Picking the filtered row reports "click city", and the selected value becomes the
            // entry's id rather than its name.
            list.performItemClick(row, 0, 0);
            assertEquals(List.of("click city"), w.told);
            assertEquals("KAN", search.getSelectedValue());
            ((EditText) search.getView().findViewById(R.id.inputSearch)).setText("");
            await(list, 3);
            assertEquals("KAN", search.getSelectedValue());
        } finally {
            // Stopped in finally so the server is released even when an assertion fails.
            server.stop(0);
        }
    }
}
