/*
 * An ImageView whose picture follows the shape of its background, set up once in the constructor.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * An ImageView for elements with a renderer: the image is clipped to the outline of the view's
 * background, the shape the renderer draws, so rounded corners also round the picture.
 */
public class BitmapImageView extends ImageView {

  public BitmapImageView(Context context) {
    super(context);
    setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    // Clipping needs this flag as well as the outline provider; without it the outline only shapes
    // shadows.
    setClipToOutline(true);
  }
}
