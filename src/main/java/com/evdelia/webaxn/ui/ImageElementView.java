/*
 * Shows one image element of a widget model as an ImageView in a vertical LinearLayout, with an
 * optional caption and a background bitmap. The constructor builds the layout. bindData loads the
 * source bytes and then calls setImageData and applyBackground. setImageData decodes a bitmap
 * whose size later feeds the height computation. onAttached adds the layout to the container with
 * sizes, padding and margins resolved against the bounds; onBind repeats that sizing for a view
 * that is already attached. applyElement, enable and disable wire click listeners and dimming, and
 * they share the model's autoSize and pressed flags.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.BitmapLoadTask;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import unnamed.WidgetModel;

public class ImageElementView extends BaseElement {

    /**
     * Model currently shown; applyElement and bindData replace it, and every size, padding and
     * margin is resolved from it.
     */
    private WidgetModel element;
    private ImageView imageView;
    /**
     * Selects the RelativeLayout path in onAttached; the constructor sets it false and nothing
     * shown sets it true.
     */
    private boolean overlay;
    private LinearLayout rootLayout;
    private TextView caption;
    /**
     * Height divided by width of the last decoded bitmap, 1 until setImageData succeeds; e.g. a
     * 200x300 bitmap gives 1.5.
     */
    private double aspectRatio = 1;
    private ImageView overlayImage;
    /**
     * Area the element is laid out in; its rect width is the base for width, margins and padding,
     * and its rect height is the base for resolveHeight.
     */
    private LayoutBounds bounds;
    private boolean highlighted = false;
    /**
     * Only stored by setDrawable and returned by getDrawable; the ImageView shows the decoded
     * bitmap instead.
     */
    private Drawable imageDrawable;
    /**
     * Raw bytes from the last setImageData call, kept even when decoding failed.
     */
    private byte[] imageBytes;
    /**
     * Pixel size of the last decoded bitmap, 0 until a decode succeeds; imageHeight is the
     * fallback height in onBind and onAttached.
     */
    private int imageWidth;
    private int imageHeight;

    public ImageElementView(Context context, WidgetModel element, final LayoutBounds bounds) {
        super(context);

        this.bounds = bounds;
        this.element = element;
        // A non-null renderer selects BitmapImageView instead of a plain ImageView; onAttached
        // also uses the renderer for the background.
        if (this.element.renderer != null)
            imageView = new BitmapImageView(context);
        else
            imageView = new ImageView(context);

        // A selectedIndex of -1 means no scale type was given, so the image is shrunk to fit
        // inside the view; other values are mapped by DrawableUtils.toScaleType.
        if (this.element.selectedIndex == -1) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            imageView.setScaleType(DrawableUtils.toScaleType(this.element.selectedIndex));
        }
        themeColor = AppSettings.getInstance(this.context).getThemeColor();
        // Passes the theme color through fixAlpha before storing it.
        themeColor = fixAlpha(themeColor);
        rootLayout = new LinearLayout(this.context);
        // The model's dimension scale becomes the elevation of the whole layout, so the caption
        // and background share the shadow.
        if(this.element.dimension!=null) android.support.v4.view.ViewCompat.setElevation(rootLayout, this.element.dimension.getScale());
        if (!TextUtils.isEmpty(this.element.language))
            rootLayout.setContentDescription(this.element.language);
        rootLayout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        overlay = false;
    }

    public void constrainWidth(int parentWidth, int parentHeight) {
        // Width left inside the bounds after both margins; e.g. a 400 px rect with 10 px margins
        // on each side gives 380.
        int wAvailable = bounds.rect.width() - (element.resolveMarginRight(bounds.rect.width()) + element.resolveMarginLeft(bounds.rect.width()));
        // Clamps the requested width to the margin-reduced width: a request of 500 becomes 380. A
        // result of 0 or less leaves the image width unchanged.
        if (parentWidth >= wAvailable) {
            parentWidth = wAvailable;
        }
        if (parentWidth > 0) {
            imageView.getLayoutParams().width = parentWidth;
        }
    }

    public void setDrawable(Drawable drawable) {
        this.imageDrawable = drawable;
    }

    @Override
    public void onBind(WidgetNode node, LayoutBounds bounds) {
        // An UNSPECIFIED spec of 0 measures the layout at its natural size, which is used only
        // until the resolved sizes overwrite it.
        int spec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        rootLayout.measure(spec, spec);

        this.height = rootLayout.getMeasuredHeight();
        this.width = rootLayout.getMeasuredWidth();
        // A resolved size of 0 or less means the model gives none: width then falls back to
        // MATCH_PARENT, and height falls back to the decoded image height.
        int pWidth = element.resolveWidth(bounds.rect.width());
        int pHeight = element.resolveHeight(bounds.rect.height());
        if (pWidth > 0) {
            this.width = pWidth;
            // A fixed width also fixes the caption width so the caption wraps and centers within
            // the image.
            if (caption != null) {
                caption.setMaxWidth(width);
                caption.setMinWidth(width);
            }
        } else {
            this.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (pHeight > 0) {
            this.height = pHeight;
        } else {
            this.height = imageHeight;
        }
        // Needs rootLayout to have layout params already, which onAttached assigns when it adds
        // rootLayout to the container.
        rootLayout.getLayoutParams().height = height;
        rootLayout.getLayoutParams().width = width;
    }

    /**
     * Null text does nothing. Otherwise the caption TextView is created once, with two centered
     * lines ellipsized at the end, and is added below the image because rootLayout is vertical.
     */
    public void setCaption(String text) {
        if (text != null) {
            if (caption == null) {
                caption = new TextView(context);
                caption.setGravity(Gravity.CENTER);
                caption.setMaxLines(2);
                caption.setEllipsize(TextUtils.TruncateAt.END);
            }
            caption.setText(text);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayout.addView(caption, params);
        }

    }

    @Override
    public void bindData(WidgetModel data) {
        this.element = data;

        // With a source set, the loader's bytes replace the model's imageData and mark the model
        // as loading. Without a source, the model's own imageData is shown.
        if (!(this.getData().source == null)) {
            new BitmapLoader(this.context).load(this.getData().source);
            // The loader publishes its result through a static field
            if (BitmapLoader.loadedBytes != null) {
                data.imageData = BitmapLoader.loadedBytes;
                data.loading = true;
            }
        }

        // The image is decoded before the background so that imageHeight is current for later
        // sizing.
        setImageData(data.imageData);
        applyBackground(data.signature);
    }

    public void setHighlighted(boolean isHighlighted) {
        highlighted = isHighlighted;

    }

    @SuppressWarnings("deprecation")
    public void setImageData(byte[] imageData) {
        Bitmap data = null;
        boolean error = false;
        // The decode target is the resolved element size. A negative value falls back to the full
        // bounds, e.g. an unsized element in a 320x480 rect is decoded for 320x480.
        int ew = element.resolveWidth(bounds.rect.width());
        int eh = element.resolveHeight(bounds.rect.height());
        if (ew < 0) {
            ew = bounds.rect.width();
        }
        if (eh < 0) {
            eh = bounds.rect.height();
        }
        try {
            // Decode priority: a drawable resource named by scrollDirection, then the given bytes,
            // then the alttext placeholder. getIdentifier returns 0 when no resource matches, so
            // an unknown name falls through to the bytes.
            int id = 0;
            if (!TextUtils.isEmpty(element.scrollDirection))
                id = context.getResources().getIdentifier(element.scrollDirection, "drawable", context.getPackageName());

            if (id > 0) {
                data = BitmapLoadTask.decodeSampledBitmap(context.getResources(), ew, eh, true, id, null);
            } else {
                if (imageData != null) {
                    data = BitmapLoadTask.decodeSampledBitmap(context.getResources(), ew, eh, false, -1, imageData);
                } else {
                    data = BitmapLoadTask.decodeSampledBitmap(context.getResources(), ew, eh, true, R.drawable.alttext, null);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            error = true;
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }
        imageBytes = imageData;
        if (!error && data != null) {
            imageView.setImageBitmap(data);
            imageWidth = data.getWidth();
            imageHeight = data.getHeight();
            // The cast to double keeps the fraction; integer division would turn 300/200 into 1.
            aspectRatio = (double) imageHeight / imageWidth;
        }

        // The caption is made 10 px wider than the bitmap, e.g. 210 px for a 200 px image.
        if (caption != null && data != null) {
            caption.setMaxWidth(data.getWidth() + 10);
            caption.setMinWidth(data.getWidth() + 10);
        }

    }


    public void applyElement(WidgetModel element) {
        this.element = element;
        // The element is clickable only when autoSize is set and it has a value, a group, or a
        // kind of close or exit, case-insensitive; then taps go to the element listener and
        // touches to touchListener.
        if (this.element.autoSize && (this.element.value != null
                || this.element.group != null
                || (this.element.kind != null && (this.element.kind.equalsIgnoreCase("close") || this.element.kind.equalsIgnoreCase("exit")))
        )) {
            rootLayout.setOnClickListener(clickListener);
            rootLayout.setOnTouchListener(touchListener);
        } else if (!TextUtils.isEmpty(this.element.format)) {
            rootLayout.setOnClickListener(this.linkClickListener);
        } else {
            setViewAlpha(rootLayout, this.element.cornerRadius);
            this.element.pressed = true;
        }
        // A template background color is applied after the listeners and passed through fixAlpha
        // first.
        if (this.element.template != null && this.element.template.hasBackgroundColor()) {
            setColor(fixAlpha(this.element.template.getBackgroundColor()));
        }
    }

    @SuppressWarnings("deprecation")
    public void applyBackground(byte[] signature) {
        int id = 0;
        // A drawable resource named by transition takes precedence over the signature bytes. Each
        // bitmap is cached under its own key: the resource name, or cacheKey for the bytes.
        if (!TextUtils.isEmpty(element.transition))
            id = context.getResources().getIdentifier(element.transition, "drawable", context.getPackageName());
        if (id > 0) {
            try {
                Bitmap bitmap = BitmapCache.getInstance(context).get(element.transition);
                // A cache hit skips decoding. Only a bitmap that decoded successfully is cached.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), id);
                    if (bitmap != null) {
                        BitmapCache.getInstance(context).put(element.transition, bitmap);
                    }
                }
                // A bitmap with a valid nine-patch chunk becomes a NinePatchDrawable so it
                // stretches by its patches; any other bitmap is drawn as a plain BitmapDrawable.
                if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                    backgroundDrawable = new NinePatchDrawable(bitmap,
                            bitmap.getNinePatchChunk(), new Rect(), null);
                } else {
                    backgroundDrawable = new BitmapDrawable(bitmap);
                }
                rootLayout.setBackgroundDrawable(backgroundDrawable);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no resource and no signature bytes, the background is left as it is.
            if (signature != null) {
                try {
                    // The lookup uses cacheKey, so a bitmap cached under that key is reused
                    // without reading the signature bytes.
                    Bitmap bitmap = BitmapCache.getInstance(context).get(element.cacheKey);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeByteArray(signature, 0, signature.length);
                        if (bitmap != null) {
                            BitmapCache.getInstance(context).put(element.cacheKey, bitmap);
                        }
                    }
                    if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                        backgroundDrawable = new NinePatchDrawable(bitmap,
                                bitmap.getNinePatchChunk(), new Rect(), null);
                    } else {
                        backgroundDrawable = new BitmapDrawable(bitmap);
                    }
                    rootLayout.setBackgroundDrawable(backgroundDrawable);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports this view itself, so the listener can reach the view as well as its model.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listener.onElementClick(ImageElementView.this);
        }
    };

    /**
     * Reports only the model, for elements that carry a format but no click action.
     */
    private View.OnClickListener linkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listener.onModelClick(element);
        }
    };

    @Override
    public View getView() {
        return rootLayout;
    }

    @Override
    public void onAttached() {
        // The overlay path pins overlayImage to the bottom of a RelativeLayout that fills the
        // container; rootLayout is not added in this case.
        if (overlay) {
            RelativeLayout relative = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams caption = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            caption.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            relative.addView(overlayImage, caption);
            container.addView(relative, params);
        } else {

            // The local variable shadows the caption layout-params name used in the overlay
            // branch, and it also points at this.caption.
            TextView caption = this.caption;
            if (element.template != null) {
                if (this.caption != null) {
                    if (element.template.hasColor()) {
                        this.caption.setTextColor(fixAlpha(element.template
                                .getColor()));
                    }
                }
                // A renderer takes the current height before building the background drawable with
                // bgColor, and it overrides the template background color.
                if (element.renderer != null) {
                    element.renderer.setHeight(height);
                    backgroundDrawable = DrawableUtils.createBackground(element.renderer, bgColor);
                    rootLayout.setBackgroundDrawable(backgroundDrawable);
                } else if (element.template.hasBackgroundColor()) {
                    rootLayout.setBackgroundColor(fixAlpha(element.template
                            .getBackgroundColor()));
                }
                if (this.caption != null) {
                    // getTextSize reads the template, which is non-null inside this block.
                    this.caption.setTextSize(getTextSize());

                }
            }
            // Padding on all four sides, and the margins below, are resolved against the bounds
            // width, including top and bottom.
            if (style != null) {
                rootLayout.setPadding(
                        element.resolvePaddingLeft(bounds.rect.width()),
                        element.resolvePaddingTop(bounds.rect.width()),
                        element.resolvePaddingRight(bounds.rect.width()),
                        element.resolvePaddingBottom(bounds.rect.width()));
            }
            // This sizing follows the same rules as onBind; here the result builds new
            // LinearLayout params, with gravity from getGravity.
            int spec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            rootLayout.measure(spec, spec);

            this.height = rootLayout.getMeasuredHeight();
            this.width = rootLayout.getMeasuredWidth();
            int pWidth = element.resolveWidth(bounds.rect.width());
            int pHeight = element.resolveHeight(bounds.rect.height());
            if (pWidth > 0) {
                this.width = pWidth;
                if (caption != null) {
                    caption.setMaxWidth(width);
                    caption.setMinWidth(width);
                }
            } else {
                this.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (pHeight > 0) {
                this.height = pHeight;
            } else {
                this.height = imageHeight;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.width, this.height);
            params.gravity = getGravity();
            params.setMargins(
                    element.resolveMarginLeft(bounds.rect.width()),
                    element.resolveMarginTop(bounds.rect.width()),
                    element.resolveMarginRight(bounds.rect.width()),
                    element.resolveMarginBottom(bounds.rect.width()));
            container.addView(rootLayout, params);
        }
    }

    @Override
    public WidgetModel getData() {
        return element;
    }

    @Override
    public void disable() {
        // Clearing autoSize and the listeners stops clicks. The view is dimmed and marked pressed,
        // unless it already is.
        element.autoSize = false;
        rootLayout.setOnClickListener(null);
        rootLayout.setOnTouchListener(null);
        rootLayout.setClickable(false);
        rootLayout.setFocusable(false);
        // The pressed check keeps a repeated disable from dimming twice.
        if (!element.pressed) {
            setViewAlpha(rootLayout, element.cornerRadius);
            element.pressed = true;
        }
    }

    @Override
    public void enable() {
        // Setting autoSize to true makes the following test depend only on value, group and kind.
        element.autoSize = true;
        if (true == element.autoSize
                && (this.element.value != null || this.element.group != null || (this.element.kind != null && (this.element.kind
                .equalsIgnoreCase("close") || this.element.kind
                .equalsIgnoreCase("exit"))))) {
            rootLayout.setOnClickListener(clickListener);
            rootLayout.setOnTouchListener(touchListener);
            rootLayout.setClickable(true);
            rootLayout.setFocusable(true);
        }
        // Only a view that was dimmed is restored to full alpha and has its pressed flag cleared.
        if (element.pressed) {
            setViewAlpha(rootLayout, opaqueAlpha);
            element.pressed = false;
        }
    }

    @Override
    public boolean isVisible() {
        // Shows the message keyed msg.ImgEmpty through DrawableUtils on every call and reports the
        // element as not visible.
        DrawableUtils.showMessage(context, "msg.ImgEmpty");
        return false;
    }

    @Override
    public ImageView getImageView() {
        return this.imageView;
    }

    public int getGravity() {
        // A null element or alignX gives LEFT. Tracing the cases: "Left" gives RIGHT only when
        // hasFeature is set, and "Right" with hasFeature set falls through to LEFT.
        if (element != null && element.alignX != null) {
            if (element.alignX.equalsIgnoreCase("C") || element.alignX.equalsIgnoreCase("Center"))
                return Gravity.CENTER_HORIZONTAL;
            // Left and right alignment swap when hasFeature is set
            if (element.alignX.equalsIgnoreCase("L") || element.alignX.equalsIgnoreCase("Left")) {
                if (hasFeature)
                    return Gravity.RIGHT;
            } else if ((element.alignX.equalsIgnoreCase("R") || element.alignX.equalsIgnoreCase("Right")) && !hasFeature) {
                return Gravity.RIGHT;
            }
        }
        return Gravity.LEFT;
    }

    public float getTextSize() {
        // Needs a non-null template, otherwise the call throws.
        return element.template.getFontSize();
    }

    public boolean isHighlighted() {
        // Only stored by setHighlighted; nothing shown changes the view's look from it.
        return highlighted;
    }

    public Drawable getDrawable() {
        return imageDrawable;
    }


}
