package com.evdelia.webaxn.ui;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A page's busy indicator. PhoneStateReceiver hides it when a call comes in.
 */
public class LoadingView extends ProgressBar {

    public LoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
