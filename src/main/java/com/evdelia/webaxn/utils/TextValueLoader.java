/*
 * Shows a text value taken from a parsed query string, where the value can be literal or read from
 * a widget or document variable. bind stores the collaborators, resets text to null and calls
 * loadText. loadText parses queryData, resolves the text attribute through resolveValue,
 * URI-decodes it and passes it to DelayedLauncher.show. getInstance gives one shared instance;
 * release drops it and clears the held references.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import com.evdelia.webaxn.ui.ImageTextElement;
import com.evdelia.webaxn.ui.InputElement;
import com.evdelia.webaxn.ui.TextElement;
import com.evdelia.webaxn.ui.TextImageCell;
import unnamed.AppBundle;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class TextValueLoader {

    private static TextValueLoader instance = null;
    private Context context;
    private String text;
    private PageLoader actionExecutor;
    private WidgetModel page;
    private FrameState parentScreen;
    private FormController pageRegistry;
    private HashMap<String, String> attributes;
    private AppBundle actionQueue;

    private TextValueLoader(Context context) {
        this.context = context;
    }

    public static TextValueLoader getInstance(Context context) {
        if (instance == null) {
            instance = new TextValueLoader(context);
        }
        return instance;
    }

    public void showText() {
        DelayedLauncher.show(context, text);
    }

    /**
     * With empty queryData or no parsed attributes the stored text is left as is, so a direct call
     * can show the previous text again, while bind has just reset it to null.
     */
    public void loadText(String queryData) {
        if (!TextUtils.isEmpty(queryData)) {
            if (attributes != null) {
                attributes.clear();
            }
            attributes = DrawableUtils.parseParams(queryData);
            if (attributes.size() > 0) {
                text = resolveValue(attributes.get("text"));
                // Decoding runs after resolution, so percent-escapes in a widget's text are
                // decoded too; a%20b shows as a b.
                text = Uri.decode(text);
            }
        }
        showText();
    }

    public void bind(WidgetModel page, FrameState parentScreen, PageLoader actionExecutor,
                     AppBundle actionQueue, FormController pageRegistry, String queryData) {
        this.page = page;
        this.parentScreen = parentScreen;
        this.actionExecutor = actionExecutor;
        this.actionQueue = actionQueue;
        this.pageRegistry = pageRegistry;
        this.text = null;
        loadText(queryData);
    }

    /**
     * Returns null for null input and literal values unchanged; only a value wrapped in dollar
     * signs is a lookup, with $name$ searching the document for the widget name.
     */
    public String resolveValue(String value) {
        String elementValue = null;
        if (value != null) {
            if (value.length() > 1 && value.startsWith("$") && value.endsWith("$")) {
                int endPos = value.endsWith("$") ? (value.length() - 1) : value.length();
                String compId = value.substring(1, endPos);
                if (pageRegistry.getDocument() != null) {
                    WidgetModel component = pageRegistry.getDocument().findWidget(compId, null);
                    if (component != null && component.view != null) {
                        // Input fields supply their current text; text and image-text views supply
                        // the model's content, and any other view type yields null.
                        if (component.view instanceof InputElement) {
                            elementValue = ((InputElement) component.view).getText();
                        } else if (component.view instanceof InputElement) {
                            elementValue = ((InputElement) component.view).getText();
                        } else if (component.view instanceof TextImageCell) {
                            elementValue = component.content;
                        } else if (component.view instanceof ImageTextElement) {
                            elementValue = component.content;
                        } else if (component.view instanceof TextElement) {
                            elementValue = component.content;
                        }
                    } else if (pageRegistry.getDocument().variables != null) {
                        // Document variables are consulted only when no widget with a view matches
                        // the name, and null is returned when the document itself is missing.
                        elementValue = pageRegistry.getDocument().variables.get(compId);
                    }
                }
            } else {
                elementValue = value;
            }
        }
        return elementValue;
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
        pageRegistry = null;
        actionQueue = null;
    }
}
