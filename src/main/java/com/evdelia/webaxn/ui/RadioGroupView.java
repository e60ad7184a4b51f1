/*
 * Shows a model's options as a column of radio buttons inside a vertical LinearLayout, which is
 * the view handed to the container. The constructor adds one button per entry of data.events, in
 * order, so button index i stays paired with option i; getSelectedValue, selectByKey and findIndex
 * rely on that pairing. Selection leaves through the inherited listener: a check change calls
 * onStateChanged, and a click on a checked button calls onItemSelected with the option's value.
 * data.autoSize serves as the enabled flag and data.pressed as the dimmed flag, read and written
 * by the constructor, disable and enable. updateLayoutParams or measureHeight must size the view
 * before applyLayoutParams moves it.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import unnamed.OptionItem;
import unnamed.SettingsStore;
import unnamed.WidgetModel;

public class RadioGroupView extends BaseElement {

	/**
	 * Holds one RadioButton per option; a child's index is the option index used by every lookup
	 * here.
	 */
	private RadioGroup radioGroup;

	/**
	 * disable and enable write its autoSize and pressed fields, and setModel can replace it after
	 * the buttons were built from the old one.
	 */
	private WidgetModel data;

	/**
	 * Outer view that takes the padding, background and absolute position, and is what gets added
	 * to and removed from the container.
	 */
	private LinearLayout rootLayout;

	public RadioGroupView(Context context, String childs, WidgetModel data,
			WidgetNode widgetNode) {
		super(context);
		this.data = data;
		radioGroup = new RadioGroup(this.context);
		radioGroup.setFocusable(true);

		rootLayout = new LinearLayout(this.context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(radioGroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Runs on every check change, including those made by checkItem, so
						// programmatic selection also reaches onStateChanged.
						RadioButton rb = (RadioButton) group
								.findViewById(checkedId);
						if (rb != null && rb.isChecked()) {
							// Any chosen option clears the error marker, whichever button it is.
							rb.setError(null);
							// showError put its icon on the first button.
							((RadioButton) group.getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
							RadioGroupView.this.listener
									.onStateChanged(RadioGroupView.this);
						}
					}
				});
		// A group built disabled gets its listeners too, for enable().
		if (!data.autoSize) {
			radioGroup.setClickable(false);
			// cornerRadius is used as the dimmed alpha, the same value disable applies.
			BaseElement.setViewAlpha(radioGroup, this.data.cornerRadius);
			this.data.pressed = true;
		}
		for (int i = 0; i < data.events.size(); i++) {
			String value = null;
			if (data.events != null) {
				value = data.events.elementAt(i).label;
			}
			RadioButton rb = new RadioButton(this.context);

			if (!TextUtils.isEmpty(this.data.language)) {
				rb.setContentDescription(this.data.language);
			}
			if (this.data.dimension != null) {
				android.support.v4.view.ViewCompat.setElevation(rb, this.data.dimension.getScale());
			}
			// Default indicator; retryCount 2, 4 or 5 replaces it with another drawable, and any
			// other value keeps it.
			rb.setButtonDrawable(R.drawable.radio_btn);
			if (data.retryCount == 2) {
				int radiocheck = R.drawable.checkbox;
				rb.setButtonDrawable(radiocheck);
			} else if (this.data.retryCount == 4) {
				int radioWhiteBg = R.drawable.radio_btn_w;
				rb.setButtonDrawable(radioWhiteBg);
			} else if (this.data.retryCount == 5) {
				int radiocheckWhiteBg = R.drawable.checkbox_w;
				rb.setButtonDrawable(radiocheckWhiteBg);
			}

			if (data.template != null) {
				rb.setTextColor(fixAlpha(data.template.getColor()));
				rb.setTextSize(data.template.getFontSize());
				rb.setTypeface(this.data.template.getTypeface(),
						toStyleCode(this.data.template.getFontWeight()));
				// setLetterSpacing exists only from API 21, so older devices skip it.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					rb.setLetterSpacing(this.data.template.getLetterSpacing());
				}
			}

			rb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// A click on an already-checked button still reports it, so onItemSelected
						// can fire again for the same option.
						if (((RadioButton) v).isChecked()) {
							RadioGroupView.this.listener
									.onItemSelected(RadioGroupView.this,
											getSelectedValue(), RadioGroupView.this.data);
						}
					} catch (Exception e) {
						// An exception from the listener is printed and swallowed, so a failing
						// handler does not end the click.
						e.printStackTrace();
					}
				}
			});
			if (!data.autoSize) {

				rb.setClickable(false);

			}
			// An option with an empty label gets a button with no text.
			if (!TextUtils.isEmpty(value)) {
				rb.append(value);
			}
			radioGroup.addView(rb);
		}
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	public void checkItem(int index) {
		// getChildAt yields null for an out-of-range index, so such an index is ignored; checking
		// a button unchecks the previous one.
		if (radioGroup.getChildAt(index) != null) {
			((RadioButton) radioGroup.getChildAt(index)).setChecked(true);
		}
	}

	@Override
	public void applyLayoutParams(AbsoluteLayout.LayoutParams layoutParams) {
		// Reuses the params already on rootLayout. updateLayoutParams or measureHeight must have
		// run first, or the cast or field writes fail.
		AbsoluteLayout.LayoutParams currentParams = (AbsoluteLayout.LayoutParams) rootLayout
				.getLayoutParams();
		// Only the position is taken; width and height stay as measured earlier.
		currentParams.x = layoutParams.x;
		currentParams.y = layoutParams.y;
	}

	@Override
	public void setStyle(Insets padding) {
		rootLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom);
	}

	@Override
	public void bindData(WidgetModel element) {
		// The bytes come from element, but the resource name and cache key are still read from
		// data, the model held by this view.
		loadBackground(element.signature);
	}

	public void loadBackground(byte[] b) {
		AppContext c = AppContext.getInstance(context);
		c.getDisplayInfo().refresh(context);
		// getIdentifier returns 0 when no drawable has that name, which sends the code to the
		// byte-array branch.
		int transitionResourceId = 0;
		if (!TextUtils.isEmpty(data.transition))
			transitionResourceId = context.getResources().getIdentifier(
					data.transition, "drawable", context.getPackageName());
		Bitmap bitmap;
		try {
			if (transitionResourceId > 0) {
				// Resource bitmaps are cached under the resource name, so each named drawable is
				// decoded once.
				bitmap = BitmapCache.getInstance(context).get(data.transition);
				if (bitmap == null) {

					bitmap = BitmapFactory.decodeResource(
							context.getResources(), transitionResourceId);
					if (bitmap != null) {
						BitmapCache.getInstance(context).put(data.transition,
								bitmap);
					}
				}
			} else {
				// With neither a named drawable nor bytes, the current background is left as is.
				if (b == null)
					return;
				// A bitmap already cached under cacheKey wins over b, so new bytes under an old
				// key are not decoded.
				bitmap = BitmapCache.getInstance(context).get(data.cacheKey);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeByteArray(b, 0,
							b.length);
					if (bitmap != null) {
						BitmapCache.getInstance(context).put(data.cacheKey, bitmap);
					}
				}
			}
			// If decoding failed, bitmap is null and this call throws; the Exception catch absorbs
			// it and the background stays unchanged.
			boolean isNinePatch = NinePatch.isNinePatchChunk(bitmap
					.getNinePatchChunk());
			// A bitmap carrying a nine-patch chunk stretches by its patches; others are drawn as a
			// plain bitmap.
			if (isNinePatch) {
				backgroundDrawable = new NinePatchDrawable(bitmap,
						bitmap.getNinePatchChunk(), new Rect(), null);
			} else {
				backgroundDrawable = new BitmapDrawable(bitmap);
			}
			rootLayout.setBackgroundDrawable(backgroundDrawable);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public boolean selectByKey(String key) {
		// a stored mode decides whether the key is an index, an option key or a label
		String str = SettingsStore.getInstance(context).getString(data.url);
		// -1 means no option found.
		int ob = -1;
		int mode = -1;
		boolean flag = false;
		// With a stored mode only the switch below looks the key up; without one, mode stays -1,
		// the switch does nothing, and the three lookups here run in turn.
		if (str != null) {
			try {
				mode = Integer.parseInt(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// A key of "-1" parses to -1, which reads as not found, so the key and label
				// searches still run.
				ob = Integer.parseInt(key);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The ob == -1 test skips the loop after a successful index parse and stops it at the
			// first match, so the earliest option with that key wins.
			for (int i = 0; ob == -1 && i < data.events.size(); i++) {
				OptionItem item = data.events.elementAt(i);
				if (item.key != null && item.key.equals(key)) {
					ob = i;
				}
			}

			for (int i = 0; ob == -1 && i < data.events.size(); i++) {
				OptionItem item = data.events.elementAt(i);
				if (item.label != null && item.label.equals(key)) {
					ob = i;
				}
			}
		}

		// An unparseable stored mode leaves mode at -1, so nothing is found and false is returned.
		switch (mode) {
		case 0:
			try {
				ob = Integer.parseInt(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			for (int i = 0; i < data.events.size(); i++) {
				OptionItem item = data.events.elementAt(i);
				if (item.key != null && item.key.equals(key)) {
					ob = i;
					break;
				}
			}
			break;
		case 2:
			for (int i = 0; i < data.events.size(); i++) {
				OptionItem item = data.events.elementAt(i);
				if (item.label != null && item.label.equals(key)) {
					ob = i;

					break;
				}
			}
			break;
		default:
			break;
		}

		// A parsed index is not range-checked: with three options, key "7" in mode 0 returns true
		// although checkItem(7) checks nothing.
		if (-1 != ob) {
			checkItem(ob);
			flag = true;
		}
		return flag;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	public int findIndex(String key) {
		// a stored mode decides whether the key is an index, an option key or a label
		String str = SettingsStore.getInstance(context).getString(data.url);
		// 0 is both the first option and the result for an empty key, a miss or an unparseable
		// key; with no stored mode, "abc" fails to parse and yields 0.
		int ob = 0;
		int mode = -1;

		if (!TextUtils.isEmpty(key)) {

			// Unlike selectByKey, a missing stored mode means the key is read only as an index.
			if (str == null) {
				mode = 0;
			} else {
				try {
					mode = Integer.parseInt(str);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			switch (mode) {
			case 0:
				try {
					ob = Integer.parseInt(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:

				for (int i = 0; i < data.events.size(); i++) {
					OptionItem item = data.events.elementAt(i);
					if (item.key != null && item.key.equals(key)) {
						ob = i;
						break;
					}
				}
				break;
			case 2:
				for (int i = 0; i < data.events.size(); i++) {
					OptionItem item = data.events.elementAt(i);
					if (item.label != null && item.label.equals(key)) {
						ob = i;

						break;
					}
				}
				break;
			default:
				break;
			}
		}
		return ob;
	}

	@Override
	public void setBgColor(int color) {
		super.setBgColor(color);
	}

	@Override
	public void updateLayoutParams(AbsoluteLayout.LayoutParams layoutParams) {

		this.width = layoutParams.width;
		this.height = layoutParams.height;
		// equal is true when gridColumns names anything other than "equal"; then the given width
		// and height are kept.
		boolean equal = false;
		if (data.gridColumns != null
				&& !data.gridColumns.equalsIgnoreCase("equal")) {
			equal = true;
		} else {
			// Otherwise width wraps its content, and height wraps too unless gridRows is set to
			// something other than "equal".
			this.width = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
			if (data.gridRows != null && !data.gridRows.equalsIgnoreCase("equal")) {
			} else {
				this.height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
			}
		}
		AbsoluteLayout.LayoutParams groupParams = new AbsoluteLayout.LayoutParams(
				this.width, this.height, layoutParams.x, layoutParams.y);

		rootLayout.setLayoutParams(groupParams);
		// UNSPECIFIED specs let the layout report its natural size with no limit.
		int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		rootLayout.measure(measureSpec, measureSpec);
		// Measured width is capped at the given one: given 300 and measured 420 gives 300,
		// measured 200 gives 200.
		if (layoutParams.width > 0 && equal == false) {
			this.width = rootLayout.getMeasuredWidth();
			if (width > layoutParams.width) {
				this.width = layoutParams.width;
			}
		}
		// A given height of zero or less, such as WRAP_CONTENT, is replaced by the measured
		// height.
		if (layoutParams.height <= 0) {
			this.height = rootLayout.getMeasuredHeight();
		}
	}

	public void setModel(WidgetModel widgetModel) {
		this.data = widgetModel;
	}

	/**
	 * Same sizing as updateLayoutParams, also returning the resulting height so a caller can lay
	 * out before placing the view.
	 */
	public int measureHeight(AbsoluteLayout.LayoutParams params) {
		this.width = params.width;
		this.height = params.height;
		boolean equal = false;
		if (data.gridColumns != null
				&& !data.gridColumns.equalsIgnoreCase("equal")) {
			equal = true;
		} else {
			this.width = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
			if (data.gridRows != null && !data.gridRows.equalsIgnoreCase("equal")) {
			} else {
				this.height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
			}
		}
		AbsoluteLayout.LayoutParams groupParams = new AbsoluteLayout.LayoutParams(
				this.width, this.height, params.x, params.y);
		rootLayout.setLayoutParams(groupParams);
		int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		rootLayout.measure(measureSpec, measureSpec);
		if (params.width > 0 && equal == false) {
			this.width = rootLayout.getMeasuredWidth();
			if (width > params.width) {
				this.width = params.width;
			}
		}
		if (params.height <= 0) {
			this.height = rootLayout.getMeasuredHeight();
		}
		return this.height;
	}

	@Override
	public View getView() {
		return rootLayout;
	}

	@Override
	public void setFgColor(int color) {
		super.setFgColor(color);

	}

	public View getButton(int index) {
		return this.radioGroup.getChildAt(index);
	}

	@Override
	public void onAttached() {
		// Without a container nothing is added; the template colour is applied only when the
		// template sets one.
		if (container != null) {
			if (data.template != null && data.template.hasColor()) {
				setFgColor(fixAlpha(data.template.getColor()));
			}
			container.addView(rootLayout);
			container.invalidate();
		}
	}

	@Override
	public void onDetached() {
		container.removeView(rootLayout);
	}

	@Override
	public WidgetModel getData() {
		return data;
	}

	@Override
	public void disable() {
		// autoSize false marks the group disabled, the state the constructor reads when building.
		data.autoSize = false;
		if (radioGroup != null) {

			for (int i = 0; i < radioGroup.getChildCount(); i++) {
				RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
				rb.setClickable(false);
			}
		}
		// Dims unless pressed is already set. enable() clears it after restoring full alpha.
		if (!data.pressed) {
			BaseElement.setViewAlpha(radioGroup, data.cornerRadius);
			data.pressed = true;
		}
	}

	@Override
	public void enable() {
		data.autoSize = true;
		if (radioGroup != null) {
			for (int i = 0; i < radioGroup.getChildCount(); i++) {
				RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
				rb.setClickable(true);
			}
		}
		if (data.pressed) {
			// Restores opaqueAlpha and clears pressed so a later disable dims again.
			BaseElement.setViewAlpha(radioGroup, opaqueAlpha);
			data.pressed = false;
		}
	}

	@Override
	public boolean isVisible() {
		// Always returns false, and marks the first button with the error icon and shows the
		// message keyed msg.empty on the way.
		showError();
		DrawableUtils.showMessage(context, "msg.empty");
		return false;
	}

	public void bindLabel() {
		if (data.animation != null) {
			applyAnimation(data.animation, getView());			
		}
	}

	public int getButtonCount() {
		return this.radioGroup.getChildCount();
	}

	public RadioGroup getRadioGroup() {
		return radioGroup;
	}

	public String getSelectedValue() {
		if (data.events != null && radioGroup != null) {

			int selectedIndex = -1;
			// Takes the first checked button; its index maps into data.events because buttons were
			// added in option order.
			for (int i = 0; i < radioGroup.getChildCount(); i++) {
				RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
				if (rb.isChecked()) {
					selectedIndex = i;
					break;
				}
			}
			if (selectedIndex != -1) {
				OptionItem item = data.events.elementAt(selectedIndex);
				// An option with an empty value yields null, the same as no selection.
				if (item != null && !TextUtils.isEmpty(item.value)) {
					return item.value;
				}
			}

		}
		return null;
	}

	public void showError() {
		Drawable errorIcon = context.getResources().getDrawable(
				R.drawable.empty);
		// An empty group shows nothing; the icon goes on the right of the first button and also as
		// its error icon.
		if (radioGroup != null && radioGroup.getChildCount() > 0) {
			RadioButton rb = (RadioButton) radioGroup.getChildAt(0);
			rb.setCompoundDrawablesWithIntrinsicBounds(null, null, errorIcon,
					null);
			rb.setError(null, errorIcon);
		}
	}

	public void clearSelection() {
		if (radioGroup != null) {
			// clearCheck fires the check-change listener with id -1, which matches no button, so
			// onStateChanged is not called.
			radioGroup.clearCheck();
		}
	}

}
