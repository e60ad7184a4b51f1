/*
 * Wraps an Android Spinner as a form element whose look, size and options come from a WidgetModel.
 * The constructor sets padding, elevation and row height; addItem collects the display strings,
 * and onAttached hands them to a ComboAdapter, sizes the spinner and adds it to the container. So
 * items must be added before onAttached runs. loadBackground picks a background from a named
 * drawable, the bound image bytes, or colors. selectByValue and user picks both meet in
 * selectedIndex, and spec.autoSize and spec.pressed decide whether listeners are attached and
 * whether the view is dimmed.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import java.util.ArrayList;

import unnamed.OptionItem;
import unnamed.SettingsStore;
import unnamed.WidgetModel;

public class SpinnerField extends BaseElement {

	/**
	 * Replaced by setSpec, which also recomputes padding from the new density.
	 */
	private WidgetModel spec;
	Spinner spinner;

	ArrayList<String> items;
	private LayoutBounds bounds;

	/**
	 * Pixel height handed to the renderer when loadBackground falls back to a drawn background.
	 */
	public int itemHeight;
	public int padding;

	/**
	 * Last index chosen, either by code or by the user; the selection listener compares against it
	 * to skip repeat notifications.
	 */
	int selectedIndex;

	public SpinnerField(Context context, WidgetModel spec,
			LayoutBounds bounds) {
		super(context);
		this.context = context;
		this.spec = spec;
		// Five density-scaled pixels, truncated: density 1.5 gives 7.5, stored as 7.
		this.padding= (int) (this.spec.density * 5);
		this.bounds = bounds;
		spinner = new Spinner(context);
		
		if (spec.dimension != null) {
			android.support.v4.view.ViewCompat.setElevation(spinner, spec.dimension.getScale());
		}
		if (!TextUtils.isEmpty(spec.language)) {
			spinner.setContentDescription(spec.language);
		}
		
		spinner.setPadding(padding, padding, padding, padding);
		
		selectedIndex = 0;
		// Screens below density 1 get a fixed 30 px; otherwise 37 is scaled, so density 2 gives
		// 74.
		itemHeight = (1f > AppContext.getInstance(context).getDisplayInfo()
				.getDensity() ? (int) (30)
				: (int) (37 * AppContext.getInstance(context).getDisplayInfo().getDensity()));
	}

	/**
	 * The field is set before setSelection so that, if the spinner reports this same position,
	 * onItemSelected sees no change and does not notify the listener.
	 */
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		spinner.setSelection(index);
	}

	@Override
	public void onBind(WidgetNode node, LayoutBounds bounds) {
		// -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout values; a column spec of "equal"
		// keeps the width at match-parent.
		int width = spec.gridColumns != null
				&& !spec.gridColumns.equalsIgnoreCase("equal")
				? spec.resolveGridColumns(bounds.rect.width()) : -1;
		int height = spec.gridRows != null
				? spec.resolveGridRows(AppContext.getInstance(context).getDisplayInfo().getHeight()) : -2;
		// Relies on the spinner already having layout params, which it gets when onAttached adds
		// it to the container.
		spinner.getLayoutParams().width = width;
		spinner.getLayoutParams().height = height;
	}

	/**
	 * The list is created on first use; duplicates are kept in order.
	 */
	public void addItem(String item) {
		if (items == null)
			items = new ArrayList<String>();
		items.add(item);
	}

	@Override
	public void bindData(WidgetModel item) {
		loadBackground(item.signature);
	}

	/**
	 * Priority is a drawable resource named by spec.transition, then the image bytes, then colors.
	 * The two image paths cache under different keys: the resource name or spec.cacheKey.
	 */
	public void loadBackground(byte[] image) {
		AppContext.getInstance(context).getDisplayInfo().getDensity();
		int imageId = 0;
		if (!TextUtils.isEmpty(spec.transition)) {
			imageId = context.getResources().getIdentifier(spec.transition,
					"drawable", context.getPackageName());
		}
		if (imageId > 0) {
			try {
				Bitmap bitmap = null;
				bitmap = BitmapCache.getInstance(context).get(spec.transition);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(context
							.getResources(), imageId);
					if (bitmap != null) {
						BitmapCache.getInstance(context)
								.put(spec.transition, bitmap);
					}
				}
				// Bitmaps carrying nine-patch chunk data stretch as nine-patches; others are drawn
				// as plain bitmaps.
				if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
					backgroundDrawable = new NinePatchDrawable(bitmap,
							bitmap.getNinePatchChunk(), new Rect(), null);
				} else {

					backgroundDrawable = new BitmapDrawable(bitmap);

				}
				spinner.setBackgroundDrawable(backgroundDrawable);
				// Multiline fields reuse the insets built in onAttached; others get the uniform
				// padding.
				if (spec.multiline) {
					spinner.setPadding(style.left, style.top,
							style.right, style.bottom);
				} else {
					spinner.setPadding(padding, padding, padding, padding);
				}
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (image != null) {
				try {
					Bitmap bitmap = null;
					bitmap = BitmapCache.getInstance(context)
							.get(spec.cacheKey);
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeByteArray(image, 0,
								image.length);
						if (bitmap != null) {
							BitmapCache.getInstance(context).put(
									spec.cacheKey, bitmap);
						}
					}
					if (NinePatch.isNinePatchChunk(bitmap
							.getNinePatchChunk())) {
						backgroundDrawable = new NinePatchDrawable(bitmap,
								bitmap.getNinePatchChunk(), new Rect(), null);
					} else {

						backgroundDrawable = new BitmapDrawable(bitmap);

					}
					spinner.setBackgroundDrawable(backgroundDrawable);
					if (spec.multiline) {
						spinner.setPadding(style.left, style.top,
								style.right, style.bottom);						
					} else {
						spinner.setPadding(padding, padding, padding, padding);
					}
				} catch (OutOfMemoryError err) {
					err.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				// No image at all: a renderer-drawn background sized to itemHeight, or else the
				// template's background color.
				bgColor = fixAlpha(spec.template.getBackgroundColor());
				spinner.setTag(spec);

				if (spec.renderer != null) {
					spec.renderer.setHeight(itemHeight);
					backgroundDrawable = DrawableUtils.createBackground(
							spec.renderer, bgColor);
					spinner.setBackgroundDrawable(backgroundDrawable);

				} else if (spec.template.hasBackgroundColor()) {
					themeColor = AppSettings.getInstance(context)
							.getThemeColor();
					themeColor = fixAlpha(themeColor);
					spinner.setBackgroundColor(bgColor);

				}
			}
		}
	}

	/**
	 * The match mode is read from settings keyed by spec.url; null means mode 0, and unparsable
	 * text gives -1, which leaves index at 0. Example: mode "1" with value "US" selects the first
	 * option whose key is "US", and no match selects 0. Mode 0 with "abc" fails to parse and also
	 * selects 0.
	 */
	public void selectByValue(String selectedValue) {
		// Selection mode of this field: 0 index, 1 option key, 2 option label
		String mode = SettingsStore.getInstance(context).getString(spec.url);
		int matchMode = 0;
		int index = 0;
		try {
			matchMode = (mode == null) ? 0 : Integer.parseInt(mode);
		} catch (Exception e) {
			e.printStackTrace();
			matchMode = -1;
		}
		switch (matchMode) {
		case 1:
			//Compare the key of options
			for (int i = 0; i < spec.events.size(); i++) {
				if (spec.events.elementAt(i).key.equals(selectedValue)) {
					index = i;
					break;
				}
			}
			break;
		case 2:
			//Compare the label of options
			for (int i = 0; i < spec.events.size(); i++) {
				if (spec.events.elementAt(i).label.equals(selectedValue)) {
					index = i;
					break;
				}
			}
			break;
		case 0:
			//This is standard mode, the value is the "index"
			try {
				index = Integer.parseInt(selectedValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		setSelectedIndex(index);
	}
	public void setSpec(WidgetModel spec){
		this.spec = spec;
		this.padding= (int) (this.spec.density * 5);
	}

	@Override
	public View getView() {
		return spinner;
	}

	/**
	 * Returns null when the option has no label; onItemSelected uses that null to suppress
	 * notifying the listener.
	 */
	public String getItemText(int position) {
		String text = null;
		if (spec.events != null) {
			OptionItem item = spec.events.elementAt(position);
			if (item != null && !TextUtils.isEmpty(item.label))
				text = item.label;
		}
		return text;
	}

	@Override
	public void onAttached() {
		// A negative grid result falls back to the rectangle width minus resolved width and right
		// margin: 400 - (50 + 10) gives 340.
		int width = -1;
		if ((spec.gridColumns != null)
				&& (!spec.gridColumns.equalsIgnoreCase("equal"))) {
			width = spec.resolveGridColumns(bounds.rect.width());
			if ((width < 0))
				width = bounds.rect.width() - (spec.resolveWidth(bounds.rect.width()) + spec
						.resolveMarginRight( bounds.rect.width()));
		}
		int height = -2;
		if ((spec.gridRows != null)) {
			height = spec.resolveGridRows(AppContext.getInstance(context).getDisplayInfo().getHeight());
			if ((height < 0))
				height = bounds.rect.height() - (spec.resolveHeight(bounds.rect.width()) + spec
						.resolveMarginTop(bounds.rect.width()));
		}
		// The adapter receives the items collected so far by addItem.
		ComboAdapter adapter = new ComboAdapter(context, spec,
				R.layout.custom_combobox, items, width, hasFeature);
		adapter.setDropDownViewResource(R.layout.custom_dropdown_view);
		spinner.setAdapter(adapter);
		if (spec.multiline) { 
			// Stored in style so that loadBackground can reapply the same insets after setting a
			// background.
			style = new Insets(
					
					spec.resolvePaddingLeft(width), spec.resolvePaddingTop(width),				
					spec.resolvePaddingRight(width),spec.resolvePaddingBottom( width), AppContext.getInstance(
							context).getDisplayInfo().getDensity());
			spinner.setPadding(style.left, style.top, style.right, style.bottom);			
		}

		// Starts as match-parent by wrap-content, then is overwritten with the computed width and
		// height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.setMargins(spec.resolveWidth(bounds.rect.width()),
				spec.resolveHeight(bounds.rect.width()), spec
						.resolveMarginLeft(bounds.rect.width()), spec
						.resolveMarginTop(bounds.rect.width()));
		params.width = width;
		params.height = height;
		params.gravity = getGravity();

		container.addView(spinner, params);

	}

	/**
	 * Falls back to spec.value when the option is missing a value, so the result can still be null
	 * only if spec.value is.
	 */
	public String getItemValue(int position) {
		String value = null;
		if (spec.events != null) {
			OptionItem item = spec.events.elementAt(position);
			if (item != null && !TextUtils.isEmpty(item.value))
				value = item.value;
		}
		if (TextUtils.isEmpty(value))
			value = spec.value;
		return value;
	}

	@Override
	public WidgetModel getData() {
		return spec;
	}

	@Override
	public void disable() {
		// autoSize is the flag attachListeners checks, and pressed records that the dimming alpha
		// is applied, so it happens once.
		spec.autoSize = false;
		spinner.setClickable(false);
		spinner.setEnabled(false);
		if (!spec.pressed) {
			BaseElement.setViewAlpha(spinner, spec.cornerRadius);
			spec.pressed = true;
		}
	}

	@Override
	public void enable() {
		spec.autoSize = true;
		// A field built disabled has no listeners yet.
		attachListeners();
		spinner.setClickable(true);
		spinner.setEnabled(true);
		if (spec.pressed) {
			BaseElement.setViewAlpha(spinner, opaqueAlpha);
			spec.pressed = false;
		}

	}

	@Override
	public boolean isVisible() {
		DrawableUtils.showMessage(context, "msg.empty");
		return false;
	}

	/**
	 * With autoSize off, this disables and dims the spinner instead of wiring listeners.
	 */
	public void attachListeners() {
		if(spec.autoSize){
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
	
				}
	
				@Override
				public void onItemSelected(AdapterView<?> adapter, View view,
						int position, long id) {
					// Only a change of position notifies; reselecting the current index does
					// nothing.
					if(selectedIndex != position){
						selectedIndex = position;
						if (listener != null) {
							if (getItemText(position) != null) {
								listener.onItemSelected(SpinnerField.this,
										getItemValue(position), spec);
							}
						}
					}
				}
			});
			
			spinner.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					listener.onElementClick(SpinnerField.this);
					// Returning false lets the spinner still handle the touch and open its
					// dropdown.
					return false;
				}
			});
		}else{
			spinner.setClickable(false);
			spinner.setEnabled(false);
			BaseElement.setViewAlpha(spinner, spec.cornerRadius);
			spec.pressed = true;
		}
	}			

	/**
	 * The tracked field, which can differ from getSelectedPosition, the spinner's own current
	 * position.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public int getSelectedPosition() {		
		return spinner.getSelectedItemPosition();
	}
	
	public void applyAction() {
		if(spec.animation!=null){
			applyAnimation(spec.animation, getView());
		}
	}
	
	/**
	 * When hasFeature is set, left and right are swapped: "L" gives RIGHT and "R" gives LEFT. "C"
	 * or "Center" always centers, and unmatched or missing values give LEFT.
	 */
	public int getGravity(){
		int gravity= Gravity.LEFT;
		if(spec != null && spec.alignX !=null){
			if(spec.alignX.equalsIgnoreCase("C") || spec.alignX.equalsIgnoreCase("Center"))
				gravity= Gravity.CENTER_HORIZONTAL;
			else if((spec.alignX.equalsIgnoreCase("R") || spec.alignX.equalsIgnoreCase("Right")) && !hasFeature)
				gravity= Gravity.RIGHT;
			else if((spec.alignX.equalsIgnoreCase("L") || spec.alignX.equalsIgnoreCase("Left")) && hasFeature)
				gravity= Gravity.RIGHT;
			else if((spec.alignX.equalsIgnoreCase("R") || spec.alignX.equalsIgnoreCase("Right")) && hasFeature)
				gravity= Gravity.LEFT;				
			else if((spec.alignX.equalsIgnoreCase("L") || spec.alignX.equalsIgnoreCase("Left")) && !hasFeature)
				gravity= Gravity.LEFT;				
		}
		return gravity;		
	}

	

}
