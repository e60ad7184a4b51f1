/*
 * Holds one shared set of context and collaborator references plus an attribute map, created on
 * the first getInstance call.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class StateHolder {
    private static StateHolder instance = null;
    private Context context;
    private PageLoader actionExecutor;
    private WidgetModel page;
    private FrameState parentScreen;
    private AppBundle actionQueue;
    private FormController pageRegistry;
    private HashMap<String, String> attributes;

    private StateHolder(Context context) {
        this.context = context;
    }

    public static StateHolder getInstance(Context context) {
        if (instance == null)
            instance = new StateHolder(context);

        return instance;
    }

    /**
     * Clears and drops the attribute map and nulls every reference and the shared instance, so the
     * next getInstance builds a new holder with whatever context it is given.
     */
    public void reset() {
        if (instance != null)
            instance = null;

        if (attributes != null) {
            attributes.clear();
            attributes = null;
        }

        context = null;
        actionExecutor = null;
        page = null;
        parentScreen = null;
        pageRegistry = null;
        actionQueue = null;
    }
}
