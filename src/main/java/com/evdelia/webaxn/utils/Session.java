/*
 * Gathers everything FormSerializer needs for one page request into public fields. The device is
 * described by a nested record that starts at scale 1 and zero sizes.
 */
package com.evdelia.webaxn.utils;

import java.util.Vector;

import unnamed.FormController;

/**
 * What one page request sends: the session header values, the device, the form whose widgets are
 * read and the bindings (one entry each) of the submitted fields. FormSerializer writes it.
 */
public class Session {

    public FormController pageState;
    public Vector<BindingSpec> specs;
    public byte[] tokenBytes;
    public byte[] keyBytes;
    public String appTitle;
    public String serverUrl;
    public String deviceLocale;
    public boolean hasIntro;
    public int appType;
    /**
     * Created with the session, so device is never null unless it is replaced.
     */
    public Device device = new Device();

    /**
     * The device as the server sees it: its label, screen size in pixels, the scale that divides
     * them, a count and a title.
     */
    public static class Device {
        /**
         * Starts at 1, so sizes divided by it stay as they are until a real scale is set.
         */
        public float scale = 1.0f;
        public String label;
        public String title;
        public int width;
        public int height;
        public int count;

        public float getScale() {
            return scale;
        }

        public String getLabel() {
            return label;
        }

        public String getTitle() {
            return title;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getCount() {
            return count;
        }
    }
}
