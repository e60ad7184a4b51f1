/*
 * Adds nothing to VideoView and has only the context constructor, so it cannot be inflated from
 * XML.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.widget.VideoView;

/**
 * The view of a page's video element. While it plays, ActionContext.getActiveElement() returns
 * it, and WebAxnActivity pauses it when the app goes to the background.
 */
public class VideoPlayerElement extends VideoView {

    public VideoPlayerElement(Context context) {
        super(context);
    }
}
