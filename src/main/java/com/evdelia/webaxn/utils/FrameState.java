package com.evdelia.webaxn.utils;

/**
 * The frame (page part) an action comes from, handed with it to the command handlers.
 */
public class FrameState {

    /** The frame's page key, sent with the request the action makes. */
    public String key;
    /** The URL the frame was loaded from. */
    public String url;
}
