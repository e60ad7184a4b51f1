/*
 * A FrameLayout that holds one child at a time: showPage wipes whatever is there and installs a
 * fresh ScrollView around a vertical column. Touch dispatch looks at that first child's tag for a
 * GestureDetector, so swipes are seen only once a detector is set as that tag. The orientation is
 * a stored value that asks for a new layout when it changes.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The activity's content: the splash while the app starts, then the page that is shown, whose
 * elements stand one under the other in a scrolling column.
 */
public class PageView extends FrameLayout {

    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public PageView(Context context) {
        super(context);
    }

    /** Takes the splash (or the page before) away and gives the column the new page's elements go into. */
    public LinearLayout showPage() {
        removeAllViews();
        ScrollView scroller = new ScrollView(getContext());
        // Filling the viewport stretches the column to the screen's height even when the page is
        // short.
        scroller.setFillViewport(true);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(column, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return column;
    }

    /**
     * Every touch on the page is shown first to the GestureDetector its view carries as tag (how
     * the page loader finds the page's swipes), then goes on to the elements as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every event without consuming it; the result of the normal dispatch is
        // what is returned.
        if (getChildCount() > 0 && getChildAt(0).getTag() instanceof GestureDetector) {
            ((GestureDetector) getChildAt(0).getTag()).onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public void setPageOrientation(int orientation) {
        // The same orientation again does nothing, which saves a layout pass.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            requestLayout();
        }
    }

    public int getPageOrientation() {
        return orientation;
    }
}
