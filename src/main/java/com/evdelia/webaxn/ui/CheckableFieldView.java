/*
 * Builds a vertical LinearLayout with one check box or one switch per option in item.events, and
 * reports user changes to the inherited listener. isSwitchStyle() picks the style from
 * item.retryCount and the API level. Every option is then built the same way, and the views are
 * kept in checkBoxes or switches in option order, so a list position is also the option index.
 * Switch changes and check-box clicks set selectedValue and call onItemSelected; check-state
 * changes and select-all changes call onStateChanged instead. Flags shared with callers
 * (suppressListener, checkedStates, selectAllFlag) silence or mark single changes.
 * updateLayoutParams or measureHeight must run before applyLayoutParams, because that method casts
 * the layout params they install.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsoluteLayout;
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

/**
 * This class represents the Check box, Radio button and Switch views
 * 
 * @see BaseElement
 **/
public class CheckableFieldView extends BaseElement {

	/**
	 * selectAllListener sets both just before calling onStateChanged, so the handler can tell a
	 * select-all change apart and read its new state; nothing here resets selectAllFlag to false.
	 */
	public boolean selectAllFlag = false, selectAllValue = false;
	/**
	 * One-shot: while true, the next change that reaches selectAllListener or checkChangeListener
	 * is not reported, and that change resets it to false.
	 */
	public boolean suppressListener = false;
	/**
	 * Value of the option whose box was last clicked or whose switch last changed; it stays null
	 * until then and is what getSelectedValue returns.
	 */
	public String selectedValue = null;

	private boolean initialized = true;
	/**
	 * Position i holds the view for item.events index i; the listeners find an option by scanning
	 * for the view's position, so the order must not change.
	 */
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private final ArrayList<android.support.v7.widget.SwitchCompat> switches = new ArrayList<android.support.v7.widget.SwitchCompat>();
	private LinearLayout rootLayout;
	/**
	 * Source of the options (events), the style code (retryCount) and the enabled flag (autoSize)
	 * that the rest of the class reads.
	 */
	private WidgetModel item;
	/**
	 * Supplies the mode string and the checks that decide whether boxClickListener may run a
	 * script.
	 */
	private ActionContext actionContext;
	/**
	 * Shared by all boxes and flipped on each click while item.script is set, so it counts clicks
	 * rather than mirroring any one box's checked state.
	 */
	private boolean toggleState = false;
	/**
	 * One flag per switch position, set to 1 by clearChecked() so the switch listener swallows the
	 * change that unchecking causes instead of reporting it. It has one slot per option, and
	 * clearChecked() indexes it by switch position.
	 */
	public int[] checkedStates;

	private final ArrayList<android.support.v7.widget.SwitchCompat> switchBackup = new ArrayList<android.support.v7.widget.SwitchCompat>();

