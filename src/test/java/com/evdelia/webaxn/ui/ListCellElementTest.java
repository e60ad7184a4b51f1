package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WidgetModel;

/** The list cell (TextImageCell) and the separator (BackgroundImageView). */
@RunWith(RobolectricTestRunner.class)
public class ListCellElementTest {

    private TextImageCell cell(Widgets w, AbsoluteLayout row, WidgetModel model, String text, int x) {
        WidgetNode node = new WidgetNode(w.activity);
        node.item = model;
        TextImageCell cell = w.attach(new TextImageCell(w.activity, model, text, node));
        node.view = cell;
        model.listeners.add(node);
        cell.setContainer(row);
        cell.bindStyle(model);
        cell.setClickable(true);
        cell.bindData(model);
        cell.layoutChildren(new AbsoluteLayout.LayoutParams(240, -2, x, 0));
        cell.onAttached();
        return cell;
    }

    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    @Test
    public void theCellsOfOneItemLightUpTogetherWhileTouchedAndATapReachesTheListener() {
        Widgets w = new Widgets();
        AbsoluteLayout row = new AbsoluteLayout(w.activity);
        w.page.addView(row);
        WidgetModel item = w.model("airtime");
        item.selection = 2;
        TextImageCell name = cell(w, row, item, "Airtime", 0);
        TextImageCell price = cell(w, row, item, "500", 240);

        assertEquals("500", textOf(price));
        touch(name.getView(), MotionEvent.ACTION_DOWN);
        assertEquals(name.themeColor, ((ColorDrawable) name.getView().getBackground()).getColor());
        assertEquals(name.themeColor, ((ColorDrawable) price.getView().getBackground()).getColor());
        touch(name.getView(), MotionEvent.ACTION_UP);
        assertNull(price.getView().getBackground());
        price.getView().performClick();
        assertEquals(List.of("click airtime"), w.told);
    }

    private static String textOf(TextImageCell cell) {
        android.view.ViewGroup view = (android.view.ViewGroup) cell.getView();
        return ((TextView) view.getChildAt(1)).getText().toString();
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
        assertEquals(0xFF00AA00, ((ColorDrawable) shown.getBackground()).getColor());
        assertEquals(3, shown.getMinimumHeight());
    }
}
