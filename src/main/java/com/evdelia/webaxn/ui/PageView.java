package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.Configuration;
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
        scroller.setFillViewport(true);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(column, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return column;
    }

    public void setPageOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            requestLayout();
        }
    }

    public int getPageOrientation() {
        return orientation;
    }
}
