package com.evdelia.webaxn.ui;

import android.media.MediaPlayer;

/**
 * The player of a page's audio element. While it plays, ActionContext.getActiveElement() returns
 * it, and WebAxnActivity pauses it when the app goes to the background.
 */
public class MediaPlayerElement extends MediaPlayer {
}
