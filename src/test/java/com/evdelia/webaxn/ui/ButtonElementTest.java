package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WidgetModel;

@RunWith(RobolectricTestRunner.class)
public class ButtonElementTest {

    @Test
    public void aButtonShowsItsTextAndATapReachesTheListener() {
        Widgets w = new Widgets();
        WidgetModel model = w.model("Pay now");
        ButtonElement button = w.attach(new ButtonElement(w.activity, model, w.bounds));
        button.onAttached();
        button.onBind(null, w.bounds);
        button.bindData(model);

        Button view = (Button) w.page.getChildAt(0);
        assertEquals("Pay now", view.getText().toString());
        view.performClick();
        assertEquals(List.of("click Pay now"), w.told);
    }
}
