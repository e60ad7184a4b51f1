package com.evdelia.webaxn.utils;

/**
 * The app's shared static state and helpers: actions, permissions, dialogs and drawables.
 */
public class DrawableUtils {

    // ---- transport ----

    // ---- widgets ----

    // ---- activity ----

    // ---- commands ----

    // ---- device ----

}
