/*
 * A mutable holder for one Rect; rect starts null and must be set before sizes are resolved
 * against it.
 */
package com.evdelia.webaxn.ui;

import android.graphics.Rect;

/**
 * The area a page element is laid out in. Widths, heights and margins of the element are resolved
 * against the width and height of rect.
 */
public class LayoutBounds {
  public Rect rect;

  public LayoutBounds() {
  }
}
