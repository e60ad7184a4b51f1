/*
 * A ProgressBar whose hide() takes it out of the layout with GONE rather than only making it
 * invisible; only the three-argument constructor exists, so it is created from code.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A page's busy indicator (PageLoader's loading bar, the page's AppBundle.getActiveView()).
 * PhoneStateReceiver hides it when a call comes in.
 */
public class LoadingView extends ProgressBar {

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
