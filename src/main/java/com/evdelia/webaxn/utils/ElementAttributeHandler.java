/*
 * Applies attributes parsed from a query string to one widget on the current document, then runs
 * an optional action. bind stores the page, parent screen, executor, queue and registry, replaces
 * the attribute map with the parse of queryData, and calls applyAttributes. applyAttributes
 * locates the widget named by the id attribute and sets an image drawable or an input field's icon
 * or state. It then always finishes with runAction, which reads the same attribute map and
 * collaborator fields, so it depends on bind having run. getInstance serves one shared instance.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import com.evdelia.webaxn.ui.ImageElement;
import com.evdelia.webaxn.ui.ImageElementView;
import com.evdelia.webaxn.ui.InputElement;
import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class ElementAttributeHandler {
    private static ElementAttributeHandler instance = null;
    private Context context;
    private PageLoader actionExecutor;
    private WidgetModel page;
    private FrameState parentScreen;
    private AppBundle actionQueue;
    private FormController pageRegistry;
    private HashMap<String, String> attributes;

    private ElementAttributeHandler(Context context) {
        this.context = context;
    }

    public static ElementAttributeHandler getInstance(Context context) {
        if (instance == null)
            instance = new ElementAttributeHandler(context);

        return instance;
    }

    /**
     * Both image steps use resimg with any extension cut off, so icon.png loads icon; the base
     * name trans marks the transparent case for input icons.
     */
    private void applyAttributes() {
        boolean isTrans = false;
        String compId = attributes.get("id");
        String resImageValue = attributes.get("resimg");
        if (!TextUtils.isEmpty(resImageValue)) {
            if (resImageValue.indexOf(".") != -1) {
                resImageValue = resImageValue.substring(0, resImageValue.indexOf("."));
            }
            if (resImageValue.equals("trans")) {
                isTrans = true;
            }
        }
        // Placeholder ids lose their dollar signs: $name$ and $name both become name, while an id
        // with no leading dollar sign is used unchanged.
        if (!TextUtils.isEmpty(compId) && compId.startsWith("$")) {
            int endPos = compId.length() > 1 && compId.endsWith("$") ? (compId.length() - 1) : compId.length();
            compId = compId.substring(1, endPos);
        }
        WidgetModel component = pageRegistry.getDocument().findWidget(compId, null);
        if (component != null && component.view != null) {
            // For image elements only resimg decides the outcome; without it they are left
            // unchanged.
            if (component.view instanceof ImageElementView && !TextUtils.isEmpty(resImageValue)) {
                ((ImageElementView) component.view).getImageView().setImageDrawable(DrawableUtils.loadDrawable(context, resImageValue));
            } else if (component.view instanceof ImageElement && !TextUtils.isEmpty(resImageValue)) {
                ((ImageElement) component.view).getImageView().setImageDrawable(DrawableUtils.loadDrawable(context, resImageValue));
            } else if (component.view instanceof InputElement && !TextUtils.isEmpty(resImageValue)) {
                InputElement inputText = (InputElement) component.view;
                if (!TextUtils.isEmpty(resImageValue)) {
                    // The trans image clears the icon by passing null instead of a drawable.
                    if (isTrans) {
                        inputText.setIcon(5, null);
                    } else {
                        inputText.setIcon(3, DrawableUtils.loadDrawable(context, resImageValue));
                    }
                }
            } else if (component.view instanceof InputElement) {
                // Reached for input fields with no resimg. focus, filled, error and normal are
                // checked in that order and only the first non-empty one is applied, so with both
                // focus and filled set only focus takes effect.
                InputElement inputText = (InputElement) component.view;
                if (!TextUtils.isEmpty(resImageValue)) {
                    if (isTrans) {
                        inputText.setIcon(5, null);
                    } else {
                        inputText.setIcon(3, DrawableUtils.loadDrawable(context, resImageValue));
                    }
                } else {
                    String focus;
                    String filled;
                    String error;
                    String normal;
                    if (!TextUtils.isEmpty(attributes.get("focus"))) {
                        focus = attributes.get("focus");
                        // A true value selects the predefined FOCUS state only when the widget has
                        // a focus style; otherwise, and for any other value, the raw attribute
                        // text is passed as the second argument.
                        if (focus.equalsIgnoreCase("true")) {
                            if (component.focusStyle != null) {
                                inputText.setFieldState(WidgetModel.FieldState.FOCUS, null);
                            } else {
                                inputText.setFieldState(null, focus);
                            }
                        } else {
                            inputText.setFieldState(null, focus);
                        }
                    } else if (!TextUtils.isEmpty(attributes.get("filled"))) {
                        filled = attributes.get("filled");
                        if (filled.equalsIgnoreCase("true")) {
                            if (component.filledStyle != null) {
                                inputText.setFieldState(WidgetModel.FieldState.FILLED, null);
                            } else {
                                inputText.setFieldState(null, filled);
                            }
                        } else {
                            inputText.setFieldState(null, filled);
                        }
                    } else if (!TextUtils.isEmpty(attributes.get("error"))) {
                        error = attributes.get("error");
                        if (error.equalsIgnoreCase("true")) {
                            if (component.errorStyle != null) {
                                inputText.setFieldState(WidgetModel.FieldState.ERROR, null);
                            } else {
                                inputText.setFieldState(null, error);
                            }
                        } else {
                            inputText.setFieldState(null, error);
                        }
                    } else if (!TextUtils.isEmpty(attributes.get("normal"))) {
                        // normal acts only on true, clearing the state by passing null for both
                        // arguments; any other normal value changes nothing.
                        normal = attributes.get("normal");
                        if (normal.equalsIgnoreCase("true")) {
                            inputText.setFieldState(null, null);
                        }
                    }
                }

            }
        }
        // The action runs whether or not the widget was found or changed.
        runAction();
    }

    /**
     * If handleLocalAction declines the action, it is parsed into a group, queued, and then executed. A
     * positive result flushes pending work.
     */
    public void runAction() {
        // attributes is assigned only in bind, so this must run after at least one bind.
        String action = attributes.get("action");
        if (!TextUtils.isEmpty(action)) {
            if (!actionExecutor.handleLocalAction(action, false, page, parentScreen, actionQueue, pageRegistry)) {
                // A group resolved from the action against the queue's current items is added
                // before loading.
                ElementGroup group = DrawableUtils.resolveElementGroup(action, actionQueue.getItems());
                if (group != null)
                    actionQueue.addItem(group);

                // The page key takes precedence over the parent screen key; with neither,
                // loadAction gets a null URL.
                String pageUrl = null;
                if (page != null)
                    pageUrl = page.key;
                else if (parentScreen != null)
                    pageUrl = parentScreen.key;

                // Dispatch follows only when loadAction reports more than zero queued items.
                int queued = actionExecutor.loadAction(action, false, false, actionQueue, false, false, pageUrl, pageRegistry);
                if (queued > 0) {
                    actionExecutor.dispatch();
                }
            }
        }
    }

    public void bind(WidgetModel page, FrameState parentScreen, PageLoader actionExecutor,
                     AppBundle actionQueue, FormController pageRegistry, String queryData) {
        this.page = page;
        this.parentScreen = parentScreen;
        this.actionExecutor = actionExecutor;
        this.actionQueue = actionQueue;
        this.pageRegistry = pageRegistry;

        if (attributes != null) {
            attributes.clear();
        }

        attributes = DrawableUtils.parseParams(queryData);

        applyAttributes();
    }
}
