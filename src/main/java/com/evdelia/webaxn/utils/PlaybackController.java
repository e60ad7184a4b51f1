/*
 * Lets the activity drive page media through its lifecycle without knowing which player is behind
 * it.
 */
package com.evdelia.webaxn.utils;

/**
 * What plays media on the current page (ActionContext.getPlaybackController()); WebAxnActivity
 * pauses it in the background, resumes it in front and stops it when destroyed.
 */
public interface PlaybackController {
    void pause();

    void resume();

    void stop();
}
