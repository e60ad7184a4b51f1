/*
 * Wraps an EditText configured from a WidgetModel and adds it to the element's container in
 * onAttached, measuring it there so width and height hold real values afterwards. Gaining focus is
 * reported to the element listener along with the model. Looks come from TextStyle objects: the
 * template at construction, a state's style through setFieldState, and a background built from the
 * signature in bindData. enable and disable change the model's autoSize and pressed flags as well
 * as the field, so the model records whether the field was dimmed.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdelia.webaxn.utils.AppSettings;

import unnamed.TextStyle;
import unnamed.WidgetModel;

/**
 * Text input field (selection 3): an EditText showing model.value, with model.placeholder as its
 * hint, the template's text style, a password mask when model.mask is set and multiple lines when
 * model.multiline is. getValue is what the form submits. The code also calls it InputView,
 * InputField, EditField, TextFieldView and TextBlockView.
 */
public class InputElement extends BaseElement {

  private final WidgetModel model;
  private final LayoutBounds bounds;
  private final EditText field;
  private Drawable icon;

  public InputElement(Context context, WidgetModel model, LayoutBounds bounds) {
    super(context);
    this.model = model;
    this.bounds = bounds;
    field = new EditText(context);
    // The model rides on the field as its tag, so code holding only the view can reach it.
    field.setTag(model);
    if (!model.multiline) {
      field.setSingleLine();
    }
    if (model.mask != null) {
      // Only whether mask is null matters here; its content is not read.
      field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    if (model.maxLength > 0) {
      // Replaces any filters the field had; a maxLength of 0 or less means no limit.
      field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(model.maxLength)});
    }
    if (!TextUtils.isEmpty(model.language)) {
      field.setContentDescription(model.language);
    }
    field.setHint(model.placeholder);
    // Set after the length filter, so a longer model.value is cut to maxLength too.
    field.setText(model.value);
    themeColor = fixAlpha(AppSettings.getInstance(context).getThemeColor());
    field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus is reported, and only when a listener is set.
        if (hasFocus && listener != null) {
          listener.onElementFocused(InputElement.this.model);
        }
      }
    });
    if (model.template != null) {
      applyLook(model.template);
    }
    // Done last, after the template look, so a field that is not editable ends dimmed and disabled
    // whatever its look.
    if (!model.editable || model.readOnly) {
      disable();
    }
  }

  /** Text colour, size, typeface and background of a look (the template, or a field state's). */
  private void applyLook(TextStyle look) {
    if (look.hasColor()) {
      field.setTextColor(fixAlpha(look.getColor()));
    }
    if (look.hasFontSize()) {
      field.setTextSize(look.getFontSize());
    }
    if (look.getTypeface() != null) {
      field.setTypeface(look.getTypeface(), toStyleCode(look.getFontWeight()));
    }
    if (look.hasBackgroundColor()) {
      field.setBackgroundColor(fixAlpha(look.getBackgroundColor()));
    }
  }

  @Override
  public void onAttached() {
    // Without a container there is nothing to attach to, and width and height keep their old
    // values.
    if (container == null) {
      return;
    }
    if (style != null) {
      field.setPadding(style.left, style.top, style.right, style.bottom);
    }
    int width = model.resolveGridColumns(bounds.rect.width());
    // A negative grid width falls back to the bounds' width less the two resolved amounts, e.g.
    // 1080 - (40 + 20) = 1020.
    if (width < 0) {
      width = bounds.rect.width() - (model.resolveWidth(bounds.rect.width())
          + model.resolveMarginLeft(bounds.rect.width()));
    }
    // -2 is WRAP_CONTENT for the height.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2);
    params.setMargins(model.resolveWidth(bounds.rect.width()), model.resolveHeight(bounds.rect.width()),
        model.resolveMarginLeft(bounds.rect.width()), model.resolveMarginTop(bounds.rect.width()));
    container.addView(field, params);
    // Measured unconstrained right away so the height is known before the first layout pass.
    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    field.measure(unspecified, unspecified);
    this.width = width;
    this.height = field.getMeasuredHeight();
  }

  @Override
  public void onDetached() {
    if (container != null) {
      container.removeView(field);
    }
  }

  @Override
  public void bindData(WidgetModel data) {
    // Only a model with a signature changes the background, and a null drawable keeps the current
    // one.
    if (data.signature != null) {
      Drawable background = buildDrawable(data, 0, 0, false);
      if (background != null) {
        field.setBackground(background);
      }
    }
  }

  /** A required field left empty shows "msg.empty" and returns false. */
  @Override
  public boolean isVisible() {
    if (model.required && TextUtils.isEmpty(getValue())) {
      // The field's own error popup shows model.errorText in addition to the message.
      field.setError(model.errorText);
      com.evdelia.webaxn.utils.DrawableUtils.showMessage(context, "msg.empty");
      return false;
    }
    return true;
  }

  public boolean isOptional() {
    return !model.required;
  }

  public String getValue() {
    return field.getText().toString();
  }

  public String getText() {
    return getValue();
  }

  public void setValue(String value) {
    field.setText(value);
  }

  public void setText(String text) {
    setValue(text);
  }

  public void setHint(String hint) {
    field.setHint(hint);
  }

  public void setCursorPosition(int position) {
    // Clamped to the text length, since setSelection past the end throws.
    field.setSelection(Math.min(position, field.length()));
  }

  public boolean requestFocus() {
    return field.requestFocus();
  }

  /** Slot 3 shows the drawable at the end of the field; slot 5 takes the icon away. */
  public void setIcon(int slot, Drawable drawable) {
    // Any slot but 5 shows the drawable at the end, and a null drawable also clears it.
    icon = slot == 5 ? null : drawable;
    if (icon != null) {
      // setCompoundDrawablesRelative draws nothing for a drawable whose bounds were not set.
      icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    }
    field.setCompoundDrawablesRelative(null, null, icon, null);
  }

  /**
   * Gives the field the look of a state: FOCUS model.focusStyle, FILLED model.filledStyle, ERROR
   * model.errorStyle. With no state, a colour ("#RRGGBB") colours the field's line; with neither,
   * the field gets its template look back.
   */
  public void setFieldState(WidgetModel.FieldState state, String color) {
    TextStyle look = null;
    if (state == WidgetModel.FieldState.FOCUS) {
      look = model.focusStyle;
      // FOCUS also moves input focus to the field, which then reports it to the listener.
      field.requestFocus();
    } else if (state == WidgetModel.FieldState.FILLED) {
      look = model.filledStyle;
    } else if (state == WidgetModel.FieldState.ERROR) {
      look = model.errorStyle;
    }
    // A state whose style the model lacks falls through to the colour branch.
    if (look != null) {
      applyLook(look);
    } else if (color != null) {
      try {
        // mutate keeps the tint from spreading to other views sharing the same drawable state; a
        // colour string that cannot be parsed is logged and ignored.
        field.getBackground().mutate().setTint(Color.parseColor(color.trim()));
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    } else if (state == null) {
      // A fresh EditText's background brings back the platform's default line, undoing tints and
      // backgrounds from bindData.
      field.setBackground(new EditText(context).getBackground());
      if (model.template != null) {
        applyLook(model.template);
      }
    }
  }

  @Override
  public View getView() {
    return field;
  }

  @Override
  public WidgetModel getData() {
    return model;
  }

  @Override
  public void enable() {
    model.autoSize = true;
    field.setEnabled(true);
    // Alpha returns to full only if disable ran before, as model.pressed records.
    if (model.pressed) {
      setViewAlpha(field, opaqueAlpha);
      model.pressed = false;
    }
  }

  @Override
  public void disable() {
    model.autoSize = false;
    field.setEnabled(false);
    setViewAlpha(field, model.cornerRadius);
    // Records the dimming so that enable knows to restore the alpha.
    model.pressed = true;
  }
}
