/*
 * Builds a vertical group of option controls, one per entry in model.events, as SwitchCompat
 * widgets when isSwitchMode() holds and as CheckBox widgets otherwise. The controls are kept in
 * the switches or checkBoxes list in the same order as model.events, so an index into the list is
 * also an index into the options; the listeners and checkItem depend on this. Toggling or clicking
 * an option stores its value in selectedValue and reports it through listener.onItemSelected,
 * while check changes report through listener.onStateChanged. onAttached adds the layout to its
 * container, and onBind later adjusts its width. bindData sets a cached background bitmap, and
 * enable() and disable() switch clickability and the layout's alpha using model.autoSize and
 * model.pressed.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import java.util.ArrayList;

import unnamed.OptionItem;
import unnamed.WidgetModel;

public class CheckGroup extends BaseElement {
	private Context context;
	private WidgetModel model;
	private LayoutBounds parentLayout;
	private LinearLayout rootLayout;
	/**
	 * checkedByUser and checkedValue are written only by selectAllListener and record the
	 * select-all box's latest change. suppressListener is a one-shot flag: while it is true, the
	 * next change seen by selectAllListener or itemCheckListener is swallowed and the flag is
	 * reset. The switch listener does not read it.
	 */
	public boolean checkedByUser = false;
	public boolean checkedValue = false;
	public boolean suppressListener = false;
	/**
	 * Value of the option most recently clicked (checkbox) or toggled (switch); null until the
	 * first such event.
	 */
	public String selectedValue = null;
	/**
	 * Filled only in checkbox mode, in model.events order; clickListener maps a clicked box to its
	 * option by its position here.
	 */
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();

	// 1 marks a switch that was unchecked by saveCheckedStates; its next
	// change event is skipped. One slot per option.
	public int[] pendingStates;

	public CheckGroup(Context ctx, WidgetModel model, LayoutBounds parentLayout) {
		super(ctx);
		this.context = ctx;
		this.model = model;
		// Sized from the option count, so slot i belongs to switch i. setModel does not resize it.
		pendingStates = new int[model.events.size()];
		AppContext.getInstance(context).getDisplayInfo().getWidth();
		this.parentLayout = parentLayout;
		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		// One control per option, created in option order so list positions match option
		// positions.
		for (int k = 0; k < model.events.size(); k++) {
			OptionItem opt = model.events.elementAt(k);
			String lang = opt.label;
			if (isSwitchMode()) {
				SwitchCompat sw = new SwitchCompat(context);
				if (this.model.dimension != null) {
					android.support.v4.view.ViewCompat.setElevation(sw, this.model.dimension.getScale());
				}
				if (!TextUtils.isEmpty(this.model.language)) {
					sw.setContentDescription(this.model.language);

				}
				// A minimum width of 0 lets the switch take its width from its drawables and text
				// rather than from a fixed minimum.
				sw.setSwitchMinWidth(0);
				sw.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// Only types 1, 3 and 6 reach switch mode. Types 1 and 3 get their own thumb and
				// track drawables, and type 6 gets tint colors from the adapter when one is set.
				if (model.retryCount == 1 || model.retryCount == 3) {
					styleSwitch(sw);
				}
				if (model.retryCount == 6 && this.model.adapter != null) {
					int colorOn = this.model.adapter.getCheckedColor();
					int colorOff = this.model.adapter.getUncheckedColor();
					tintSwitch(sw, colorOn, colorOff);
				}
				sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (buttonView != null) {
							int index = -1;
							// switches is declared further down but is a field initializer, so it
							// exists before this constructor body runs. The loop counts positions
							// until it finds the switch that fired, and that position picks the
							// option.
							for (SwitchCompat sw_ : switches) {
								index++;
								if (sw_.equals(buttonView)) {
									selectedValue = CheckGroup.this.model.events
											.elementAt(index).value;

									// Skip the change made by saveCheckedStates
									if (pendingStates[index] == 1) {
										pendingStates[index] = 0;
										break;
									}

									// Call selection listener when switch is
									// toggled
									listener.onItemSelected(CheckGroup.this,
											getSelectedValue(), CheckGroup.this.model);
									break;
								}
							}
						}
					}
				});
				// autoSize false is the disabled state: controls are built unclickable, and the
				// layout is dimmed at the end of the constructor.
				if (!model.autoSize) {
					sw.setClickable(false);
				}
				if (!TextUtils.isEmpty(lang)) {
					sw.setText(lang);

					if (model.template.hasColor()) {
						sw.setTextColor(fixAlpha(model.template.getColor()));
					} else {
						sw.setTextColor(Color.BLACK);
					}

					if (model.template.hasFontWeight()) {
						sw.setTypeface(getTypeface(model.template.getFontWeight()));
					}

				}
				// setOnCheckedChangeListener replaces the switch listener set above. A
				// select-all switch therefore reports only through selectAllListener, never
				// through onItemSelected.
				if (opt.key != null && opt.key.equals("SELECTALL")) {
					sw.setTag(opt.key);
					sw.setOnCheckedChangeListener(selectAllListener);
				}
				switches.add(sw);
				rootLayout.addView(sw);
			} else {
				CheckBox cb = new CheckBox(context);
				if (this.model.dimension != null) {
					android.support.v4.view.ViewCompat.setElevation(cb, this.model.dimension.getScale());
				}
				if (!TextUtils.isEmpty(this.model.language)) {
					cb.setContentDescription(this.model.language);

				}
				// The checkbox drawable is the default. Types 2, 4 and 5 replace it, and any other
				// type, including 1, 3 or 6 below API 16, keeps it.
				cb.setButtonDrawable(R.drawable.checkbox);
				if (model.retryCount == 2) {
					cb.setButtonDrawable(R.drawable.radio_btn);
				} else if (model.retryCount == 4) {
					cb.setButtonDrawable(R.drawable.checkbox_w);

				} else if (model.retryCount == 5) {
					cb.setButtonDrawable(R.drawable.radio_btn_w);

				}
				if (!TextUtils.isEmpty(lang)) {
					cb.setText(lang.trim());
					// Adds 5 dp of left padding, rounded to the nearest pixel. For example,
					// density 2.0 gives 10.5, which truncates to 10 pixels.
					cb.setPadding(
							cb.getPaddingLeft()
									+ (int) ((model.density * 5.0f) + 0.5f),
							cb.getPaddingTop(), cb.getPaddingRight(),
							cb.getPaddingBottom());

					if (model.template.hasColor()) {
						cb.setTextColor(fixAlpha(model.template.getColor()));

					} else {
						cb.setTextColor(Color.BLACK);
					}
					// Typeface and style are applied only together with a font size, so a font
					// weight alone has no effect on checkboxes.
					if (model.template.hasFontSize()) {
						cb.setTextSize(model.template.getFontSize());
						cb.setTypeface(this.model.template.getTypeface(),
								toStyleCode(this.model.template.getFontWeight()));
					}
					// setLetterSpacing exists only from API 21.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						cb.setLetterSpacing(this.model.template.getLetterSpacing());
					}
				}
				// Used only to decide whether itemCheckListener may be attached.
				boolean isSelectAll = false;
				// The select-all box gets selectAllListener here. isSelectAll stops the block
				// below from overwriting it with itemCheckListener. The click listener is still
				// attached to it. A group built disabled gets them too, for enable().
				if (opt.key != null && opt.key.equals("SELECTALL")) {
					cb.setTag(opt.key);
					cb.setOnCheckedChangeListener(selectAllListener);
					isSelectAll = true;
				}

				cb.setFocusable(true);
				cb.setOnClickListener(clickListener);
				if (!isSelectAll) {
					cb.setOnCheckedChangeListener(itemCheckListener);
				}
				if (!model.autoSize) {
					cb.setClickable(false);
				}
				checkBoxes.add(cb);

				rootLayout.addView(cb);
			}
		}
		// Starts the group disabled. model.pressed records that setViewAlpha has been applied, so
		// enable() and disable() each apply their alpha change only once.
		if (!model.autoSize) {
			setViewAlpha(rootLayout, this.model.cornerRadius);
			this.model.pressed = true;
		}
	}
	
	/**
	 * Shows ON/OFF text on the thumb (visible from API 21) in bold. Thumb text padding is 1 dp, or
	 * 10 dp on tablets; at density 3.0 that gives 3 or 30 pixels. Thumb and track drawables depend
	 * on type 1 or 3.
	 */
	private void styleSwitch(SwitchCompat sw) {
		sw.setTextOff("OFF");
		sw.setTextOn("ON");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			sw.setShowText(true);
		}
		sw.setSwitchTextAppearance(context, R.style.SwitchTextAppearance);
		sw.setSwitchTypeface(null, Typeface.BOLD);

		float padding = 1.0f;
		if (AppContext.getInstance(context).getDisplayInfo().isTablet()) {
			padding = 10f;
		}

		sw.setThumbTextPadding((int) (model.density * padding));

		sw.setThumbDrawable(buildStateDrawable(model.retryCount));

		if (model.retryCount == 1)
			sw.setTrackResource(R.drawable.switchtrackbg);
		else if (model.retryCount == 3)
			sw.setTrackResource(R.drawable.switchtrackbg_ng);
	}

	private void tintSwitch(SwitchCompat sw, int colorOn, int colorOff) {
		// -1 means "no color"; both colors must be given or the switch keeps its default tint.
		if (colorOn != -1 && colorOff != -1) {
			ColorStateList thumbTint = DrawableUtils.createColorStateList(
					android.R.attr.state_checked,
					colorOn, -1, colorOff);

			// Track colors use alpha 77 (about 30%)
			int colorOnTrack = Color.argb(77, Color.red(colorOn),
					Color.green(colorOn), Color.blue(colorOn));
			// Alpha 77 is 0x4D, so an on color of 0xFF2196F3 becomes a track color of 0x4D2196F3.
			int colorOffTrack = Color.argb(77, Color.red(colorOff),
					Color.green(colorOff), Color.blue(colorOff));

			ColorStateList trackTint = DrawableUtils.createColorStateList(
					android.R.attr.state_checked,
					colorOnTrack, -1, colorOffTrack);
			// Thumb and track tints both key on state_checked.
			sw.setThumbTintList(thumbTint);
			sw.setTrackTintList(trackTint);
		}
	}

	/**
	 * A StateListDrawable uses the first entry whose states match, so pressed, checked and
	 * selected all show onbg. The empty state set matches everything, so it must be added last as
	 * the fallback. For types other than 1 and 3 no fallback is added.
	 */
	public StateListDrawable buildStateDrawable(int widgetType) {
		StateListDrawable stateDrawable = null;
		try {
			stateDrawable = new StateListDrawable();

			stateDrawable.addState(new int[] { android.R.attr.state_pressed },
					context.getResources().getDrawable(R.drawable.onbg));

			stateDrawable.addState(new int[] { android.R.attr.state_checked },
					context.getResources().getDrawable(R.drawable.onbg));

			stateDrawable.addState(
					new int[] { android.R.attr.state_selected },
					context.getResources().getDrawable(R.drawable.onbg));

			if (widgetType == 1) {
				stateDrawable.addState(new int[] {}, context.getResources()
						.getDrawable(R.drawable.offbg));
			} else if (widgetType == 3) {
				stateDrawable.addState(new int[] { }, context.getResources()
						.getDrawable(R.drawable.offbg_ng));
			}

		} catch (Exception e) {
		}
		return stateDrawable;
	}

	@Override
	public void onBind(WidgetNode node, LayoutBounds nbounds) {
		int cwidth = LinearLayout.LayoutParams.MATCH_PARENT;
		if (this.model.gridColumns != null
				&& !this.model.gridColumns.equalsIgnoreCase("equal")) {
			cwidth = this.model.resolveGridColumns(nbounds.rect.width())
					- (this.model.resolveWidth(parentLayout.rect.width()) + this.model
							.resolveMarginLeft(parentLayout.rect.width()));

		}
		rootLayout.getLayoutParams().width = cwidth;
	}

	@Override
	public void bindData(WidgetModel data) {
		// The signature bytes are used only when model.transition names no drawable resource.
		applyBackgroundImage(data.signature);
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name, which sends control to the
	 * byte-array branch. Both branches look in BitmapCache first and decode only on a miss,
	 * storing any bitmap they decode. If decoding yields null, the next bitmap call throws and is
	 * caught, and the background stays as it was.
	 */
	public void applyBackgroundImage(byte[] signature) {
		Drawable d = null;
		Bitmap bitmap = null;
		int resId = 0;
		if (!TextUtils.isEmpty(model.transition)) {
			resId = context.getResources().getIdentifier(model.transition,
					"drawable", context.getPackageName());
		}

		// A named drawable resource in model.transition takes priority over the signature bytes.
		// The two sources are cached under different keys: the resource name and model.cacheKey.
		if (resId > 0) {
			try {
				// Get cached bitmap
				bitmap = BitmapCache.getInstance(context).get(
						model.transition);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(
							context.getResources(),
							resId);
					if (bitmap != null) {
						BitmapCache.getInstance(context).put(
								model.transition, bitmap);
					}
				}

				// A bitmap carrying a valid nine-patch chunk is drawn stretchable, with zero
				// padding; any other bitmap is drawn as a plain BitmapDrawable.
				if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
					d = new NinePatchDrawable(bitmap,
							bitmap.getNinePatchChunk(), new Rect(), null);
				} else {
					d = new BitmapDrawable(bitmap);
				}
				
				backgroundDrawable = d;
				rootLayout.setBackgroundDrawable(backgroundDrawable);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (signature != null) {
			try {
				float scaleRatio = AppContext.getInstance(context).getDisplayInfo()
						.getDensity();

				// Get cached bitmap
				bitmap = BitmapCache.getInstance(context).get(
						model.cacheKey);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeByteArray(signature, 0,
							signature.length);
					if (bitmap != null) {
						BitmapCache.getInstance(context).put(
								model.cacheKey, bitmap);
					}
				}
				// Marks the decoded bitmap as baseline density (160 dpi).
				bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
					d = new NinePatchDrawable(bitmap,
							bitmap.getNinePatchChunk(), new Rect(), null);
					int widgetCustomDensity = DisplayMetrics.DENSITY_DEFAULT;
					// Scales the nine-patch to the screen. For example, with a density ratio of
					// 2.0 the target is 160 × 2.0 = 320 dpi.
					widgetCustomDensity = (int) ((float) widgetCustomDensity * scaleRatio);
					((NinePatchDrawable) d)
							.setTargetDensity(widgetCustomDensity);

				} else {
					d = new BitmapDrawable(bitmap);
				}
				backgroundDrawable = d;
				rootLayout.setBackgroundDrawable(backgroundDrawable);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * selectType "1" matches an option by key, "2" by label, and any other non-null value parses
	 * selectedItem as a list index. The first matching option wins. The method returns true only
	 * when a control was told to check. A null selectType, no match, a bad number or a negative
	 * index returns false; a negative index throws inside the try and is caught. Checking a
	 * control that was unchecked fires its change listener: onStateChanged for boxes, and for
	 * switches onItemSelected unless pendingStates skips it.
	 */
	public boolean checkItem(String selectedItem, String selectType) {
		if (!isSwitchMode()) {
			if (selectType != null) {
				if (selectType.equals("1")) {
					int index = 0;
					boolean found = false;
					for (index = 0; index < model.events.size(); index++) {
						OptionItem oi = model.events.elementAt(index);
						if (oi.key != null && oi.key.equals(selectedItem)) {
							if (index < checkBoxes.size()) {
								found = true;
								break;
							} else {
								return false;
							}
						}
					}
					if (found) {
						checkBoxes.get(index).setChecked(true);
						return true;
					}
				} else if (selectType.equals("2")) {
					int index = 0;
					boolean found = false;
					for (index = 0; index < model.events.size(); index++) {
						OptionItem oi = model.events.elementAt(index);
						if (oi.label != null && oi.label.equals(selectedItem)) {
							if (index < checkBoxes.size()) {
								found = true;
								break;
							} else {
								return false;
							}
						}
					}
					if (found) {
						checkBoxes.get(index).setChecked(true);
						return true;
					}
				} else {
					// Catches NumberFormatException and out-of-range negative indexes alike.
					try {
						int sindex = Integer.parseInt(selectedItem);
						if (sindex < checkBoxes.size()) {
							checkBoxes.get(sindex).setChecked(true);
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		} else {
			// Switch mode
			if (selectType != null) {
				if (selectType.equals("1")) {
					int index = 0;
					boolean found = false;
					for (index = 0; index < model.events.size(); index++) {
						OptionItem oi = model.events.elementAt(index);
						if (oi.key != null && oi.key.equals(selectedItem)) {
							if (index < switches.size()) {
								found = true;
								break;
							} else {
								return false;
							}
						}
					}
					if (found) {
						switches.get(index).setChecked(true);
						return true;
					}
				} else if (selectType.equals("2")) {
					int index = 0;
					boolean found = false;
					for (index = 0; index < model.events.size(); index++) {
						OptionItem oi = model.events.elementAt(index);
						if (oi.label != null && oi.label.equals(selectedItem)) {
							if (index < switches.size()) {
								found = true;
								break;
							} else {
								return false;
							}
						}
					}
					if (found) {
						switches.get(index).setChecked(true);
						return true;
					}
				} else {
					try {
						int sindex = Integer.parseInt(selectedItem);
						if (sindex < switches.size()) {
							switches.get(sindex).setChecked(true);
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only swaps the model; the controls, lists and pendingStates built from the old model stay as
	 * they are.
	 */
	public void setModel(WidgetModel model2) {
		model = model2;
	}

	@Override
	public View getView() {
		return rootLayout;
	}

	@Override
	public void onAttached() {
		if (container == null) {
			return;
		}
		int cwidth = LinearLayout.LayoutParams.MATCH_PARENT;
		if (model.gridColumns != null
				&& !model.gridColumns.equalsIgnoreCase("equal")) {
			cwidth = model.resolveGridColumns(parentLayout.rect
					.width());
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Left, top, right, bottom margins, read as every other element reads them.
		layoutParams.setMargins(model.resolveWidth(parentLayout.rect.width()),
				model.resolveHeight(parentLayout.rect.width()), model
						.resolveMarginLeft(parentLayout.rect.width()),
				model.resolveMarginTop(parentLayout.rect.width()));
		layoutParams.width = cwidth;
		layoutParams.gravity = getGravity();
		container.addView(rootLayout, layoutParams);
	}

	@Override
	public WidgetModel getData() {
		return model;
	}

	@Override
	public void disable() {
		model.autoSize = false;
		if (isSwitchMode()) {
			if (switches != null) {
				for (int i = 0; i < switches.size(); i++) {
					switches.get(i).setClickable(false);
				}
			}
		} else {
			if (checkBoxes != null) {
				for (int i = 0; i < checkBoxes.size(); i++) {
					checkBoxes.get(i).setClickable(false);
				}
			}
		}
		if (!model.pressed) {
			setViewAlpha(rootLayout, model.cornerRadius);
			model.pressed = true;
		}
	}

	@Override
	public void enable() {
		model.autoSize = true;
		if (isSwitchMode()) {
			if (switches != null) {
				for (int i = 0; i < switches.size(); i++) {
					switches.get(i).setClickable(true);
				}
			}
		} else {
			if (checkBoxes != null) {
				for (int i = 0; i < checkBoxes.size(); i++) {
					checkBoxes.get(i).setClickable(true);
				}
			}
		}
		if (model.pressed) {
			setViewAlpha(rootLayout, opaqueAlpha);
			model.pressed = false;
		}

	}

	@Override
	public boolean isVisible() {
		showEmptyHint();
		DrawableUtils.showMessage(context, "msg.empty");
		return false;
	}
	/**
	 * Acts only in checkbox mode, on the first box: it sets the icon as the end compound drawable
	 * and passes it to setError. itemCheckListener removes the compound icon once any box is
	 * checked.
	 */
	public void showEmptyHint() {
		Drawable drawable = context.getResources().getDrawable(R.drawable.empty);
		if (checkBoxes != null && checkBoxes.size() > 0) {
			CheckBox cb = checkBoxes.get(0);
			cb.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			cb.setError(null, drawable);
		}
	}

	public ArrayList<CheckBox> getCheckBoxes() {
		return checkBoxes;
	}

	public void applyBackdrop() {
		if (model.animation != null) {
			applyAnimation(model.animation, getView());
		}
	}

	/**
	 * Case-insensitive: C/Center gives centered, L/Left and R/Right give left and right, and left
	 * and right swap when hasFeature is true. A null model, null alignX or unknown value gives
	 * LEFT, which is never swapped.
	 */
	public int getGravity() {
		if (model != null && model.alignX != null) {
			if (model.alignX.equalsIgnoreCase("C")
					|| model.alignX.equalsIgnoreCase("Center")) {
				return Gravity.CENTER_HORIZONTAL;
			} else if (model.alignX.equalsIgnoreCase("L")
					|| model.alignX.equalsIgnoreCase("Left")) {
				if (hasFeature) {
					return Gravity.RIGHT;
				} else {
					return Gravity.LEFT;
				}
			} else if (model.alignX.equalsIgnoreCase("R")
					|| model.alignX.equalsIgnoreCase("Right")) {
				if (hasFeature) {
					return Gravity.LEFT;
				} else {
					return Gravity.RIGHT;
				}
			}
		}
		return Gravity.LEFT;
	}
	/**
	 * A check clears the box's error. A change that is not suppressed is recorded in checkedByUser
	 * and checkedValue and reported through onStateChanged.
	 */
	private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
			if (isChecked) {
				bv.setError(null);
			}
			if (!suppressListener) {
				checkedByUser = true;
				checkedValue = isChecked;
				listener.onStateChanged(CheckGroup.this);
			} else {
				suppressListener = false;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener itemCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
			if (bv != null) {
				// bv is one of the boxes, so checkBoxes is non-empty here.
				if (isChecked) {
					bv.setError(null);
					// showEmptyHint put its icon on the first box.
					checkBoxes.get(0).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				if (!suppressListener) {
					listener.onStateChanged(CheckGroup.this);
				} else {
					suppressListener = false;
				}
			}
		}
	};
	/**
	 * Attached to every checkbox, including select-all. A click first toggles the box, which fires
	 * its change listener, then runs this, so onStateChanged comes before onItemSelected. If v is
	 * not in the list, selectedValue keeps its old value but is still reported.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = -1;

			for (CheckBox rb : checkBoxes) {
				index++;
				if (rb.equals(v)) {
					OptionItem optionItem = model.events.elementAt(index);
					selectedValue = optionItem.value;

					break;
				}
			}
			listener.onItemSelected(CheckGroup.this, getSelectedValue(), model);

		}
	};
	public String getSelectedValue() {
		return selectedValue;
	}
	// Switch mode support
	private final ArrayList<SwitchCompat> switches = new ArrayList<SwitchCompat>();

	/**
	 * Unchecks all items. Checked switches are marked in pendingStates so that
	 * their switch listener skips the resulting change.
	 */
	public void saveCheckedStates() {
		// Unchecks every control. In checkbox mode each box that was checked fires its change
		// listener, unless suppressListener swallows one. Boxes that were already unchecked fire
		// nothing, because setChecked reports only real changes.
		boolean useSwitch = (isSwitchMode());
		if (useSwitch) {
			if (switches != null) {
				for (int i = 0; i < switches.size(); i++) {
					SwitchCompat sw = switches.get(i);
					if (sw.isChecked()) {
						// Only checked switches are marked, since only they will fire an event.
						pendingStates[i] = 1;
						// The switch listener skips this change
						sw.setChecked(false);
					}
				}
			}
		} else {
			if (checkBoxes != null) {
				for (int i = 0; i < checkBoxes.size(); i++) {
					CheckBox cb = checkBoxes.get(i);
					cb.setChecked(false);
				}
			}
		}
	}

	/**
	 * Needs API 16 or higher and type 1, 3 or 6; below API 16 those types build checkboxes
	 * instead. It reads the current model on every call, so after setModel it may choose a
	 * different list than the one the constructor filled.
	 */
	public boolean isSwitchMode() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
			&& (model.retryCount == 1 || model.retryCount == 3 || model.retryCount == 6);
	}
}
