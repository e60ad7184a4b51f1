package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppBundle;
import unnamed.ViewModel;
import unnamed.WidgetModel;

/** Widgets that act on their page: the slider writes into a label, a swipe runs a page event. */
@RunWith(RobolectricTestRunner.class)
public class PageWidgetTest {

    @Test
    public void aSliderWritesItsValueWithItsSuffixIntoTheNamedLabel() {
        Widgets w = new Widgets();
        ViewModel page = new ViewModel();
        WidgetModel labelModel = w.model("amount");
        labelModel.url = "amount";
        page.fields.add(labelModel);
        TextElement label = new TextElement(w.activity, "");
        label.setModel(labelModel);
        w.attach(label).addToParent(w.bounds);

        WidgetModel model = w.model(null);
        model.hint = "5.%";
        model.placeholder = "200";
        model.format = "amount";
        model.bounds = new int[]{50};
        SliderWidget slider = w.attach(new SliderWidget(w.activity, model, page));
        slider.attachSlider(w.bounds);
        slider.bindData(model);
        assertEquals("50.%", label.getText());

        SeekBar bar = (SeekBar) ((ViewGroup) slider.getView()).getChildAt(0);
        assertEquals(195, bar.getMax());
        bar.setProgress(120);
        assertEquals(125, slider.getProgress());
        assertEquals("125.%", ((TextView) ((ViewGroup) label.getView()).getChildAt(0)).getText().toString());
    }

    @Test
    public void aFastSwipeRunsThePageActionForItsDirection() {
        Widgets w = new Widgets();
        ViewModel page = new ViewModel();
        page.events.put("leftswipe", "next");
        page.events.put("rightswipe", "back");
        SwipeListener swipe = new SwipeListener(page, w, new AppBundle());
        long t = SystemClock.uptimeMillis();
        MotionEvent from = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0);
        swipe.onFling(from, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 100, 0), -900, 0);
        swipe.onFling(from, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 100, 0), 900, 0);
        swipe.onFling(from, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 280, 100, 0), -900, 0);
        assertEquals(List.of("event next", "event back"), w.told);
    }
}
