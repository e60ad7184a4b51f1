/*
 * Abstract base for choice elements; it adds nothing to BaseElement but its constructor.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;

/**
 * A page element of selection 1. When its content is empty the touch highlight goes on its parent
 * (see BaseElement's touch listener).
 */
public abstract class ChoiceItem extends BaseElement {

  public ChoiceItem(Context context) {
    super(context);
  }
}
