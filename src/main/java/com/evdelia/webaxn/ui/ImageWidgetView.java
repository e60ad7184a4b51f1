/*
 * Shows a model's image in a LinearLayout that, when tapped while enabled, launches the model's
 * template key through DelayedLauncher. The model's autoSize is the enabled flag and pressed marks
 * that the dim alpha is applied. The constructor reads both, and disable and enable keep them in
 * step with the listeners. bindData loads the model's imageData, onAttached adds the layout to the
 * inherited parent container at 200 by 100 with gravity taken from alignX, and getValue exposes
 * the model's value.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdelia.webaxn.utils.DelayedLauncher;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import unnamed.WidgetModel;

public class ImageWidgetView extends BaseElement {

	private ImageView imageView = null;
	private LinearLayout container = null;
	private WidgetModel element = null;
	private LayoutBounds layoutInfo = null;

	public ImageWidgetView(Context context, WidgetModel element,
			LayoutBounds layoutInfo) {
		super(context);
		this.element = element;
		this.layoutInfo = layoutInfo;
		imageView = new ImageView(context);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		container = new LinearLayout(this.context);
		
		// Elevation comes from the dimension's scale and is skipped when the model has no
		// dimension.
		if(this.element.dimension != null){
			android.support.v4.view.ViewCompat.setElevation(container, this.element.dimension.getScale());
		}

		// A non-empty language string becomes the content description that accessibility services
		// read.
		if (!TextUtils.isEmpty(this.element.language)) {
			container.setContentDescription(this.element.language);
		}

		container.addView(imageView, params);
		
		// Field initializers have already run, so clickListener is non-null here even though it is
		// declared below.
		if (element.autoSize) {
			container.setOnClickListener(clickListener);
			container.setOnTouchListener(touchListener);
		} else {
			// Starting disabled applies cornerRadius as the alpha and sets pressed, the same state
			// disable would leave.
			BaseElement.setViewAlpha(container, this.element.cornerRadius);
			this.element.pressed = true;
		}
	}

	@Override
	public void bindData(WidgetModel element) {
		this.element = element;
		loadImage(element.imageData);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DelayedLauncher.launch(context, ImageWidgetView.this.element, null,
					null, null, null, ImageWidgetView.this.element.template.getKey(),
					null, null, null, null, null, null, null, null);
		}
	};

	public void loadImage(byte[] imageData) {
		int resId = 0;
		Bitmap bitmap = null;

		// Lookup order is a drawable named by scrollDirection, then the given bytes, then the
		// bundled click drawable.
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

		// Any decode failure leaves bitmap null, which clears the image view.
		imageView.setImageBitmap(bitmap);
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
		// The size is fixed at 200 by 100. setMargins then takes left, top, right and bottom, each
		// resolved by the model against the layout rect's width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				200, 100);
		layoutParams.gravity = getGravity();
		layoutParams.setMargins(
				element.resolveWidth(layoutInfo.rect.width()),
				element.resolveHeight(layoutInfo.rect.width()),
				element.resolveMarginLeft(layoutInfo.rect.width()),
				element.resolveMarginTop(layoutInfo.rect.width()));
		super.container.addView(container, layoutParams);
	}

	/** The capture field's value as its form stores it (the model's value). */
	public String getValue() {
		return element.value;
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
		// autoSize is cleared as well, so anything reading the model sees it as disabled.
		element.autoSize = false;
		container.setOnClickListener(null);
		container.setOnTouchListener(null);
		container.setClickable(false);
		container.setFocusable(false);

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

		// Full opacity is restored only if the view was dimmed, so enabling twice changes nothing
		// more.
		if (element.pressed) {
			BaseElement.setViewAlpha(container, opaqueAlpha);
			element.pressed = false;
		}
	}

	@Override
	public boolean isVisible() {
		// Always shows msg.DrawEmpty and answers false.
		DrawableUtils.showMessage(context, "msg.DrawEmpty");
		return false;
	}

	public int getGravity() {
		// For example, alignX "L" yields LEFT normally and RIGHT when hasFeature is set. Null or
		// unknown values keep LEFT.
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
