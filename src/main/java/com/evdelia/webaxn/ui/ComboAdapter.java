/*
 * Styles each entry view the ArrayAdapter builds, both in the closed box (getView) and in the open
 * list (getDropDownView), through one shared style step. Only the closed box gets the width. Text
 * colour, size and typeface come from the model's template, and each is applied only when the
 * template defines it.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.WidgetModel;

/**
 * The entries of a drop-down (SpinnerField), drawn in the text style of its model's template,
 * right-aligned when rtl is set. A positive width fixes the width of the closed box.
 */
public class ComboAdapter extends ArrayAdapter<String> {

  private final WidgetModel model;
  private final int width;
  private final boolean rtl;

  public ComboAdapter(Context context, WidgetModel model, int layout, ArrayList<String> items,
      int width, boolean rtl) {
    super(context, layout, items);
    this.model = model;
    this.width = width;
    this.rtl = rtl;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    if (width > 0) {
      // Applied as a minimum width, so a longer entry can still widen the box.
      view.setMinimumWidth(width);
    }
    return style(view);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return style(super.getDropDownView(position, convertView, parent));
  }

  private View style(View view) {
    // Views whose layout root is not a TextView are returned unstyled.
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // Set on every call because recycled views come back from other positions.
      text.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
      if (model.template != null) {
        if (model.template.hasColor()) {
          text.setTextColor(BaseElement.fixAlpha(model.template.getColor()));
        }
        if (model.template.hasFontSize()) {
          text.setTextSize(model.template.getFontSize());
        }
        if (model.template.getTypeface() != null) {
          text.setTypeface(model.template.getTypeface(),
              BaseElement.toStyleCode(model.template.getFontWeight()));
        }
      }
    }
    return view;
  }
}
