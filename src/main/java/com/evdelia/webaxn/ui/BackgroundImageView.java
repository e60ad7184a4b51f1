/*
 * Wraps a bare LinearLayout that serves only as a painted background strip for a WidgetModel. The
 * constructor gives it a first look: either a drawable built from the model's renderer or a flat
 * template color, plus a minimum height stepped by font size. bindData later replaces that look
 * with a bitmap through loadBackground, and BitmapCache shares decoded bitmaps so the same name or
 * key is decoded once. onAttached adds the layout to the inherited parent container, and only does
 * so when that container is set.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;

import unnamed.WidgetModel;

public class BackgroundImageView extends BaseElement {
	private LinearLayout container = null;
	private WidgetModel element = null;
	private LayoutBounds layout = null;

	public BackgroundImageView(Context context, WidgetModel element,
			LayoutBounds layout) {
		super(context);
		this.element = element;
		this.layout = layout;

		// The font size is truncated to int before the steps below, so 10.9 counts as 10.
		int size = (int) element.template.getFontSize();
		int style = element.template.getColor();

		container = new LinearLayout(this.context);
		
		if (this.element.dimension != null) {
			android.support.v4.view.ViewCompat.setElevation(container, this.element.dimension.getScale());
		}

		// A renderer takes priority over the template color, and the color is then only passed
		// into the drawable. Without a renderer, the color is applied only when the template has
		// one.
		if (element.renderer != null) {
			bgColor = style;
			this.element.renderer.setHeight(height);
			backgroundDrawable = DrawableUtils.createBackground(element.renderer,
					this.bgColor);
			container.setBackgroundDrawable(backgroundDrawable);
		} else {
			if (element.template.hasColor()) {
				container.setBackgroundColor(fixAlpha(style));
			}
		}

		// The steps map size to a minimum height: 0–10 gives 2, 11–20 gives 3, 21–30 gives 4, and
		// a negative size or anything above 30 gives 1. For example, 25 yields 4.
		if (size >= 0 && size <= 10) {
			container.setMinimumHeight(2);
		} else if (size > 10 && size <= 20) {
			container.setMinimumHeight(3);
		} else if (size > 20 && size <= 30) {
			container.setMinimumHeight(4);
		} else {
			container.setMinimumHeight(1);
		}
	}

	@Override
	public void bindData(WidgetModel element) {
		// The drawable name and cache key are read from the bound model, as the bytes are.
		this.element = element;
		loadBackground(element.signature);
	}

	public void loadBackground(byte[] imageData) {

		AppContext.getInstance(context).getDisplayInfo().refresh(context);

		int resId = 0;

		// getIdentifier returns 0 for a name with no matching drawable, which sends the call to
		// the byte-array branch.
		if (!TextUtils.isEmpty(element.transition)) {
			resId = context.getResources().getIdentifier(element.transition,
					"drawable", context.getPackageName());
		}

		try {
			if (resId > 0) {
				// Resource bitmaps are cached under the drawable name. Only a successful decode is
				// stored, so a failed one is tried again on the next call.
				Bitmap bitmap = BitmapCache.getInstance(context).get(
						element.transition);

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(
							context.getResources(), resId);

					if (bitmap != null) {
						BitmapCache.getInstance(context).put(
								element.transition, bitmap);
					}
				}

				// A bitmap decoded from a compiled nine-patch resource carries a chunk, and
				// drawing it as a NinePatchDrawable keeps its stretch regions. The empty Rect
				// means no padding.
				if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
					backgroundDrawable = new NinePatchDrawable(bitmap,
							bitmap.getNinePatchChunk(), new Rect(), null);
				} else {
					backgroundDrawable = new BitmapDrawable(bitmap);
				}

				container.setBackgroundDrawable(backgroundDrawable);
			} else {
				// With no resource and no bytes, the earlier background stays as it was.
				if (imageData == null)
					return;

				// Byte-array images are cached under the model's cacheKey, not the bytes, so two
				// models that share a key share one bitmap whatever their data.
				Bitmap bitmap = BitmapCache.getInstance(context).get(
						element.cacheKey);

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeByteArray(imageData, 0,
							imageData.length);

					if (bitmap != null) {
						BitmapCache.getInstance(context).put(element.cacheKey,
								bitmap);
					}
				}

				// Display in std size.
				bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

				if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
					backgroundDrawable = new NinePatchDrawable(bitmap,
							bitmap.getNinePatchChunk(), new Rect(), null);
				} else {
					backgroundDrawable = new BitmapDrawable(bitmap);
				}

				container.setBackgroundDrawable(backgroundDrawable);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setElement(WidgetModel element) {
		this.element = element;
	}

	@Override
	public View getView() {
		return container;
	}

	@Override
	public void onAttached() {
		// setMargins takes left, top, right and bottom in that order. Each value comes from the
		// model, resolved against the layout rect's width.
		if (super.container != null) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			layoutParams.setMargins(
					element.resolveWidth(layout.rect.width()),
					element.resolveHeight(layout.rect.width()),
					element.resolveMarginLeft(layout.rect.width()),
					element.resolveMarginTop(layout.rect.width()));

			super.container.addView(container, layoutParams);
		}
	}

	@Override
	public WidgetModel getData() {
		return element;
	}

	@Override
	public void disable() {
		// do nothing
	}

	@Override
	public void enable() {
		// do nothing
	}

	public void applyBorderStyle() {
		// Runs only when the model carries an animation, and applies it to the container that
		// getView returns.
		if (element.animation != null) {
			BaseElement.applyAnimation(element.animation, this.getView());
		}
	}
}
