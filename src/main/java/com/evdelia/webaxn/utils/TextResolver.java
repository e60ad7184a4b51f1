/*
 * Turns a "text" parameter into a string and hands it to DelayedLauncher.launchText. init stores
 * the page objects and calls load, which parses the key and resolves its text through resolve;
 * commit then launches that text. resolve reads pageManager, so init must come first. commit uses
 * whatever the last load produced.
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
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class TextResolver {
    // single instance of this class
    private static TextResolver instance;

    private Context context;
    private PageLoader pageOwner;
    private WidgetModel page;
    private FrameState descriptor;
    private AppBundle pageList;
    private FormController pageManager;

    private HashMap<String, String> params;
    private String resolvedText;

    private TextResolver(Context context) {
        this.context = context;
    }

    /**
     * The first Context passed in is kept until reset drops the instance.
     */
    public static TextResolver getInstance(Context context) {
        if (instance == null)
            instance = new TextResolver(context);
        return instance;
    }

    /**
     * Launches the text from the last load, which is null if that key had no usable text.
     */
    public void commit() {
        DelayedLauncher.launchText(context, resolvedText);
    }

    /**
     * An empty key leaves the earlier params and text in place. Otherwise the text is reset, so a
     * key without a text value gives null.
     */
    public void load(String key) {
        if (!TextUtils.isEmpty(key)) {
            if (params != null)
                params.clear();
            params = DrawableUtils.parseParams(key);
            resolvedText = null;
            if (params.size() > 0)
                resolvedText = resolve(params.get("text"));
        }
    }

    public void init(WidgetModel page, FrameState descriptor, PageLoader pageOwner,
                     AppBundle pageList, FormController pageManager, String key) {
        this.page = page;
        this.descriptor = descriptor;
        this.pageOwner = pageOwner;
        this.pageList = pageList;
        this.pageManager = pageManager;
        resolvedText = null;
        load(key);
    }

    /**
     * Text of the form $name$ is looked up, and anything else, including a lone "$", is returned
     * as is. A widget with an InputElement view gives its current text, and a text or image-text
     * cell gives its content. Any other view gives null. With no widget or no view, the document
     * variable is used, or null if none. Null also comes back when there is no document.
     */
    public String resolve(String original) {
        String result = null;
        if (!TextUtils.isEmpty(original)) {
            if (original.length() > 1 && original.startsWith("$") && original.endsWith("$")) {
                String key = original.substring(1, original.length() - 1);
                if (pageManager.getDocument() != null) {
                    WidgetModel pageObj = pageManager.getDocument().findWidget(key, null);
                    if (pageObj == null || pageObj.view == null) {
                        if (pageManager.getDocument().variables != null) {
                            result = pageManager.getDocument().variables.get(key);
                        }
                    } else {
                        Object view = pageObj.view;
                        if (view instanceof InputElement) {
                            InputElement input = (InputElement) view;
                            result = input.getText();
                        } else if (view instanceof InputElement) {
                            InputElement input = (InputElement) view;
                            result = input.getText();
                        } else if (view instanceof TextImageCell ||
                                view instanceof ImageTextElement ||
                                view instanceof TextElement) {
                            result = pageObj.content;
                        }
                    }
                }
            } else {
                result = original;
            }
        }
        return result;
    }

    /**
     * Clears the shared instance and this object's references, so the next getInstance builds a
     * fresh one with a new Context.
     */
    public void reset() {
        if (instance != null)
            instance = null;

        if (params != null) {
            params.clear();
            params = null;
        }

        context = null;
        pageOwner = null;
        page = null;
        descriptor = null;
        pageList = null;
        pageManager = null;
    }
}
