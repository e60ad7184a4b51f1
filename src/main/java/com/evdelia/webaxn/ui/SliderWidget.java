/*
 * Wraps a SeekBar in a LinearLayout and maps its 0-based progress onto an integer range read from
 * the model. minValue comes from model.hint and maxValue from model.placeholder, each cut at the
 * first '.', and the rest of the hint is kept as a display suffix. currentValue holds the raw
 * progress, and getProgress adds minValue back, so every label passed to DrawableUtils.formatLabel
 * shows the range value. enable and disable attach or drop the listeners and track the dimmed
 * state in model.pressed. loadBackground builds the track and thumb, then restores the starting
 * value from model.bounds; attachSlider and onBind size and place the container.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import unnamed.WidgetModel;
import unnamed.ViewModel;

public class SliderWidget extends BaseElement {

    /**
     * Set when model.hint contains a '.', so labels get the suffix appended.
     */
    private boolean hasSuffix;
    private SeekBar slider;
    private WidgetModel model;
    private LinearLayout sliderContainer;
    private final int defaultSpacing;
    /**
     * The range bounds in display units; the SeekBar itself runs from 0 to maxValue - minValue.
     */
    private int minValue;
    private int maxValue;
    /**
     * Raw SeekBar progress, starting at 0, so the first label shows minValue.
     */
    private int currentValue;
    /**
     * The target that formatLabel writes the value text into.
     */
    private ViewModel sliderData;
    private String suffix;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onElementClick(SliderWidget.this);
        }
    };
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With hint "10.kg" and placeholder "50", progress 15 gives getProgress 25 and the
            // label "25.kg"; the label is updated only when model.format is set.
            currentValue = progress;
            if (SliderWidget.this.model.format != null) {
                String currentValueString = String.valueOf(getProgress());
                if (hasSuffix) {
                    currentValueString += suffix;
                }
                DrawableUtils.formatLabel(currentValueString, SliderWidget.this.model.format, sliderData);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public void attachSlider(LayoutBounds layoutBounds) {
        // The thumb starts as a block of the template colour; loadBackground later replaces it
        // with the slider_btn drawable.
        this.fgColor = fixAlpha(this.model.template.getColor());
        ColorDrawable thumbColor = new ColorDrawable(this.fgColor);
        this.slider.setThumb(thumbColor);
        if (this.container != null) {
            // The width is MATCH_PARENT unless gridColumns is set. A negative resolved value falls
            // back to the rect width minus resolveWidth and resolveMarginLeft: rect 300,
            // resolveWidth 10 and resolveMarginLeft 20 give 270.
            int sliderWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            if (!TextUtils.isEmpty(this.model.gridColumns)) {
                sliderWidth = this.model.resolveGridColumns(layoutBounds.rect.width());
                if (sliderWidth < 0) {
                    sliderWidth = layoutBounds.rect.width() - (this.model.resolveWidth(layoutBounds.rect.width()) + this.model.resolveMarginLeft(layoutBounds.rect.width()));
                }
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sliderWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes left, top, right and bottom, so resolveWidth, resolveHeight,
            // resolveMarginLeft and resolveMarginTop fill those four sides in that order.
            layoutParams.setMargins(this.model.resolveWidth(layoutBounds.rect.width()), this.model.resolveHeight(layoutBounds.rect.width()), this.model.resolveMarginLeft(layoutBounds.rect.width()), this.model.resolveMarginTop(layoutBounds.rect.width()));
            layoutParams.gravity = DrawableUtils.toGravity(this.model.alignX, this.model.alignY, DrawableUtils.isRtl());
            // The container is added only when a container exists; otherwise this widget stays
            // detached.
            this.container.addView(this.sliderContainer, layoutParams);
            this.container.invalidate();
        }
    }

    @Override
    public void bindData(WidgetModel model2) {
        // A null model is ignored and the current background kept.
        if (model2 != null) {
            loadBackground(model2.signature);
        }
    }

    public int getProgress() {
        return currentValue + minValue;
    }

    public void setModel(WidgetModel widgetModel) {
        this.model = widgetModel;
    }

    @Override
    public View getView() {
        return this.sliderContainer;
    }

    @Override
    public WidgetModel getData() {
        return this.model;
    }

    @Override
    public void disable() {
        // Clearing autoSize records the disabled state in the model, which the constructor also
        // reads.
        this.model.autoSize = false;
        this.slider.setClickable(false);
        this.slider.setOnClickListener(null);
        this.slider.setOnSeekBarChangeListener(null);
        this.sliderContainer.setOnTouchListener(null);
        this.slider.setFocusable(false);
        // model.pressed makes the dimming happen once, using model.cornerRadius as the alpha, and
        // enable checks the same flag to undo it.
        if (!this.model.pressed) {
            BaseElement.setViewAlpha(this.sliderContainer, this.model.cornerRadius);
            this.model.pressed = true;
        }
    }

    @Override
    public void enable() {
        this.model.autoSize = true;
        this.slider.setClickable(true);
        this.slider.setOnClickListener(this.clickListener);
        this.slider.setOnSeekBarChangeListener(this.seekListener);
        this.sliderContainer.setOnTouchListener(this.touchListener);
        this.slider.setFocusable(true);
        if (this.model.pressed) {
            // The full alpha is restored only when disable or the constructor had dimmed the view.
            BaseElement.setViewAlpha(this.sliderContainer, opaqueAlpha);
            this.model.pressed = false;
        }
    }

    public void applyBorder() {
        // Runs model.animation on the container only when one is set.
        if (this.model.animation != null) {
            BaseElement.applyAnimation(this.model.animation, getView());
        }
    }

    @Override
    public void onBind(WidgetNode widgetNode, LayoutBounds layoutBounds) {
        int sliderWidth;
        if (!TextUtils.isEmpty(this.model.gridColumns)) {
            sliderWidth = this.model.resolveGridColumns(layoutBounds.rect.width());
            if (sliderWidth < 0) {
                sliderWidth = layoutBounds.rect.width() - (this.model.resolveWidth(layoutBounds.rect.width()) + this.model.resolveMarginLeft(layoutBounds.rect.width()));
            }
        } else {
            sliderWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sliderWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(this.model.resolveWidth(layoutBounds.rect.width()), this.model.resolveHeight(layoutBounds.rect.width()), this.model.resolveMarginLeft(layoutBounds.rect.width()), this.model.resolveMarginTop(layoutBounds.rect.width()));
        layoutParams.gravity = DrawableUtils.toGravity(this.model.alignX, this.model.alignY, DrawableUtils.isRtl());
        this.sliderContainer.setLayoutParams(layoutParams);
    }

    public void loadBackground(byte[] backgroundData) {
        // Picks the track background from a drawable resource named by model.transition, then from
        // the bytes, then from the template colour; the result becomes the bottom layer of the
        // progress drawable rather than a view background.
        Bitmap bitmap2;

        int backgroundImageId = 0;
        if (!TextUtils.isEmpty(this.model.transition)) {
            backgroundImageId = this.context.getResources().getIdentifier(this.model.transition, "drawable",
                    this.context.getPackageName());
        }
        // getIdentifier returns 0 when no drawable has that name, so a name that does not match
        // falls through to the bytes or the colour.
        if (backgroundImageId > 0) {
            try {
                Bitmap bitmap3 = BitmapCache.getInstance(this.context).get(this.model.transition);
                if (bitmap3 == null) {
                    bitmap3 = BitmapFactory.decodeResource(this.context.getResources(), backgroundImageId);
                    if (bitmap3 != null) {
                        BitmapCache.getInstance(this.context).put(this.model.transition, bitmap3);
                    }
                }

                // Nine-patch bitmaps keep their stretch regions through NinePatchDrawable; other
                // bitmaps become a plain BitmapDrawable.
                if (NinePatch.isNinePatchChunk(bitmap3.getNinePatchChunk())) {
                    this.backgroundDrawable = new NinePatchDrawable(bitmap3, bitmap3.getNinePatchChunk(), new Rect(), null);
                } else {
                    this.backgroundDrawable = new BitmapDrawable(bitmap3);
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e2) {

                e2.printStackTrace();
            }
        } else if (backgroundData != null) {
            try {
                // As in the resource branch, a bitmap already cached under model.cacheKey is used
                // in place of decoding the new bytes.
                bitmap2 = BitmapCache.getInstance(this.context).get(this.model.cacheKey);
                if (bitmap2 == null) {
                    bitmap2 = BitmapFactory.decodeByteArray(backgroundData, 0, backgroundData.length);
                    if (bitmap2 != null) {
                        BitmapCache.getInstance(this.context).put(this.model.cacheKey, bitmap2);
                    }
                }
                if (NinePatch.isNinePatchChunk(bitmap2.getNinePatchChunk())) {
                    this.backgroundDrawable = new NinePatchDrawable(bitmap2, bitmap2.getNinePatchChunk(), new Rect(), null);
                } else {
                    this.backgroundDrawable = new BitmapDrawable(bitmap2);
                }

            } catch (OutOfMemoryError e3) {
                e3.printStackTrace();
            } catch (Exception e4) {

                e4.printStackTrace();
            }
            this.sliderContainer.setTag(this.model);
            this.themeColor = AppSettings.getInstance(this.context).getThemeColor();
            this.themeColor = fixAlpha(this.themeColor);
        } else {
            this.bgColor = fixAlpha(this.model.template.getBackgroundColor());
            this.sliderContainer.setTag(this.model);
            // A renderer takes precedence over the template colour; when neither applies,
            // backgroundDrawable keeps its earlier value.
            if (this.model.renderer != null) {
                this.model.renderer.setHeight(height);
                this.backgroundDrawable = DrawableUtils.createBackground(model.renderer, this.bgColor);

            } else if (this.model.template.hasBackgroundColor()) {
                this.themeColor = AppSettings.getInstance(this.context).getThemeColor();
                this.themeColor = fixAlpha(this.themeColor);
                this.backgroundDrawable = new ColorDrawable(this.bgColor);

            }
        }
        // Any failure in building the track or thumb is ignored, leaving the previous progress
        // drawable and thumb in place.
        try {
            // Eight values give an x and a y radius of 5 for each of the four corners of the fill.
            float[] fArr = {5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f};
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(fArr, null, null));
            shapeDrawable.getPaint().setColor(fixAlpha(this.model.template.getColor()));
            // ClipDrawable shows a share of its width set by its level, starting from the left, so
            // the fill grows as progress rises.
            ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            // The old bounds are kept and put back so the new drawable draws at the same size
            // before the next layout pass.
            Rect bounds = this.slider.getProgressDrawable().getBounds();
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{this.backgroundDrawable, clipDrawable});
            this.slider.setProgressDrawable(layerDrawable);
            this.slider.getProgressDrawable().setBounds(bounds);
            Drawable drawable = this.context.getResources().getDrawable(R.drawable.slider_btn);
            // A drawable given as the thumb needs explicit bounds; its intrinsic size is used.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            this.slider.setThumb(drawable);
            this.slider.setThumbOffset(0);
            // SeekBar.getThumb exists only from API 16, so the colour filter is skipped on older
            // devices.
            if (Build.VERSION.SDK_INT >= 16) {
                this.slider.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
        } catch (Exception e5) {
        }
        if (this.model.bounds != null && this.model.bounds.length > 0) {
            // bounds[0] is in range units, so minValue is subtracted: minValue 10 and bounds[0] 25
            // give progress 15.
            this.currentValue = this.model.bounds[0] - this.minValue;
            this.slider.setProgress(this.currentValue);
        }
    }

    public SliderWidget(Context context, WidgetModel widgetModel, ViewModel sliderModel) {
        super(context);
        this.hasSuffix = false;
        this.defaultSpacing = 5;
        this.minValue = 0;
        this.maxValue = 100;
        this.suffix = "";
        this.model = widgetModel;
        this.sliderData = sliderModel;
        this.sliderContainer = new LinearLayout(this.context);
        this.slider = new SeekBar(this.context);
        if (!TextUtils.isEmpty(this.model.language)) {
            this.slider.setContentDescription(this.model.language);
        }
        if (this.model.dimension != null) {
            android.support.v4.view.ViewCompat.setElevation(this.sliderContainer, this.model.dimension.getScale());
        }
        String hint = this.model.hint;
        String placeholder = this.model.placeholder;
        if (!TextUtils.isEmpty(hint)) {
            // Hint "10.kg" gives minValue 10 and suffix ".kg", with the dot kept in the suffix.
            if (hint.contains(".")) {
                this.hasSuffix = true;
                hint = this.model.hint.substring(0, this.model.hint.indexOf("."));
                this.suffix = this.model.hint.substring(this.model.hint.indexOf("."));
            }
            try {
                // An unparseable hint keeps the default minimum of 0.
                this.minValue = Integer.parseInt(hint);
            } catch (NumberFormatException e) {
            }
        }
        if (!TextUtils.isEmpty(placeholder)) {
            if (placeholder.contains(".")) {
                // Only the part before the first '.' is parsed, so "50.5" gives 50; a value that
                // cannot be parsed keeps the default of 100.
                placeholder = this.model.placeholder.substring(0, this.model.placeholder.indexOf("."));
            }
            try {
                this.maxValue = Integer.parseInt(placeholder);
            } catch (Exception e2) {
            }
        }
        // A range of 10 to 50 gives a SeekBar maximum of 40.
        this.slider.setMax(this.maxValue - this.minValue);
        this.slider.setPadding(0, 0, 0, 0);
        this.sliderContainer.addView(this.slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // autoSize decides the starting state: listeners attached, or not clickable and dimmed
        // with model.pressed set, as disable would leave it.
        if (this.model.autoSize) {
            this.slider.setOnClickListener(this.clickListener);
            this.slider.setOnSeekBarChangeListener(this.seekListener);
            this.sliderContainer.setOnTouchListener(this.touchListener);
            this.sliderContainer.setTag(this.model);
        } else {
            this.slider.setClickable(false);
            BaseElement.setViewAlpha(this.sliderContainer, this.model.cornerRadius);
            this.model.pressed = true;
        }
        if (this.model.format != null) {
            // currentValue is still 0 here, so the first label shows minValue plus any suffix.
            String currentValueString = String.valueOf(getProgress());
            if (this.hasSuffix) {
                currentValueString += this.suffix;
            }
            DrawableUtils.formatLabel(currentValueString, this.model.format, sliderModel);
        }
    }
}
