/*
 * Shows one model item as a vertical container holding a centered image and an optional text label
 * below it. The constructor decodes a bitmap, either from a drawable resource named by
 * scrollDirection or from the model's image bytes, and uses its size to set the aspect ratio;
 * models with a suffix are instead sized from a frame and animated later. layoutWithBounds then
 * fixes pixel sizes and the container's absolute position. onAttached adds the container to its
 * parent and starts any animation, and onDetached tears everything down. enable and disable switch
 * click handling and dimming through the model's autoSize and pressed flags.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.BitmapLoadTask;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import unnamed.AppConfig;
import unnamed.WidgetModel;

public class ImageElement extends BaseElement {
    /**
     * Image pixel size. It first comes from the decoded bitmap, and layoutWithBounds and loadImage
     * can later replace it.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Height divided by width of the decoded bitmap, for example 0.5 for a 200x100 bitmap. It
     * stays 1 when nothing decodes.
     */
    private double aspectRatio = 1;
    private LinearLayout rootLayout;
    /**
     * Static, so every instance shares it, and each constructor overwrites it with the current
     * display density.
     */
    private static float density;
    private int sizeUnit;
    /**
     * Only stored and returned; nothing in this class reads it when drawing.
     */
    private boolean selected = false;
    /**
     * Reports this element to the listener. It is attached only to interactive models: autoSize
     * set, and a value, a group, or a kind of close or exit.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onElementClick(ImageElement.this);
        }
    };

    private ImageView image;
    private Drawable background;
    private WidgetModel data;
    private TextView label;
    /**
     * Reports the model rather than the element. It is attached when the model has a non-empty
     * format but is not interactive in the clickListener sense.
     */
    private View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onModelClick(data);
        }
    };
    /**
     * Frame names for the animation, split on ';' from the title, or AppConfig.splashFrames. Their
     * count decides whether a cached animation is reused.
     */
    private String[] frames;
    private WidgetNode page;

    /**
     * The steps run in order because later steps read earlier results: the bitmap sizes come
     * before the label width, and the label before the click setup.
     */
    public ImageElement(Context context, WidgetModel data, WidgetNode p) {
        super(context);

        this.data = data;
        // A model with a renderer gets a BitmapImageView, and the renderer's height is set from
        // the node's weight.
        if (data.renderer != null) {
            image = new BitmapImageView(context);
            this.data.renderer.setHeight(p.weight);
        } else {
            image = new ImageView(context);
        }
        page = p;
        rootLayout = new LinearLayout(this.context);
        if (this.data.dimension != null) {
            android.support.v4.view.ViewCompat.setElevation(rootLayout, this.data.dimension.getScale());
        }
        if (!TextUtils.isEmpty(this.data.language)) {
            rootLayout.setContentDescription(this.data.language);
        }
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        this.data = data;

        density = AppContext.getInstance(this.context).getDisplayInfo().getDensity();
        if (density > 0) {
            // sizeUnit is this element's own: 40 for non-full-width and 10 for full-width, scaled
            // by density and truncated to int: at density 1.5, 40 becomes 60; at 1.33, 10 becomes
            // 13. It stays 0 when density is 0 or less.
            sizeUnit = !isFullWidth() ? 40 : 10;
            sizeUnit *= density;
        }

        // preload the image data synchronously for this element type
        if (data.selection == 26 && this.data.source != null && !this.data.loading) {
            new BitmapLoader(this.context).load(this.data.source);
            if(BitmapLoader.loadedBytes != null) {
                this.data.imageData = BitmapLoader.loadedBytes;
                this.data.title = null;
                this.data.loading = true;
            }
        }

        Bitmap bitmap = null;
        // Decode target: the page rect size, replaced by the grid-resolved size. A negative grid
        // result falls back to the rect size.
        int targetWidth = p.style.rect.width();
        int targetHeight = p.style.rect.height();

        targetWidth = this.data.resolveGridColumns(targetWidth);
        targetHeight = this.data.resolveGridRows(targetHeight);

        if (targetWidth < 0) targetWidth = p.style.rect.width();
        if (targetHeight < 0) targetHeight = p.style.rect.height();

        int pictureResid = 0;

        // A named drawable resource takes priority over imageData bytes. Android's getIdentifier
        // returns 0 for an unknown name, which leaves the bytes path.
        if (!TextUtils.isEmpty(this.data.scrollDirection)) {
            pictureResid = this.context.getResources().getIdentifier(this.data.scrollDirection, "drawable", this.context.getPackageName());
        }
        // Decode errors, including running out of memory, are printed and leave bitmap null, so
        // the fallback below still runs.
        try {
            if (pictureResid > 0) {
                bitmap = BitmapLoadTask.decodeSampledBitmap(this.context.getResources(), targetWidth, targetHeight, true, pictureResid, null);
            } else if (this.data.imageData != null) {
                bitmap = BitmapLoadTask.decodeSampledBitmap(this.context.getResources(), targetWidth, targetHeight, false, -1, this.data.imageData);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback: without a suffix, the alttext placeholder is shown. With a suffix, the first
        // frame's drawable is decoded only for its size; for "spin1.png;spin2.png" that is two
        // frames and resource "spin1".
        if (bitmap == null) {
            try {
                if (TextUtils.isEmpty(this.data.suffix)) {
                    bitmap = BitmapLoadTask.decodeSampledBitmap(this.context.getResources(), targetWidth, targetHeight, true, R.drawable.alttext, null);
                } else {
                    String frameList = this.data.title.trim();
                    if (!TextUtils.isEmpty(frameList)) {
                        this.frames = frameList.split(";");
                    }
                    if (this.frames != null) {
                        String firstFrame = frames[0];
                        if (firstFrame.indexOf(".") != -1) {
                            firstFrame = firstFrame.substring(0, firstFrame.indexOf("."));
                        }
                        int resid = this.context.getResources().getIdentifier(firstFrame, "drawable", this.context.getPackageName());
                        bitmap = BitmapLoadTask.decodeSampledBitmap(this.context.getResources(), targetWidth, targetHeight, true, resid, null);
                    } else {
                        // A blank title uses the splash frames, and splashloader1 supplies the
                        // size.
                        this.frames = AppConfig.splashFrames;
                        bitmap = BitmapLoadTask.decodeSampledBitmap(this.context.getResources(), targetWidth, targetHeight, true, R.drawable.splashloader1, null);
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Size and aspect ratio come from whichever bitmap decoded; 300x150 gives 0.5. Suffix
        // elements recycle the bitmap, because their picture is drawn later as the animated
        // background.
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            aspectRatio = imageHeight / (double) imageWidth;
            if (TextUtils.isEmpty(this.data.suffix)) {
                image.setImageBitmap(bitmap);
            } else {
                bitmap.recycle();
            }
        }

        // The same params object is reused when the holder is added to the container, so both wrap
        // content and center.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        lp.gravity = Gravity.CENTER;
        image.setLayoutParams(lp);

        LinearLayout imageHolder = new LinearLayout(this.context);
        imageHolder.addView(image);
        rootLayout.addView(imageHolder, lp);

        // Content is preferred over caption. When both are null, setLabelText ignores the call and
        // no label exists.
        String labelText = !TextUtils.isEmpty(this.data.content) ? this.data.content : this.data.caption;
        setLabelText(labelText);

        themeColor = AppSettings.getInstance(this.context).getThemeColor();
        themeColor = fixAlpha(themeColor);

        // Three cases. Interactive models get click and touch handling; format-only models get the
        // model click; all others are dimmed via setViewAlpha with cornerRadius and marked
        // pressed, which enable later undoes.
        if (this.data.autoSize && (this.data.value != null || this.data.group != null
                || this.data.kind != null && (this.data.kind.equalsIgnoreCase("close") || this.data.kind.equalsIgnoreCase("exit")))) {
            rootLayout.setOnClickListener(clickListener);
            rootLayout.setOnTouchListener(touchListener);
        } else if (!TextUtils.isEmpty(this.data.format)) {
            rootLayout.setOnClickListener(tapListener);
        } else {
            setViewAlpha(rootLayout, this.data.cornerRadius);
            this.data.pressed = true;
        }

        // Both views carry the model, so code holding only a view can reach its data.
        image.setTag(this.data);
        rootLayout.setTag(this.data);
    }

    /**
     * Runs only for suffix models. The animation is cached under data.url and reloaded when
     * missing or when its frame count differs from frames, for example 3 cached frames against 4
     * names. It is then set as the image background and registered. Exceptions are silently
     * dropped.
     */
    private void applyBackgroundAnimation() {
        if (!TextUtils.isEmpty(data.suffix)) {
            try {
                // The constructor sets frames only when it sized the element from a frame.
                if (frames == null)
                    frames = TextUtils.isEmpty(data.title) ? AppConfig.splashFrames : data.title.trim().split(";");
                AnimationDrawable drawableObj = AnimationCache.getInstance(context).get(data.url);
                if (drawableObj == null || drawableObj.getNumberOfFrames() != frames.length) {
                    AnimationCache.getInstance(context).load(data.suffix, data.url, frames);
                    drawableObj = AnimationCache.getInstance(context).get(data.url);
                }

                if (drawableObj != null) {
                    // setBackground exists from API 16; older platforms use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= 16) {
                        image.setBackground(drawableObj);
                    } else {
                        image.setBackgroundDrawable(drawableObj);
                    }
                    addAnimation(data.url);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * mw is the width left in bounds after the resolved left margin and width; bounds 1000, margin
     * 20 and width 300 give 680. The method sizes the image and container and returns the final
     * height.
     */
    public int layoutWithBounds(AbsoluteLayout.LayoutParams params, LayoutBounds bounds) {
        int mw = 0;
        if (bounds != null) {
            mw += data.resolveMarginLeft(bounds.rect.width());
            mw += data.resolveWidth(bounds.rect.width());
            mw = bounds.rect.width() - mw;
        }

        // An explicit width wins, and the height comes from params or the ratio: width 200 at
        // ratio 0.5 gives 100. With only a height of 150, the width is 300. With neither, the
        // current size is kept.
        if (params.width > 0) {
            imageWidth = params.width;
            imageHeight = params.height > 0 ? params.height : (int) (imageWidth * aspectRatio);
        } else if (params.height > 0) {
            imageHeight = params.height;
            imageWidth = (int) (imageHeight / aspectRatio);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        lp.gravity = Gravity.CENTER;
        // selectedIndex -1 means center crop; any other value is mapped by DrawableUtils.
        if (data.selectedIndex == -1) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            image.setScaleType(DrawableUtils.toScaleType(data.selectedIndex));
        }
        image.setLayoutParams(lp);
        image.setAdjustViewBounds(false);

        // Clamping to mw keeps the ratio: mw 150 at ratio 0.5 gives 150x75. The params object set
        // just above is edited in place.
        if (bounds != null && mw < imageWidth) {
            imageWidth = mw;
            imageHeight = (int) (imageWidth * aspectRatio);

            ((LinearLayout.LayoutParams) image.getLayoutParams()).width = imageWidth;
            ((LinearLayout.LayoutParams) image.getLayoutParams()).height = imageHeight;
        }

        // In the default label style, the label width tracks the image width plus sizeUnit.
        if (label != null) {
            if (DrawableUtils.getLabelStyle(data) == null) {
                label.getLayoutParams().width = imageWidth + sizeUnit;
            }
        }

        // Measures with no constraint to get the natural size, then clamps the width to
        // params.width and to mw.
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        rootLayout.measure(unspecifiedSpec, unspecifiedSpec);
        width = rootLayout.getMeasuredWidth();
        if (params.width > 0 && width > params.width) {
            width = params.width;
            if (label != null) {
                if (DrawableUtils.getLabelStyle(data) == null) {
                    label.getLayoutParams().width = width;
                }
            }
        }
        if (bounds != null && mw < width) {
            width = mw;
        }
        height = rootLayout.getMeasuredHeight();

        // With no label and no explicit height, the height follows the final width, overriding the
        // measured height: width 150 at ratio 0.5 gives 75.
        if (params.height <= 0 && label == null) {
            height = (int) (width * aspectRatio);
        }

        AbsoluteLayout.LayoutParams boxParams = new AbsoluteLayout.LayoutParams(
                width, height, params.x, params.y);
        rootLayout.setLayoutParams(boxParams);

        return height;
    }

    /**
     * Does nothing until a label exists.
     */
    public void setTextSize(float sizePixels) {
        if (label != null) {
            label.setTextSize(sizePixels);
        }
    }

    /**
     * Only stored for getBackground; no view here uses it.
     */
    public void setBackground(Drawable drawable) {
        background = drawable;
    }

    /**
     * Position is always copied, while width and height are copied only when positive. The
     * container's params must already be AbsoluteLayout params, as layoutWithBounds sets them.
     */
    @Override
    public void applyLayoutParams(AbsoluteLayout.LayoutParams params) {
        ((AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).x = params.x;
        ((AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).y = params.y;
        if (params.width > 0) {
            ((AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).width = params.width;
        }
        if (params.height > 0) {
            ((AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).height = params.height;
        }
    }


    /**
     * Margins are ignored for this element.
     */
    @Override
    public void setStyle(Insets margins) {
    }

    /**
     * The label is created once, on the first non-null text, and added below the image holder;
     * later calls only change its text. The default style gives two ellipsized lines at imageWidth
     * plus sizeUnit; any other style gives one line that wraps its content.
     */
    public void setLabelText(String text) {
        if (text != null) {
            if (label == null) {
                label = new TextView(context);
                label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams lp;
                if (DrawableUtils.getLabelStyle(data) == null) {
                    label.setLines(2);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    lp = new LinearLayout.LayoutParams(imageWidth + sizeUnit, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    label.setLines(1);
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                lp.gravity = Gravity.CENTER;
                rootLayout.addView(label, lp);
            }
            label.setText(text);
        }
    }

    /**
     * Suffix models only swap the reference. Others reload the image from imageData, remeasure
     * with no constraint to update width and height, then load the background from signature.
     */
    @Override
    public void bindData(WidgetModel data) {
        // The bound model becomes the held one, so the branch and the names follow it.
        this.data = data;
        if (TextUtils.isEmpty(this.data.suffix)) {
            loadImage(data.imageData);
            int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            rootLayout.measure(unspecifiedSpec, unspecifiedSpec);
            width = rootLayout.getMeasuredWidth();
            height = rootLayout.getMeasuredHeight();

            loadBackgroundImage(data.signature);
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A resource named by transition takes priority over the bytes. Each bitmap is cached under
     * the transition name or cacheKey, so repeats skip decoding. It becomes a nine-patch drawable
     * when its chunk says so, and a plain bitmap drawable otherwise. With neither source, the
     * background stays unchanged.
     */
    public void loadBackgroundImage(byte[] picture) {
        if (TextUtils.isEmpty(this.data.suffix)) {
            int transResId = 0;
            if (!TextUtils.isEmpty(data.transition)) {
                transResId = context.getResources().getIdentifier(data.transition, "drawable", context.getPackageName());
            }
            try {
                Bitmap cachedBitmap = null;
                if (transResId > 0) {
                    cachedBitmap = BitmapCache.getInstance(context).get(data.transition);
                    if (cachedBitmap == null) {
                        cachedBitmap = BitmapFactory.decodeResource(context.getResources(), transResId);
                        if (cachedBitmap != null) {
                            BitmapCache.getInstance(context).put(data.transition, cachedBitmap);
                        }
                    }

                    if (NinePatch.isNinePatchChunk(cachedBitmap.getNinePatchChunk())) {
                        backgroundDrawable = new NinePatchDrawable(cachedBitmap, cachedBitmap.getNinePatchChunk(), new Rect(), null);
                    } else {
                        backgroundDrawable = new BitmapDrawable(cachedBitmap);
                    }

                    rootLayout.setBackgroundDrawable(backgroundDrawable);
                } else if (picture != null) {
                    cachedBitmap = BitmapCache.getInstance(context).get(data.cacheKey);
                    if (cachedBitmap == null) {
                        cachedBitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                        if (cachedBitmap != null) {
                            BitmapCache.getInstance(context).put(data.cacheKey, cachedBitmap);
                        }
                    }

                    if (NinePatch.isNinePatchChunk(cachedBitmap.getNinePatchChunk())) {
                        backgroundDrawable = new NinePatchDrawable(cachedBitmap, cachedBitmap.getNinePatchChunk(), new Rect(), null);
                    } else {
                        backgroundDrawable = new BitmapDrawable(cachedBitmap);
                    }

                    rootLayout.setBackgroundDrawable(backgroundDrawable);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Ignored without a label or below API 21, where TextView has no letter spacing.
     */
    public void setLetterSpacing(float value) {
        if (this.label != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                this.label.setLetterSpacing(value);
            }
        }
    }

    @Override
    public void setBgColor(int bgColor) {
        super.setBgColor(bgColor);
        // The value passed as bgColor is used directly as the container's background color.
        rootLayout.setBackgroundColor(bgColor);
        // setColor receives the bgColor field as it stands after the superclass call.
        setColor(this.bgColor);
    }

    /**
     * Registers the url with AnimationCache. removeAnimation undoes it, and attach, detach, enable
     * and disable pair the two calls.
     */
    public void addAnimation(String url) {
        AnimationCache.getInstance(context).add(url);
    }

    /**
     * Swaps the model without reloading anything, unlike bindData.
     */
    public void setData(WidgetModel data) {
        this.data = data;
    }

    /**
     * Skipped for suffix models and for models marked loading. It decodes at full display size,
     * from the scrollDirection resource first and then the bytes, falling back to the alttext
     * placeholder.
     */
    public void loadImage(byte[] picture) {
        if (TextUtils.isEmpty(data.suffix) && !data.loading) {
            Bitmap bitmap = null;
            int targetWidth = AppContext.getInstance(context).getDisplayInfo().getWidth();
            int targetHeight = AppContext.getInstance(context).getDisplayInfo().getHeight();
            int resid = 0;

            if (!TextUtils.isEmpty(data.scrollDirection)) {
                resid = context.getResources().getIdentifier(data.scrollDirection, "drawable", context.getPackageName());
            }

            try {
                if (resid > 0) {
                    bitmap = BitmapLoadTask.decodeSampledBitmap(context.getResources(), targetWidth, targetHeight, true, resid, null);
                } else if (picture != null) {
                    bitmap = BitmapLoadTask.decodeSampledBitmap(context.getResources(), targetWidth, targetHeight, false, -1, picture);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bitmap == null) {
                try {
                    int altTextResid = R.drawable.alttext;
                    bitmap = BitmapLoadTask.decodeSampledBitmap(context.getResources(), targetWidth, targetHeight, true, altTextResid, null);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                // The decoded size replaces imageWidth and imageHeight only when no grid columns are set.
                if (data.gridColumns == null) {
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();

                    if (label != null) {
                        if (DrawableUtils.getLabelStyle(data) == null) {
                            label.getLayoutParams().width = imageWidth + sizeUnit;
                        }

                        // For full-width elements this overrides the line above, using the element
                        // width from the last layout or measure.
                        if (true == isFullWidth()) {
                            label.getLayoutParams().width = width;
                        }
                    }
                }

            }
        }
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    @Override
    public void setFgColor(int fgColor) {
        super.setFgColor(fgColor);
        if (label != null) {
            label.setTextColor(fgColor);
        }
    }

    public void removeAnimation(String url) {
        AnimationCache.getInstance(context).remove(url);
    }

    @Override
    public void onAttached() {
        // Nothing happens without a container. Otherwise colors are applied, then the container is
        // added, then the animation starts, since it sets the image background.
        if (container != null) {
            int rightMargin = AppContext.getInstance(context).getDisplayInfo().getWidth() / 3;
            if (null != data.template) {
                // Template colors are applied before the view is added. setFgColor sets the
                // label text color and setBgColor the container background.
                if (true == data.template.hasColor()) {
                    this.setFgColor(fixAlpha(data.template.getColor()));
                }
                if (true == data.template.hasBackgroundColor()) {
                    this.setBgColor(fixAlpha(data.template.getBackgroundColor()));
                }
            }
            container.addView(rootLayout);
            container.invalidate();
            applyBackgroundAnimation();
        }
    }

    @Override
    public void onDetached() {
        // Tears down the view tree and nulls the model, views and page. Any later call that reads
        // data, image or rootLayout throws NullPointerException, so this must be the last call.
        if (!TextUtils.isEmpty(data.suffix)) {
            removeAnimation(data.url);
        }
        container.removeView(rootLayout);
        rootLayout.removeAllViews();
        rootLayout.setBackgroundDrawable(null);
        rootLayout.removeAllViewsInLayout();
        rootLayout = null;
        backgroundDrawable = null;

        image = null;
        data = null;
        label = null;
        page = null;
    }

    /** The address the image was loaded from (a picture field's value). */
    public String getSource() {
        return data.source;
    }

    public String getValue() {
        return data.value;
    }

    @Override
    public WidgetModel getData() {
        return data;
    }

    /**
     * Removes every listener and makes the container unclickable. The pressed flag keeps the
     * dimming from running twice. It also stops a suffix model's animation.
     */
    @Override
    public void disable() {
        this.data.autoSize = false;
        rootLayout.setOnTouchListener(null);
        rootLayout.setOnClickListener(null);
        rootLayout.setClickable(false);
        rootLayout.setFocusable(false);
        if (!data.pressed) {
            setViewAlpha(rootLayout, data.cornerRadius);
            data.pressed = true;
        }
        if (!TextUtils.isEmpty(this.data.suffix)) {
            removeAnimation(data.url);
        }
    }

    @Override
    public void enable() {
        // autoSize is set first, so the check reduces to value, group or a close/exit kind. Only
        // clickListener is restored here, not tapListener. A pressed model returns to opaqueAlpha.
        this.data.autoSize = true;
        if (true == this.data.autoSize && (this.data.value != null || this.data.group != null
                || this.data.kind != null && (this.data.kind.equalsIgnoreCase("close") || this.data.kind.equalsIgnoreCase("exit")))) {
            rootLayout.setOnClickListener(clickListener);
            rootLayout.setOnTouchListener(touchListener);
            rootLayout.setClickable(true);
            rootLayout.setFocusable(true);
        }
        if (data.pressed) {
            setViewAlpha(rootLayout, opaqueAlpha);
            this.data.pressed = false;
        }
        if (!TextUtils.isEmpty(this.data.suffix)) {
            addAnimation(data.url);
        }
    }

    @Override
    public boolean isVisible() {
        // Each call shows the msg.ImgEmpty message and returns false.
        DrawableUtils.showMessage(context, "msg.ImgEmpty");
        return false;
    }

    @Override
    public ImageView getImageView() {
        return image;
    }

    public boolean isFullWidth() {
        // Full width means the parent's stepSize is 4; with no parent it is false.
        if(null != data.parent && data.parent.stepSize == 4) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public Drawable getBackground() {
        return background;
    }

}
