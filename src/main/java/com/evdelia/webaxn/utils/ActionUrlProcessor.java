/*
 * Turns an action string into parameter updates and an optional action run. processActionUrl first
 * stores the executor, queue, registry, page and parent screen in fields. It then splits the
 * string into semicolon-separated key=value pairs plus an optional action segment and resolves
 * $field$ placeholders against the registry's document. Each parameter is written into the
 * settings map and applied, and finally the action goes to the executor. getInstance returns one
 * shared instance; release drops that instance and clears the held references.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.evdelia.webaxn.ui.ActionContext;
import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.SettingsStore;
import unnamed.WidgetModel;

public class ActionUrlProcessor {
    private String url;
    private static ActionUrlProcessor instance = null;
    private Context context;
    private PageLoader actionExecutor;
    private WidgetModel page;
    private FrameState parentScreen;
    private AppBundle actionQueue;
    private FormController pageRegistry;

    private ActionUrlProcessor(Context context) {
        this.context = context;
    }

    /**
     * While an instance exists, the context passed on later calls is ignored and only the first
     * call's context is kept.
     */
    public static ActionUrlProcessor getInstance(Context context) {
        if (instance == null)
            instance = new ActionUrlProcessor(context);

        return instance;
    }

    public void release() {
        if (instance != null)
            instance = null;

        context = null;
        actionExecutor = null;
        page = null;
        actionQueue = null;
        parentScreen = null;
        pageRegistry = null;
    }

    public void processActionUrl(String actionUrl, PageLoader actionExecutor,
                                 AppBundle actionQueue, FormController pageRegistry,
                                 WidgetModel page, FrameState parentScreen, ActionContext actionContext) {

        this.actionExecutor = actionExecutor;
        this.actionQueue = actionQueue;
        this.pageRegistry = pageRegistry;
        this.page = page;
        this.parentScreen = parentScreen;

        // If both are null, url is null.
        if (this.page != null)
            this.url = this.page.key;
        else if (this.parentScreen != null)
            this.url = this.parentScreen.key;
        else
            this.url = null;

        if (!TextUtils.isEmpty(actionUrl)) {
            int pos;
            HashMap<String, String> settings = SettingsStore.getInstance(context).getValues();
            LinkedHashMap<String, String> queryParams = new LinkedHashMap<String, String>();

            String actionValue = null;
            if (!TextUtils.isEmpty(actionUrl)) {
                // A leading action= means the whole string is the action: for action=go the value
                // is go and no pairs remain, since the empty remainder splits into one entry with
                // no equals sign.
                if (actionUrl.startsWith("action=")) {
                    actionValue = actionUrl.substring(7, actionUrl.length());
                    actionUrl = "";
                } else {
                    // Everything after &action= becomes the action, semicolons included; for
                    // a=1;b=2&action=go the action is go and a=1;b=2 is left to split.
                    pos = actionUrl.indexOf("&action=");
                    if (pos != -1) {
                        actionValue = actionUrl.substring(pos + 8, actionUrl.length());
                        actionUrl = actionUrl.substring(0, pos).trim();
                    }
                }

                String[] pairs = actionUrl.split(";");
                for (String pair : pairs) {
                    pos = pair.indexOf("=");
                    if (pair == null || pos == -1)
                        continue;

                    // Keys are trimmed but values are kept as written; a repeated key keeps its
                    // first position and its last value.
                    String key = pair.substring(0, pos).trim();
                    String value = pair.substring(pos + 1, pair.length());
                    if (key == null || value == null)
                        continue;

                    queryParams.put(key, value);
                }

                // A non-empty trailing action replaces any action pair found in the list.
                if (!TextUtils.isEmpty(actionValue))
                    queryParams.put("action", actionValue);

                if (queryParams.size() > 0) {
                    for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                        String name = entry.getKey();
                        if (name.equals("action"))
                            continue;

                        String value = entry.getValue();
                        // A value wrapped in dollar signs names a field: $ total $ resolves the
                        // trimmed name total through resolveTemplate.
                        if (!TextUtils.isEmpty(value) && value.length() > 1 && value.startsWith("$") && value.endsWith("$")) {
                            String fieldName = value.substring(1, value.length() - 1).trim();
                            value = DrawableUtils.resolveTemplate(this.pageRegistry.getDocument(), fieldName, actionContext, true);
                        }

                        // The static enabled flag gates both the settings write and the action run
                        // below; it is set back to true at the end of every call that parsed at
                        // least one pair.
                        if (DrawableUtils.enabled) {
                            settings.put(name, value);
                            DrawableUtils.applyParam(context, actionContext, name, value, this.actionExecutor, false);
                        }
                    }

                    String action = queryParams.get("action");
                    if (!TextUtils.isEmpty(action)) {
                        // The action reaches the loader only when handleLocalAction returns false;
                        // a matching element group is queued first, and dispatch runs only when
                        // loadAction reports queued work.
                        if (DrawableUtils.enabled && !this.actionExecutor.handleLocalAction(action, false, this.page, this.parentScreen, this.actionQueue, this.pageRegistry)) {
                            ElementGroup group = DrawableUtils.resolveElementGroup(action, this.actionQueue.getItems());
                            if (group != null)
                                this.actionQueue.addItem(group);

                            int queued = this.actionExecutor.loadAction(action, false, false, this.actionQueue, false, false, this.url, this.pageRegistry);
                            if (queued > 0) {
                                this.actionExecutor.dispatch();
                            }
                        }
                    }
                    queryParams.clear();
                    DrawableUtils.enabled = true;
                }
            }
        }

    }
}
