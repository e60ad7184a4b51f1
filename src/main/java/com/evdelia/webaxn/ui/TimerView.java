/*
 * Shows the time as a text label. The label changes only when refresh() runs, and each call
 * formats the current clock.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.WidgetModel;

/**
 * A timer element (selection 30): a label showing the time in the model's format ("HH:mm:ss"
 * when it has none), brought up to date each time the page's form refreshes its timers.
 */
public class TimerView extends TextElement {

    public TimerView(Context context, WidgetModel model) {
        super(context);
        setModel(model);
    }

    public void refresh() {
        // Each call builds a new formatter from the model's format, or the default, and the device
        // locale.
        setText(new SimpleDateFormat(model.format != null ? model.format : "HH:mm:ss", Locale.getDefault())
                .format(new Date()));
    }
}
