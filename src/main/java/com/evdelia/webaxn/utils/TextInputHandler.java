/*
 * Moves input focus to a named field and then runs an optional action, both driven by a parsed
 * query string. bind stores the collaborators, replaces the attribute map and focuses the input
 * widget named by id with the cursor at the end of its text. It then passes any action attribute
 * to the executor. getInstance gives one shared instance, and release drops it and clears every
 * held reference.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import com.evdelia.webaxn.ui.InputElement;
import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class TextInputHandler {
    private static TextInputHandler instance = null;
    private Context context;
    private PageLoader actionExecutor;
    private WidgetModel page;
    private FrameState parentScreen;
    private AppBundle actionQueue;
    private FormController pageRegistry;
    private HashMap<String, String> attributes;

    private TextInputHandler(Context context) {
        this.context = context;
    }

    public static TextInputHandler getInstance(Context context) {
        if (instance == null)
            instance = new TextInputHandler(context);

        return instance;
    }

    public void release() {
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
        actionQueue = null;
        pageRegistry = null;
    }

    public void bind(WidgetModel page, FrameState parentScreen, PageLoader actionExecutor,
                     AppBundle actionQueue, FormController pageRegistry, String queryData) {
        this.page = page;
        this.parentScreen = parentScreen;
        this.actionExecutor = actionExecutor;
        this.actionQueue = actionQueue;
        this.pageRegistry = pageRegistry;

        if (attributes != null)
            attributes.clear();

        attributes = DrawableUtils.parseParams(queryData);


        // The widget lookup is skipped when nothing was parsed or the registry has no document;
        // the action step below still runs.
        if (attributes.size() > 0 && pageRegistry.getDocument() != null) {
            String compId = attributes.get("id");
            if (!TextUtils.isEmpty(compId)) {
                // Only an id wrapped on both sides loses its dollar signs: $name$ becomes name,
                // but $name is looked up as written.
                if (compId.length() > 1 && compId.startsWith("$") && compId.endsWith("$")) {
                    compId = compId.substring(1, compId.length() - 1);
                }
                WidgetModel component = pageRegistry.getDocument().findWidget(compId, null);
                if (component != null && component.view != null) {
                    // Placing the cursor at the text length puts it after the last character, so
                    // for hello it lands at 5.
                    if (component.view instanceof InputElement) {
                        ((InputElement) component.view).requestFocus();
                        ((InputElement) component.view).setCursorPosition(((InputElement) component.view).getText().length());
                    } else if (component.view instanceof InputElement) {
                        ((InputElement) component.view).requestFocus();
                        ((InputElement) component.view).setCursorPosition(((InputElement) component.view).getText().length());
                    }
                }
            }
        }

        String action = attributes.get("action");
        if (!TextUtils.isEmpty(action)) {
            // A locally handled action stops here. Otherwise a matching element group is queued
            // and the action is loaded with the page key, or else the parent screen key, as its
            // URL; dispatch follows only when some work was queued.
            if (!actionExecutor.handleLocalAction(action, false, page, parentScreen, actionQueue, pageRegistry)) {
                ElementGroup group = DrawableUtils.resolveElementGroup(action, actionQueue.getItems());
                if (group != null)
                    actionQueue.addItem(group);

                String pageUrl = null;
                if (page != null)
                    pageUrl = page.key;
                else if (parentScreen != null)
                    pageUrl = parentScreen.key;

                int queued = actionExecutor.loadAction(action, false, false, actionQueue, false, false, pageUrl, pageRegistry);
                if (queued > 0) {
                    actionExecutor.dispatch();
                }
            }
        }
    }
}
