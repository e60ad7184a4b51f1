/*
 * Shows a model's image inside a vertical LinearLayout. While the view is enabled, a click
 * launches the model's template key through DelayedLauncher. The model's autoSize flag doubles as
 * the enabled state: the constructor reads it to wire listeners or dim the view, and disable and
 * enable flip it together with pressed, which records whether the dim alpha is applied. bindData
 * feeds the model's imageData to loadImage, onAttached adds the layout to the inherited parent
 * container at a fixed 70 by 70, and onDetached removes it again.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdelia.webaxn.utils.DelayedLauncher;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import unnamed.WidgetModel;

public class ClickableImageView extends BaseElement {

	private ImageView imageView = null;
	private LinearLayout container = null;
	private WidgetModel element = null;
	private WidgetNode layoutInfo = null;

	public ClickableImageView(Context context, WidgetModel element,
			WidgetNode layoutInfo) {
		super(context);
		this.element = element;
		this.layoutInfo = layoutInfo;
		imageView = new ImageView(context);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		container = new LinearLayout(this.context);
		container.addView(imageView, params);
		container.setOrientation(LinearLayout.VERTICAL);

		// Elevation is set only when the model has a dimension, using that dimension's scale as
		// the value.
		if (this.element.dimension != null) {
			android.support.v4.view.ViewCompat.setElevation(container, this.element.dimension.getScale());
		}

		// A non-empty language string becomes the container's content description.
		if (!TextUtils.isEmpty(this.element.language)) {
			container.setContentDescription(this.element.language);
		}

		// clickListener is already assigned here, even though it is declared further down, because
		// instance field initializers run before the constructor body.
		if (element.autoSize) {
			container.setOnClickListener(clickListener);
			container.setOnTouchListener(touchListener);
		} else {
			// Starting disabled dims the view, using the model's cornerRadius as the alpha, and
			// marks pressed so that a later enable restores full opacity.
			BaseElement.setViewAlpha(container, this.element.cornerRadius);
			this.element.pressed = true;
		}
	}

	/**
	 * Requires the container to already hold AbsoluteLayout.LayoutParams, otherwise the cast
	 * throws. Position is always copied. Width and height are copied only when positive, so 0,
	 * MATCH_PARENT (-1) or WRAP_CONTENT (-2) keep the current size.
	 */
	@Override
	public void applyLayoutParams(AbsoluteLayout.LayoutParams params) {
		((AbsoluteLayout.LayoutParams) container.getLayoutParams()).x = params.x;
		((AbsoluteLayout.LayoutParams) container.getLayoutParams()).y = params.y;

		if (params.width > 0) {
			((AbsoluteLayout.LayoutParams) container.getLayoutParams()).width = params.width;
		}

		if (params.height > 0) {
			((AbsoluteLayout.LayoutParams) container.getLayoutParams()).height = params.height;
		}
	}

	@Override
	public void setStyle(Insets style) {
	}

	@Override
	public void bindData(WidgetModel element) {
		this.element = element;
		loadImage(element.imageData);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DelayedLauncher.launch(context, ClickableImageView.this.element,
					null, null, null, null,
					ClickableImageView.this.element.template.getKey(), null, null,
					null, null, null, null, null, null);
		}
	};

	public void loadImage(byte[] imageData) {
		int resId = 0;
		Bitmap bitmap = null;

		// A drawable named by scrollDirection wins over the bytes, and the bundled click drawable
		// is the fallback when there are neither. Nothing is cached here, so each call decodes
		// afresh.
		if (!TextUtils.isEmpty(element.scrollDirection)) {
			resId = context.getResources().getIdentifier(element.scrollDirection,
					"drawable", context.getPackageName());
		}

		try {
			if (resId > 0) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			} else if (imageData != null) {
				bitmap = BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length);
			} else {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.click);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After a decode failure, bitmap is still null, which clears the image instead of keeping
		// the old one.
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public View getView() {
		return container;
	}

	@Override
	public void onAttached() {
		// The size is fixed at 70 by 70 whatever the model says. The inherited height and width
		// fields are set to 70 and 100 separately from these params.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				70, 70);
		height = 70;
		width = 100;
		layoutParams.gravity = getGravity();
		layoutParams.setMargins(element.resolveWidth(layoutInfo.style.rect
				.width()), element.resolveHeight(layoutInfo.style.rect
				.width()), element.resolveMarginLeft(layoutInfo.style.rect
				.width()), element
				.resolveMarginTop(layoutInfo.style.rect.width()));
		super.container.addView(container, layoutParams);
	}

	@Override
	public void onDetached() {
		super.container.removeView(container);
	}

	@Override
	public ImageView getImageView() {
		return imageView;
	}

	@Override
	public WidgetModel getData() {
		return element;
	}

	/**
	 * Dims the view and sets pressed, so that enable() restores full opacity.
	 */
	@Override
	public void disable() {
		// Clearing autoSize keeps the model in step, so a view built later from the same model
		// starts disabled.
		element.autoSize = false;
		container.setOnClickListener(null);
		container.setOnTouchListener(null);
		container.setClickable(false);
		container.setFocusable(false);

		// The pressed check keeps the alpha from being applied again when disable is called twice.
		if (!element.pressed) {
			BaseElement.setViewAlpha(container, element.cornerRadius);
			element.pressed = true;
		}
	}

	@Override
	public void enable() {
		element.autoSize = true;
		container.setOnClickListener(clickListener);
		container.setOnTouchListener(touchListener);
		container.setClickable(true);
		container.setFocusable(true);

		if (element.pressed) {
			BaseElement.setViewAlpha(container, opaqueAlpha);
			element.pressed = false;
		}
	}

	@Override
	public boolean isVisible() {
		// Always shows the msg.DrawEmpty message and reports not visible.
		DrawableUtils.showMessage(context, "msg.DrawEmpty");
		return false;
	}

	public int getGravity() {
		// LEFT is the default for a null model, a null alignX or any unrecognised value.
		// hasFeature swaps left and right, so "R" with hasFeature set gives LEFT, while "center"
		// in any letter case gives CENTER_HORIZONTAL.
		int gravity = Gravity.LEFT;

		if (element != null && element.alignX != null) {
			if (element.alignX.equalsIgnoreCase("C")
					|| element.alignX.equalsIgnoreCase("Center")) {
				gravity = Gravity.CENTER_HORIZONTAL;
			} else if (element.alignX.equalsIgnoreCase("L")
					|| element.alignX.equalsIgnoreCase("Left")) {
				if (!hasFeature) {
					gravity = Gravity.LEFT;
				} else {
					gravity = Gravity.RIGHT;
				}
			} else if (element.alignX.equalsIgnoreCase("R")
					|| element.alignX.equalsIgnoreCase("Right")) {
				if (!hasFeature) {
					gravity = Gravity.RIGHT;
				} else {
					gravity = Gravity.LEFT;
				}
			}
		}

		return gravity;
	}
}
