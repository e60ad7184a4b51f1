/*
 * Runs a page action string. execute stores the current screen, frame, view and app state, parses
 * the string into parameters, reads step and limit and resolves the target. It then either lets
 * PageLoader handle the action locally or queues it for loading and dispatch. resolveVariable and
 * advanceStep read appState, step and limit, so they rely on execute having set those first. One
 * shared instance serves every call.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.ImageTextElement;
import com.evdelia.webaxn.ui.InputElement;
import com.evdelia.webaxn.ui.TextElement;
import com.evdelia.webaxn.ui.TextImageCell;

import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class PageActionHandler {

    private static PageActionHandler instance;

    private Context context;

    private FormController appState;
    private AppBundle viewState;
    private FrameState frameState;
    private WidgetModel screenState;
    private PageLoader actionHandler;

    private HashMap<String, String> params;

    /**
     * Reset and refilled by each execute; step and limit default to 0 when missing or not
     * integers.
     */
    public String target;
    public int limit;
    public int step;

    private PageActionHandler(Context context){
        this.context = context;
    }

    public static PageActionHandler getInstance(Context context){
        if(instance == null) {
            instance = new PageActionHandler(context);
        }

        return instance;
    }

    /**
     * Steps a numeric string toward limit and clamps it there. With limit 10 and step 3, "4"
     * becomes "7", "9" becomes "10" and "15" becomes "10". Empty counts as 0, non-numeric text is
     * returned unchanged, and value must be non-null.
     */
    public String advanceStep(String value) {
        int i = 0;
        try {
            if (!value.equals("")) {
                i =  Integer.parseInt(value);
            }

            if (i < limit) {
                i += step;
            }

            if (i > limit) {
                i = limit;
            }

            value = String.valueOf(i);
        } catch (NumberFormatException e) {
        }
        return value;
    }


    public String resolveVariable(String value) {
        if (!TextUtils.isEmpty(value)) {
            // only values wrapped in '$' are looked up, anything else is returned as is
            if (value.length() < 2 || !value.startsWith("$") || !value.endsWith("$")) {
                return value;
            }

            // For example, "$count$" is looked up as count, and "$$" gives an empty name.
            String name = value.substring(1, value.length() - 1);

            WidgetModel widget = null;

            if(appState.getDocument() != null) {
                widget = appState.getDocument().findWidget(name, null);
                if(widget != null && widget.view != null) {
                    // Input fields are advanced in place: the new value is written back and the
                    // cursor moved to its end, so resolving the same variable twice steps it
                    // twice.
                    if (widget.view instanceof InputElement) {
                        InputElement input = ((InputElement) widget.view);
                        value = advanceStep(input.getValue());
                        input.setValue(value);
                        input.setCursorPosition(value.length());
                        return value;
                    }else if (widget.view instanceof InputElement) {
                        InputElement input = ((InputElement) widget.view);
                        value = advanceStep(input.getValue());
                        input.setValue(value);
                        input.setCursorPosition(value.length());
                        return value;
                    }else if(widget.view instanceof TextImageCell
                            || widget.view instanceof ImageTextElement
                            || widget.view instanceof TextElement) {
                        return widget.content;
                    }
                }else if (appState.getDocument().variables != null) {
                    return appState.getDocument().variables.get(name);
                }
            }
        }

        // Also reached for null or empty input, so an empty string resolves to null.
        return null;
    }

    public void execute(WidgetModel screenState, FrameState frameState, PageLoader actionHandler, AppBundle viewState, FormController appState, String action) {
        this.screenState = screenState;
        this.frameState = frameState;
        this.actionHandler = actionHandler;
        this.viewState = viewState;
        this.appState = appState;

        this.target = null;
        this.limit = 0;
        this.step = 0;

        if (params != null) {
            params.clear();
        }

        params = DrawableUtils.parseParams(action);

        try {
            step = Integer.parseInt(params.get("step"));
        } catch (Exception e) {
        }
        try {
            limit = Integer.parseInt(params.get("limit"));
        } catch (Exception e) {
        }

        target = resolveVariable(params.get("target"));
        // From here on, action means the parsed action parameter, not the raw string.
        action = params.get("action");

        if (!TextUtils.isEmpty(action)) {

            // A RELAYOUT_FLAG of "1" in the document variables suppresses every action.
            if(appState.getDocument().variables != null && appState.getDocument().variables.get("RELAYOUT_FLAG") != null && appState.getDocument().variables.get("RELAYOUT_FLAG").equals("1")){
                return;
            }

            if (!actionHandler.handleLocalAction(action, false, this.screenState, this.frameState, this.viewState, this.appState)) {
                String contextKey = null;

                // The screen's key is preferred over the frame's; with neither, loading gets a
                // null key.
                if (this.screenState != null) {
                    contextKey = this.screenState.key;
                } else if (this.frameState != null) {
                    contextKey = this.frameState.key;
                }



                ElementGroup bundle = DrawableUtils.resolveElementGroup(action, this.viewState.getItems());
                if (bundle != null) {
                    this.viewState.addItem(bundle);
                }

                // Dispatch runs only when loadAction returns a positive count.
                if(actionHandler.loadAction(action, false, false, this.viewState, false, false, contextKey, appState) > 0){
                    actionHandler.dispatch();
                }
            }
        }
    }



}
