/*
 * Presents a model's option list as an Android RadioGroup with one RadioButton per option, keeping
 * button index equal to option index so selections map both ways. The constructor builds the
 * buttons. onAttached then adds the group to the container with margins and width taken from the
 * parent bounds, and onBind can later reset that width. Selections arrive by index, or by value
 * through a match mode stored in SettingsStore under the model's url, and leave through the
 * listener as state changes and item selections. The model's autoSize and pressed flags are shared
 * state: autoSize tracks whether buttons accept clicks, and pressed tracks whether the group is
 * currently dimmed.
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
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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

public class RadioGroupWidget extends BaseElement {
    /**
     * Shared model. disable and enable write its autoSize and pressed flags, and its events supply
     * the options in button order.
     */
    private WidgetModel config;
    private Context context;
    private RadioGroup radioGroup;
    /**
     * onAttached uses this rect width for margins and width, while onBind uses the bounds passed
     * to it instead.
     */
    private LayoutBounds parentContainer;
    /**
     * Fires for user clicks and for selectIndex alike, and reports a state change only when the id
     * resolves to a checked button.
     */
    private RadioGroup.OnCheckedChangeListener checkChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton radioButton = group.findViewById(checkedId);
            if ((radioButton != null) && (radioButton.isChecked())) {
                // Clears the error icon that showEmptyError puts on the first button, once any
                // option is picked.
                radioButton.setError(null);
                ((RadioButton) group.getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                listener.onStateChanged(RadioGroupWidget.this);
            }
        }
    };

    /**
     * Buttons get click listeners and the group its check listener, for enable() too; when
     * autoSize is false at construction the group starts dimmed and pressed is set so that
     * enable() later restores full alpha once.
     */
    public RadioGroupWidget(Context context, WidgetModel radio, LayoutBounds parentContainer) {
        super(context);
        this.config = radio;
        this.context = context;
        this.parentContainer = parentContainer;
        radioGroup = new RadioGroup(context);
        radioGroup.setOnCheckedChangeListener(checkChangeListener);
        if (!radio.autoSize) {
            radioGroup.setClickable(false);
            setViewAlpha(radioGroup, config.cornerRadius);
            radio.pressed = true;
        }
        buildButtons(radio);
    }

    /**
     * Checking a button fires checkChangeListener, so listener.onStateChanged runs. An index with
     * no child is ignored.
     */
    public void selectIndex(int index) {
        if (radioGroup.getChildAt(index) != null) {
            ((RadioButton) radioGroup.getChildAt(index)).setChecked(true);
        }
    }

    @Override
    public void onBind(WidgetNode node, LayoutBounds bounds) {
        // -1 is MATCH_PARENT, which is kept when gridColumns is null or "equal".
        int width = -1;
        if ((config.gridColumns != null) && (!config.gridColumns.equalsIgnoreCase("equal"))) {
            width = config.resolveGridColumns(bounds.rect.width());
            if (width < 0) {
                // A negative column width falls back to the bounds width minus the left and right
                // margins: with width 1080, resolveWidth 40 and resolveMarginLeft 40, the group
                // gets 1000.
                width = bounds.rect.width() - (config.resolveWidth(bounds.rect.width()) + config.resolveMarginLeft(bounds.rect.width()));
            }
        }
        // Layout params exist only once onAttached has added the group to its container, so this
        // must run after that.
        radioGroup.getLayoutParams().width = width;
    }

    @Override
    public void bindData(WidgetModel data) {
        loadBackground(data.signature);
    }

    /**
     * A drawable resource named by config.transition takes priority over the given bytes, which
     * are decoded only when no such resource exists.
     */
    public void loadBackground(byte[] bytes) {
        AppContext.getInstance(context).getDisplayInfo().refresh(context);
        int resIdBg = 0;
        if(!TextUtils.isEmpty(config.transition))
            resIdBg = context.getResources().getIdentifier(config.transition, "drawable", context.getPackageName());
        if(resIdBg > 0){
            try {

                // Bitmaps are cached by resource name, so later loads with the same transition
                // skip decoding.
                Bitmap bitmap = BitmapCache.getInstance(context).get(config.transition);
                if(bitmap == null){
                    bitmap = BitmapFactory.decodeResource(context.getResources(), resIdBg);
                    if(bitmap != null)
                        BitmapCache.getInstance(context).put(config.transition,bitmap);
                }
                // Images carrying a nine-patch chunk get a stretchable NinePatchDrawable, and all
                // others are drawn as a plain bitmap.
                if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                    backgroundDrawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);

                } else {
                    backgroundDrawable = new BitmapDrawable(bitmap);
                }
                radioGroup.setBackgroundDrawable(backgroundDrawable);
            }  catch (OutOfMemoryError o){
                // Decoding failures, including running out of memory, are logged and leave the
                // current background in place.
                o.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(bytes != null) {
            try {

                // Keyed by config.cacheKey rather than by the bytes, so once a bitmap is cached
                // under that key, new bytes are not decoded.
                Bitmap bitmap = BitmapCache.getInstance(context).get(config.cacheKey);
                if(bitmap == null){
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if(bitmap != null)
                        BitmapCache.getInstance(context).put(config.cacheKey,bitmap);
                }
                if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                    backgroundDrawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);

                } else {
                    backgroundDrawable = new BitmapDrawable(bitmap);
                }
                radioGroup.setBackgroundDrawable(backgroundDrawable);
            }  catch (OutOfMemoryError o){
                o.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whether an index was found. With no stored mode, it tries value as a number, then as
     * an option key, then as an option label, and stops at the first hit. For example, value "1"
     * selects the second button even if some option's key is "1".
     */
    public boolean selectByValue(String value) {
        // The match mode is stored as text under the model's url.
        String storedMode = SettingsStore.getInstance(context).getString(config.url);
        int index = -1;
        int matchMode = -1;
        boolean match;
        if (storedMode == null) {
            try {
                index = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // -1 here means the parse failed or the value itself was "-1".
            if (index == -1) {
                for (int i = 0; i < config.events.size(); i++) {
                    if (config.events.elementAt(i).key != null && config.events.elementAt(i).key.equals(value)) {
                        index = i;
                        break;
                    }
                }
            }
            if (index == -1) {
                for (int i = 0; i < config.events.size(); i++) {
                    if (config.events.elementAt(i).label != null && config.events.elementAt(i).label.equals(value)) {
                        index = i;
                        break;
                    }
                }
            }
        } else {
            // An unparsable mode leaves matchMode at -1, which no case handles, so nothing is
            // selected and false is returned.
            try {
                matchMode = Integer.parseInt(storedMode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 0 matches by index, 1 by option key, 2 by option label
            switch (matchMode) {

                case 0:

                    try {
                        index = Integer.parseInt(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:

                    for (int i = 0; i < config.events.size(); i++){
                        if (config.events.elementAt(i).key != null && config.events.elementAt(i).key.equals(value)) {
                            index = i;
                            break;
                        }

                    }
                    break;

                case 2:

                    for (int i = 0; i < config.events.size(); i++) {
                        if (config.events.elementAt(i).label != null && config.events.elementAt(i).label.equals(value)) {
                            index = i;
                            break;
                        }
                    }
                    break;
            }
        }

        if (-1 != index) {
            selectIndex(index);
            match = true;
        } else {
            match = false;
        }
        return match;
    }

    /**
     * Unlike selectByValue, this never returns -1: an empty value, a missing match or an
     * unparsable mode all give 0, the first option. With no stored mode, only the numeric form is
     * tried.
     */
    public int indexOfValue(String value) {
        String storedMode = SettingsStore.getInstance(context).getString(config.url);
        int index = 0;
        if (!TextUtils.isEmpty(value)) {
            int matchMode;
            if (storedMode == null) {
                matchMode = 0;
            } else {
                try {
                    matchMode = Integer.parseInt(storedMode);
                } catch (Exception e) {
                    e.printStackTrace();
                    matchMode = -1;
                }
            }

            switch (matchMode) {

                case 0:

                    try {
                        index = Integer.parseInt(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:

                    for (int i = 0; i < config.events.size(); i++) {

                        if (config.events.elementAt(i).key != null && config.events.elementAt(i).key.equals(value)) {
                            index = i;
                            break;
                        }
                    }
                    break;

                case 2:

                    for (int i = 0; i < config.events.size(); i++) {
                        if (config.events.elementAt(i).label != null && config.events.elementAt(i).label.equals(value)) {
                            index = i;
                            break;
                        }
                    }
                    break;
            }
        }

        return index;
    }

    /**
     * Adds one button per option in events order, so child index i stands for events element i.
     * getCheckedValue and the value lookups depend on this.
     */
    public void buildButtons(WidgetModel radio) {
        for (int i = 0; i < radio.events.size(); i++) {
            String label = null;
            if (radio.events != null) {
                label = radio.events.elementAt(i).label;
            }
            RadioButton widget = new RadioButton(context);
            if(!TextUtils.isEmpty(config.language))
                widget.setContentDescription(config.language);
            if (config.dimension != null) {
                android.support.v4.view.ViewCompat.setElevation(widget, config.dimension.getScale());
            }
            // radio_btn is the default, and retryCount 2, 4 and 5 swap in the other button
            // drawables.
            widget.setButtonDrawable(R.drawable.radio_btn);
            if (radio.retryCount == 2) {
                widget.setButtonDrawable(R.drawable.checkbox);
            } else if(config.retryCount == 4) {
                widget.setButtonDrawable(R.drawable.radio_btn_w);
            }else if(config.retryCount == 5) {
                widget.setButtonDrawable(R.drawable.checkbox_w);
            }
            if (!TextUtils.isEmpty(label)) {
                // append adds the label after any existing text, and a fresh button starts with
                // none.
                widget.append(label);
            }
            if (radio.template != null) {
                widget.setTextColor(fixAlpha(radio.template.getColor()));
                widget.setTextSize(radio.template.getFontSize());
                widget.setTypeface(config.template.getTypeface(), toStyleCode(config.template.getFontWeight()));
                // setLetterSpacing exists only from API 21, so older devices keep the default
                // spacing.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    widget.setLetterSpacing(config.template.getLetterSpacing());
                }
            }
            widget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Reports the checked option's value, which getCheckedValue gives as null
                        // when that option has no value.
                        if (((RadioButton) v).isChecked()) {
                            listener.onItemSelected(RadioGroupWidget.this, getCheckedValue(),config);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // A model that is not autoSize builds buttons that ignore clicks until enable runs.
            if (!radio.autoSize) {
                widget.setClickable(false);
            }
            radioGroup.addView(widget);
        }
    }

    @Override
    public View getView() {
        return radioGroup;
    }

    /**
     * Replaces the model without rebuilding buttons, so existing buttons keep the labels and
     * styles of the old options.
     */
    public void setConfig(WidgetModel config) {
        this.config = config;
    }

    public View getChildAt(int index) {
        return radioGroup.getChildAt(index);
    }

    @Override
    public void onAttached() {
        // Without a container there is nowhere to add the group, so layout is skipped.
        if (container == null) {
            return;
        }
        int width = -1;
        if ((config.gridColumns != null) && (!config.gridColumns.equalsIgnoreCase("equal"))) {
            width = config.resolveGridColumns(parentContainer.rect.width());
            if (width < 0) {
                width = parentContainer.rect.width() - (config.resolveWidth(parentContainer.rect.width()) + config.resolveMarginLeft(parentContainer.rect.width()));
            }
        }
        radioGroup.setFocusable(true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(-1, -2);
        // setMargins takes left, top, right, bottom, so resolveWidth, resolveHeight,
        // resolveMarginLeft and resolveMarginTop fill those four in that order, each scaled from
        // the parent width.
        linearParams.setMargins(config.resolveWidth(parentContainer.rect.width()), config.resolveHeight(parentContainer.rect.width()), config.resolveMarginLeft(parentContainer.rect.width()), config.resolveMarginTop(parentContainer.rect.width()));
        linearParams.width = width;
        linearParams.gravity = getGravity();
        container.addView(radioGroup, linearParams);
    }

    @Override
    public WidgetModel getData() {
        return config;

    }

    @Override
    public void disable() {
        // autoSize doubles as the enabled flag that the constructor and buildButtons read.
        config.autoSize = false;
        if (radioGroup != null) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                ((RadioButton) radioGroup.getChildAt(i)).setClickable(false);
            }
        }
        // Dims unless pressed is already set; enable() clears it after restoring alpha.
        if (!config.pressed) {
            setViewAlpha(radioGroup, config.cornerRadius);
            config.pressed = true;
        }
    }

    @Override
    public void enable() {
        config.autoSize = true;
        if (radioGroup != null) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                ((RadioButton) radioGroup.getChildAt(i)).setClickable(true);
            }
        }
        if (config.pressed) {
            // Restores full opacity only when a dimming is pending, so repeated enable calls leave
            // alpha alone.
            setViewAlpha(radioGroup, opaqueAlpha);
            config.pressed = false;
        }
    }

    @Override
    public boolean isVisible() {
        // Returns false every time, after flagging the first button and showing the "msg.empty"
        // message.
        boolean focused = false;
        showEmptyError();
        DrawableUtils.showMessage(context, "msg.empty");
        return focused;
    }

    public void applyLabelStyle() {
        if(config.animation != null)
            BaseElement.applyAnimation(config.animation, getView());
    }

    /**
     * Defaults to LEFT. With hasFeature set, "L"/"Left" maps to RIGHT and "R"/"Right" stays LEFT,
     * so the two sides swap. "C"/"Center" is centered either way.
     */
    public int getGravity() {
        int gravity = Gravity.LEFT;
        if ((config != null) && (config.alignX != null)) {
            if (config.alignX.equalsIgnoreCase("C") || config.alignX.equalsIgnoreCase("Center")) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if (config.alignX.equalsIgnoreCase("L") || config.alignX.equalsIgnoreCase("Left")) {
                if (hasFeature) {
                    gravity = Gravity.RIGHT;
                }
            } else if ((config.alignX.equalsIgnoreCase("R") || config.alignX.equalsIgnoreCase("Right")) && !hasFeature) {
                gravity = Gravity.RIGHT;
            }
        }
        return gravity;
    }

    public int getChildCount() {
        return radioGroup.getChildCount();
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    /**
     * Finds the first checked button and returns that option's value, or null when nothing is
     * checked or the value is empty.
     */
    public String getCheckedValue() {
        String value = null;
        int index = -1;
        if ((config.events != null) && (radioGroup != null)) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                if (((RadioButton) radioGroup.getChildAt(i)).isChecked()) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                OptionItem item = config.events.elementAt(index);
                if (item != null) {
                    if (!TextUtils.isEmpty(item.value)) {
                        value = item.value;
                    }
                }
            }
        }
        return value;
    }

    /**
     * The drawable appears both as the right compound drawable and as the error icon of the first
     * button, and the check listener removes both once an option is picked.
     */
    public void showEmptyError() {
        Drawable error = context.getResources().getDrawable(R.drawable.empty);
        if ((radioGroup != null) && (radioGroup.getChildCount() > 0)) {
            RadioButton view = (RadioButton) radioGroup.getChildAt(0);
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, error, null);
            view.setError(null, error);

        }

    }

    public void clearSelection() {
        if (radioGroup != null) {
            // clearCheck reports id -1, which findViewById does not resolve to a button, so
            // listener.onStateChanged is not called.
            radioGroup.clearCheck();
        }
    }

}
