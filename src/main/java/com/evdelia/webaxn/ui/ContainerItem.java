/*
 * An InputElement under another name; getContent returns the element itself, so the value sent is
 * the text field's.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;

import unnamed.WidgetModel;

/**
 * A container element (selection 36) whose content is a text field; the form sends what the
 * field holds.
 */
public class ContainerItem extends InputElement {

    public ContainerItem(Context context, WidgetModel model, LayoutBounds bounds) {
        super(context, model, bounds);
    }

    public InputElement getContent() {
        return this;
    }
}