	/**
	 * Creates one check box or switch per option of the model.
	 * 
	 * @param ctx
	 *            android context
	 */
	public CheckableFieldView(Context ctx, String pageName, WidgetModel item,
			WidgetNode node, LayoutBounds layoutBounds, ActionContext actionContext) {
		super(ctx);
		this.actionContext = actionContext;
		rootLayout = new LinearLayout(context);
		this.item = item;
		// Sized to the option count; switches never holds more entries, so the indexes used by
		// clearChecked and the switch listener stay in range.
		checkedStates = new int[item.events.size()];
		AppContext.getInstance(context).getDisplayInfo().isLargeText();
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < this.item.events.size(); i++) {
			OptionItem entry = this.item.events.elementAt(i);
			String itemName = entry.label;
			CompoundButton widget;

			// The answer depends only on the model, so every option in one view gets the same
			// style and only one of the two lists is filled.
			if (isSwitchStyle()) {
				android.support.v7.widget.SwitchCompat toggle = new android.support.v7.widget.SwitchCompat(context);
				widget = toggle;

				if (this.item.dimension != null) {
					android.support.v4.view.ViewCompat.setElevation(widget, this.item.dimension.getScale());
				}

				// The same description is set on each option's view.
				if (!TextUtils.isEmpty(this.item.language)) {
					toggle.setContentDescription(this.item.language);
				}

				toggle.setSwitchMinWidth(0);
				toggle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// Codes 1 and 3 get the ON/OFF thumb and track images; code 6 gets tints from the
				// adapter's colours instead.
				if (this.item.retryCount == 1 || this.item.retryCount == 3) {
					styleSwitch(toggle);

				}
				if (this.item.retryCount == 6 && this.item.adapter != null) {
					tintSwitch(toggle, this.item.adapter.getCheckedColor(),
							this.item.adapter.getUncheckedColor());
				}

				// The position is found by scanning switches at event time; since each switch is
				// added in option order, that position is also the events index.
				toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean checked) {
						if (button != null) {
							// Starts at -1 so the first increment gives 0 for the first switch.
							int index = -1;
							for (android.support.v7.widget.SwitchCompat switchButton : switches) {
								index++;
								if (switchButton.equals(button)) {
									// Set even for a change that clearChecked flagged, so
									// selectedValue can change while nothing is reported.
									selectedValue = CheckableFieldView.this.item.events
											.elementAt(index).value;
									// a state flagged by clearChecked() is reset silently
									if (checkedStates[index] == 1) {
										checkedStates[index] = 0;

										return;
									}
									listener.onItemSelected(CheckableFieldView.this,
											getSelectedValue(), CheckableFieldView.this.item);
								}
							}
						}
					}
				});
				// autoSize false marks the view as disabled; enable() later makes the views
				// clickable again.
				if (!this.item.autoSize) {
					toggle.setClickable(false);
				}

				if (!TextUtils.isEmpty(itemName)) {
					toggle.setText(itemName);
					// The template colour goes through fixAlpha; when the template has no colour
					// the text is black.
					toggle.setTextColor(this.item.template.hasColor() ? fixAlpha(this.item.template
							.getColor()) : Color.BLACK);

					if (this.item.template.hasFontWeight()) {
						toggle.setTypeface(BaseElement
								.getTypeface(this.item.template.getFontWeight()));
					}
				}

				// setOnCheckedChangeListener keeps a single listener, so this replaces the
				// per-switch one: a select-all switch reports through onStateChanged, not
				// onItemSelected.
				if (entry.key != null && entry.key.equals("SELECTALL")) {
					toggle.setTag(entry.key);
					toggle.setOnCheckedChangeListener(selectAllListener);
				}
				switches.add(toggle);

			} else {
				CheckBox button = new CheckBox(context);
				widget = button;

				if (this.item.dimension != null) {
					android.support.v4.view.ViewCompat.setElevation(widget, this.item.dimension.getScale());
				}
				if (!TextUtils.isEmpty(this.item.language)) {
					button.setContentDescription(this.item.language);
				}

				// Default image; codes 2, 4 and 5 override it below. Codes 1, 3 and 6 reach this
				// branch only below API 16 and then keep the default.
				button.setButtonDrawable(R.drawable.checkbox);
				if (this.item.retryCount == 2) {
					button.setButtonDrawable(R.drawable.radio_btn);
				} else if (this.item.retryCount == 4) {
					button.setButtonDrawable(R.drawable.checkbox_w);
				} else if (this.item.retryCount == 5) {
					button.setButtonDrawable(R.drawable.radio_btn_w);
				}
				if (!TextUtils.isEmpty(itemName)) {
					// The padding adds 5 dp, scaled by item.density and rounded: at density 2.0 it
					// is 5*2+0.5 = 10.5, truncated to 10 px.
					button.setText(itemName.trim());
					button.setPadding(
							button.getPaddingLeft() + (int) (this.item.density * 5 + 0.5f),
							button.getPaddingTop(), button.getPaddingRight(),
							button.getPaddingBottom());
					button.setTextColor(fixAlpha(this.item.template.getColor()));
					button.setTextSize(this.item.template.getFontSize());
					button.setTypeface(this.item.template.getTypeface(),
							toStyleCode(this.item.template.getFontWeight()));
					// setLetterSpacing exists only from API 21.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						button.setLetterSpacing(this.item.template.getLetterSpacing());
					}
				}

				boolean selectAll = false;
				if (entry.key != null && entry.key.equals("SELECTALL")) {
					selectAll = true;
					button.setTag(entry.key);
					button.setOnCheckedChangeListener(selectAllListener);
				}
				// A view built disabled gets its listeners too, for enable().
				button.setFocusable(true);
				// The click listener handles scripts and onItemSelected for every box, select-all
				// included; the checked-change listener only reports the state.
				button.setOnClickListener(boxClickListener);
				if (!selectAll) {
					button.setOnCheckedChangeListener(checkChangeListener);
				}
				if (!this.item.autoSize) {
					button.setClickable(false);
				}
				checkBoxes.add(button);
			}

			rootLayout.addView(widget);
		}

		// A model that arrives disabled is dimmed with item.cornerRadius as the alpha, and
		// item.pressed is set so disable() will not dim it twice.
		if (!this.item.autoSize) {
			setViewAlpha(rootLayout, this.item.cornerRadius);
			this.item.pressed = true;
		}
	}

	/**
	 * Shows ON/OFF text on the thumb; setShowText exists only from API 21, so older devices keep
	 * the labels but may not draw them.
	 */
	private void styleSwitch(android.support.v7.widget.SwitchCompat newswitch) {
		newswitch.setTextOff("OFF");
		newswitch.setTextOn("ON");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			newswitch.setShowText(true);
		}
		newswitch.setSwitchTextAppearance(context, R.style.SwitchTextAppearance);
		newswitch.setSwitchTypeface((Typeface) null, Typeface.BOLD);
		// Thumb text padding is 10 on tablets and 1 otherwise, scaled by density: a tablet at
		// density 2.0 gets 20 px.
		float innerMargin = (AppContext.getInstance(context).getDisplayInfo().isTablet() ? 10 : 1);
		newswitch.setThumbTextPadding((int) (this.item.density * innerMargin));
		newswitch.setThumbDrawable(createThumbDrawable(this.item.retryCount));
		if (this.item.retryCount == 1) {
			newswitch.setTrackResource(R.drawable.switchtrackbg);
		} else if (this.item.retryCount == 3) {
			newswitch.setTrackResource(R.drawable.switchtrackbg_ng);
		}
	}

	/**
	 * -1 means no colour was given, and both colours are needed for any tint; as -1 is also opaque
	 * white, white itself cannot be used as a tint.
	 */
	private void tintSwitch(android.support.v7.widget.SwitchCompat newswitch,
			int customColour, int defColour) {
		if (customColour != -1 && defColour != -1) {
			ColorStateList thumbList = DrawableUtils.createColorStateList(
					android.R.attr.state_checked, customColour, Color.WHITE,
					defColour);
			// The track uses the same two colours at alpha 77 of 255, about 30% opacity, so it
			// shows lighter than the thumb.
			ColorStateList trkList = DrawableUtils
					.createColorStateList(android.R.attr.state_checked,
							Color.argb(77, Color.red(customColour),
									Color.green(customColour),
									Color.blue(customColour)), Color.WHITE,
							Color.argb(77, Color.red(defColour),
									Color.green(defColour),
									Color.blue(defColour)));
			newswitch.setThumbTintList(thumbList);
			newswitch.setTrackTintList(trkList);
		}
	}

	/**
	 * Attached only to the option keyed SELECTALL; a check clears that view's error before the
	 * change is reported.
	 */
	private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			if (isChecked) {
				view.setError(null);
			}

			if (!suppressListener) {
				selectAllFlag = true;
				selectAllValue = isChecked;
				listener.onStateChanged(CheckableFieldView.this);
			} else {
				suppressListener = false;
			}
		}

	};

	/**
	 * Attached to every check box except select-all; checkBoxes.get(0) is safe here because the
	 * box that fired is itself in the list.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			if (view != null) {
				if (isChecked) {
					view.setError(null);
					// showEmptyIcon put its icon on the first box.
					checkBoxes.get(0).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}

				if (!suppressListener) {
					listener.onStateChanged(CheckableFieldView.this);
				} else {
					suppressListener = false;
				}
			}
		}
	};

	/**
	 * Returns the height of the view.
	 * 
	 * @return integer
	 */
	@Override
	public int getHeight() {

		// Holds the value left by the last updateLayoutParams or measureHeight call.
		return height;
	}

	/**
	 * StateListDrawable uses the first entry that matches, so pressed, checked and selected all
	 * show onbg, and the empty state set, which matches anything, must be added last as the
	 * fallback.
	 */
	public StateListDrawable createThumbDrawable(int ct) {
		StateListDrawable stateDrawable = null;
		try {
			stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] { android.R.attr.state_pressed },
					context.getResources().getDrawable(R.drawable.onbg));
			stateDrawable.addState(new int[] { android.R.attr.state_checked },
					context.getResources().getDrawable(R.drawable.onbg));
			stateDrawable.addState(new int[] { android.R.attr.state_selected },
					context.getResources().getDrawable(R.drawable.onbg));

			// With codes other than 1 and 3 no fallback is added, so an idle unchecked thumb
			// matches no entry.
			if (ct == 1) {
				stateDrawable.addState(new int[] {},
						context.getResources().getDrawable(R.drawable.offbg));
			} else if (ct == 3) {
				stateDrawable.addState(new int[] {}, context.getResources()
						.getDrawable(R.drawable.offbg_ng));
			}

		} catch (Exception e) {
		}
		return stateDrawable;
	}

	/**
	 * Example of toggleState: the first click on box A runs item.script (or onValidate(true) in
	 * VALIDATE mode); a following click on box B runs item.bodyText (or onValidate(false)),
	 * whatever B's state.
	 */
	private View.OnClickListener boxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int index = -1;
			for (CheckBox checkBox : checkBoxes) {
				index++;
				if (checkBox.equals(view)) {
					selectedValue = item.events.elementAt(index).value;
					break;
				}
			}

			// Without a script, a click only updates selectedValue and calls onItemSelected.
			if (!TextUtils.isEmpty(item.script)) {
				if (!toggleState) {
					if (actionContext.getMode().equals("VALIDATE")) {
						listener.onValidate(true, item);
					} else {
						if (actionContext.canRunOnCheck(item.script, item.url)) {
							listener.runScript(item.script, item);
						}
					}
					toggleState = true;
				} else {
					if (actionContext.getMode().equals("VALIDATE")) {
						listener.onValidate(false, item);
					} else {
						if (actionContext.canRunOnUncheck(item.script, item.url)) {
							listener.runScript(item.bodyText, item);
						}
					}
					toggleState = false;
				}
			}

			listener.onItemSelected(CheckableFieldView.this, getSelectedValue(),
						item);
		}
	};

	/**
	 * Casts the layout params that updateLayoutParams or measureHeight installed; if neither ran,
	 * the cast or the null params make this throw.
	 */
	@Override
	public void applyLayoutParams(AbsoluteLayout.LayoutParams lay) {
		((AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).x = lay.x;
		((AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).y = lay.y;

	}

	@Override
	public void setStyle(Insets padding) {
		rootLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom);
	}

	/**
	 * indexOf matches by equals; an option not in the model is ignored. Flipping the state fires
	 * the view's checked-change listener, so the change is reported as if the user had made it.
	 */
	public void toggleItem(OptionItem item) {
		int index = this.item.events.indexOf(item);
		if (-1 == index) {
			return;
		}
		if (isSwitchStyle()) {
			if (switches != null) {
				int i = index;
				if (i < switches.size() && i >= 0) {
					android.support.v7.widget.SwitchCompat button = switches.get(i);
					if (!button.isChecked()) {
						button.setChecked(true);
					} else {
						button.setChecked(false);
					}
				}
			}
		} else {
			if (checkBoxes != null && index < checkBoxes.size() && index >= 0) {
				CheckBox button = checkBoxes.get(index);
				if (!button.isChecked()) {
					button.setChecked(true);
				} else {
					button.setChecked(false);
				}
			}

		}

	}

	/**
	 * Only the image bytes come from the given model; the resource name and cache key are read
	 * from this view's own item.
	 */
	@Override
	public void bindData(WidgetModel item) {
		setBackgroundImage(item.signature);
	}

	/**
	 * A drawable resource named by item.transition wins over the byte data; getIdentifier returns
	 * 0 when no such resource exists, which falls through to the bytes.
	 */
	public void setBackgroundImage(byte[] data) {
		int resImgId = 0;

		if (!TextUtils.isEmpty(this.item.transition)) {
			resImgId = context.getResources().getIdentifier(
					this.item.transition, "drawable", context.getPackageName());
		}

		try {
			if (resImgId > 0) {
				Bitmap bmp = BitmapCache.getInstance(context).get(
						this.item.transition);

				// The bitmap is cached under the resource name, so later views naming the same
				// resource skip decoding.
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(context.getResources(),
							resImgId);
					if (bmp != null) {
						BitmapCache.getInstance(context).put(
								this.item.transition, bmp);
					}
				}

				// A bitmap carrying a nine-patch chunk is drawn stretched by its chunk, others as
				// a plain bitmap; if decoding failed, bmp is null and the outer catch prints the
				// error, leaving no background.
				if (NinePatch.isNinePatchChunk(bmp.getNinePatchChunk())) {
					backgroundDrawable = new NinePatchDrawable(bmp,
							bmp.getNinePatchChunk(), new Rect(), null);
				} else {
					backgroundDrawable = new BitmapDrawable(bmp);
				}
				rootLayout.setBackgroundDrawable(backgroundDrawable);
			} else {
				try {
					// Without a resource and without bytes, the background is left unchanged.
					if (data == null) {
						return;
					}

					// The decoded bitmap is cached under item.cacheKey, so later views with the
					// same key reuse it without decoding again.
					Bitmap bmp = BitmapCache.getInstance(context).get(
							this.item.cacheKey);

					if (bmp == null) {
						bmp = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						if (bmp != null) {
							BitmapCache.getInstance(context).put(
									this.item.cacheKey, bmp);
						}
					}

					// A failed decode leaves bmp null here, and the exception is caught just
					// below.
					if (NinePatch.isNinePatchChunk(bmp.getNinePatchChunk())) {
						backgroundDrawable = new NinePatchDrawable(bmp,
								bmp.getNinePatchChunk(), new Rect(), null);
					} else {
						backgroundDrawable = new BitmapDrawable(bmp);
					}
					rootLayout.setBackgroundDrawable(backgroundDrawable);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks/unchecks the elements based on the mode
	 * 
	 * @param item
	 *            value of the item
	 * @param mode
	 *            "1" to match the item id, "2" to match the item label,
	 *            anything else to use the item as an index
	 * 
	 * */
	public boolean setCheckedByMode(String item, String mode) {
		// Label and id modes only ever check an option, the first match wins, and they return
		// false when that option has no view. Index mode flips a switch but only checks a box. A
		// non-numeric or negative index throws inside the try and yields false.
		if (isSwitchStyle()) {
			if (mode == null) {
				return false;
			}
			
			if (mode.equals("2")) {
				for (int i = 0; i < this.item.events.size(); i++) {
					OptionItem entry = this.item.events.elementAt(i);
					if (entry.label != null && entry.label.equals(item)) {
						if (i < switches.size()) {
							android.support.v7.widget.SwitchCompat toggle = switches
									.get(i);
							toggle.setChecked(true);
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			} else if(mode.equals("1")){
				for (int i = 0; i < this.item.events.size(); i++) {
					OptionItem entry = this.item.events.elementAt(i);
					if (entry.key != null && entry.key.equals(item)) {
						if (i < switches.size()) {
							android.support.v7.widget.SwitchCompat toggle = switches
									.get(i);
							toggle.setChecked(true);
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			}else{
				try {
					int index = Integer.parseInt(item);
					// Example: item "2" with three switches flips the third one; with "3" there is
					// no switch at that index and false is returned.
					if (index < switches.size()) {
						boolean isChecked = switches.get(index)
								.isChecked();
						switches.get(index).setChecked(
								!isChecked);
						return true;
					} else {
						return false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}

		} else {
			if (mode == null) {
				return false;
			}
			
			if (mode.equals("2")) {
				for (int i = 0; i < this.item.events.size(); i++) {
					OptionItem entry = this.item.events.elementAt(i);
					if (entry.label != null && entry.label.equals(item)) {
						if (i < checkBoxes.size()) {
							CheckBox button = checkBoxes.get(i);
							button.setChecked(true);
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			} else if (mode.equals("1")) {
				for (int i = 0; i < this.item.events.size(); i++) {
					OptionItem entry = this.item.events.elementAt(i);
					if (entry.key != null && entry.key.equals(item)) {
						if (i < checkBoxes.size()) {
							CheckBox button = checkBoxes.get(i);
							button.setChecked(true);
							return true;
						} else {
							return false;
						}
					}
				}
				return false;
			} else {
				try {
					int index = Integer.parseInt(item);
					if (index < checkBoxes.size()) {
						checkBoxes.get(index).setChecked(true);
						return true;
					} else {
						return false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		}
	}

	/**
	 * Returns the width of the view.
	 * 
	 * @return integer
	 */
	@Override
	public int getWidth() {

		return width;
	}

	/**
	 * Sets the background colour of the view.
	 * 
	 * @param color
	 *            Takes the colour value.
	 */
	@Override
	public void setBgColor(int color) {

		super.setBgColor(color);
	}

	/**
	 * Update/apply the layout params of this view.
	 * 
	 * @param params
	 *            Layout Parameters are passed.
	 */
	@Override
	public void updateLayoutParams(AbsoluteLayout.LayoutParams params) {

		// Columns null or "equal" mean the view sizes to its content: width becomes WRAP_CONTENT,
		// and height too when rows are also null or "equal". Any other column value keeps the
		// given width.
		boolean customWidth = false;
		this.width = params.width;
		this.height = params.height;
		if (this.item.gridColumns == null
				|| this.item.gridColumns.equalsIgnoreCase("equal")) {
			this.width = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
			if (this.item.gridRows == null
					|| this.item.gridRows.equalsIgnoreCase("equal")) {
				this.height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
			}
		} else {
			customWidth = true;
		}

		AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(this.width, this.height, params.x,
				params.y);

		rootLayout.setLayoutParams(newParams);

		// An UNSPECIFIED measure gives the content's natural size, which the steps below clamp or
		// adopt.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		rootLayout.measure(spec, spec);
		// Example: params 300x0 with gridColumns null and a measured size of 420x150 give width
		// 300 and height 150; with params.width 0, width stays WRAP_CONTENT (-2).
		if (params.width > 0) {
			if (!customWidth) {
				this.width = rootLayout.getMeasuredWidth();
				if (this.width > params.width) {
					this.width = params.width;
				}
			}
		}

		if (params.height <= 0) {
			this.height = rootLayout.getMeasuredHeight();
		}

	}

	/**
	 * Sets the bean value for the view.
	 * 
	 * @param item
	 *            WidgetModel value passed.
	 */
	public void setItem(WidgetModel item) {
		// The views already built are not rebuilt; isSwitchStyle and the option lookups read the
		// new model from now on.
		this.item = item;
	}

	/**
	 * Measures the height of the view.
	 * 
	 * @param params
	 *            Layout parameters are passed.
	 * @return
	 */
	public int measureHeight(AbsoluteLayout.LayoutParams params) {

		// Repeats updateLayoutParams step for step, including replacing rootLayout's layout
		// params, and returns the height; with a positive params.height and both grid values null,
		// that result is WRAP_CONTENT (-2) rather than pixels.
		boolean customWidth = false;
		this.width = params.width;
		this.height = params.height;
		if (this.item.gridColumns == null
				|| this.item.gridColumns.equalsIgnoreCase("equal")) {
			this.width = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
			if (this.item.gridRows == null
					|| this.item.gridRows.equalsIgnoreCase("equal")) {
				this.height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
			}
		} else {
			customWidth = true;
		}

		AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(this.width, this.height, params.x,
				params.y);

		rootLayout.setLayoutParams(newParams);

		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		rootLayout.measure(spec, spec);
		if (params.width > 0) {
			if (!customWidth) {
				this.width = rootLayout.getMeasuredWidth();
				if (this.width > params.width) {
					this.width = params.width;
				}
			}
		}

		if (params.height <= 0) {
			this.height = rootLayout.getMeasuredHeight();
		}

		return height;

	}

	/**
	 * Overridden methods getView to get the root UI view element.
	 **/
	@Override
	public View getView() {
		return rootLayout;
	}

	/**
	 * Overridden methods setFgColor to set the element's text colour.
	 **/
	@Override
	public void setFgColor(int color) {
		super.setFgColor(color);
	}

	/**
	 * Overridden methods onAttached to notify the element it has been attached
	 * to the parent.
	 **/
	@Override
	public void onAttached() {
		// Without a container the view is not added anywhere.
		if (container != null) {
			container.addView(rootLayout);
			container.invalidate();
		}
	}

	/**
	 * Overridden methods onDetached to notify the element it has been detached
	 * from the parent.
	 */
	@Override
	public void onDetached() {
		// Expects container to be set, as it is after onAttached added the layout.
		container.removeView(rootLayout);
	}

	/**
	 * Overridden method to get the model of this element.
	 * 
	 * @return WidgetModel
	 **/
	@Override
	public WidgetModel getData() {
		return item;
	}

	@Override
	public void disable() {
		// Clears the same flag the constructor checks, so later code sees the view as disabled.
		item.autoSize = false;
		if (isSwitchStyle()) {
			if (switches != null) {
				for (int i = 0; i < switches.size(); i++) {
					android.support.v7.widget.SwitchCompat button = switches.get(i);
					button.setClickable(false);
				}
			}
		} else {
			if (checkBoxes != null) {
				for (int i = 0; i < checkBoxes.size(); i++) {
					CheckBox button = checkBoxes.get(i);
					button.setClickable(false);
				}
			}
		}

		// item.pressed records that the view is dimmed, so enable() can restore opaqueAlpha.
		if (!item.pressed) {
			setViewAlpha(rootLayout,
					item.cornerRadius);
			item.pressed = true;
		}
	}

	@Override
	public void enable() {
		// Restores the base class's opaqueAlpha only if disable() or the constructor dimmed the
		// view.
		item.autoSize = true;
		if (isSwitchStyle()) {
			if (switches != null) {
				for (int i = 0; i < switches.size(); i++) {
					android.support.v7.widget.SwitchCompat button = switches.get(i);
					button.setClickable(true);
				}
			}
		} else {
			if (checkBoxes != null) {
				for (int i = 0; i < checkBoxes.size(); i++) {
					CheckBox button = checkBoxes.get(i);
					button.setClickable(true);
				}
			}
		}

		if (item.pressed) {
			setViewAlpha(rootLayout, opaqueAlpha);
			item.pressed = false;
		}
	}

	/**
	 * Marks the first box with the empty icon, shows the "msg.empty" message and reports false;
	 * nothing here tests whether the view is shown.
	 */
	@Override
	public boolean isVisible() {
		showEmptyIcon();
		DrawableUtils.showMessage(context, "msg.empty");
		return false;
	}

	/**
	 * Only check boxes get the icon, on the first box's right side, together with an error
	 * carrying the same drawable; checking any box removes the icon again.
	 */
	public void showEmptyIcon() {
		Drawable drawable = context.getResources().getDrawable(R.drawable.empty);
		if (checkBoxes != null && checkBoxes.size() > 0) {
			CheckBox button = checkBoxes.get(0);
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable,
					null);
			button.setError(null, drawable);
		}
	}

	/**
	 * Both getters return the live lists; only the one matching the view's style has entries.
	 */
	public ArrayList<CheckBox> getCheckBoxes() {
		return checkBoxes;
	}

	public ArrayList<android.support.v7.widget.SwitchCompat> getSwitches() {
		return switches;
	}

	/**
	 * Runs the model's animation on the root layout when one is set.
	 */
	public void applyOverlay() {

		if (item.animation != null) {
			BaseElement.applyAnimation(item.animation, getView());
		}
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	/**
	 * Only switches that will really change are flagged, so their listener swallows exactly that
	 * change; flagging a switch that is already off would hide its next real change.
	 */
	public void clearChecked() {
		if (isSwitchStyle()) {
			if (switches != null) {
				for (int i = 0; i < switches.size(); i++) {
					android.support.v7.widget.SwitchCompat button = switches.get(i);
					if (button.isChecked()) {
						checkedStates[i] = 1;
						button.setChecked(false);
					}

				}
			}
		} else {
			// Every checked box fires checkChangeListener, so each one calls onStateChanged; a
			// pending suppressListener silences only the first of them.
			if (checkBoxes != null) {
				for (int i = 0; i < checkBoxes.size(); i++) {
					CheckBox button = checkBoxes.get(i);
					button.setChecked(false);
				}
			}
		}
	}

	/**
	 * Switches appear only on API 16 and later with codes 1, 3 or 6. Both lists are reached
	 * through this test, so it must give the same answer as it did when the views were built.
	 */
	public boolean isSwitchStyle() {
		if (Build.VERSION.SDK_INT >= 16) {
			if (item.retryCount == 1 || item.retryCount == 3 || item.retryCount == 6) {
				return true;
			}
		}
		return false;
	}

}
