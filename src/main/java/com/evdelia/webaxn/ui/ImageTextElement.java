/*
 * Lays out an optional picture beside text inside rowLayout, which getView returns, and passes
 * taps to the listener either as this element or as its model. bindData loads a background for
 * rowLayout from a drawable resource named by the model or from the signature bytes. setImage,
 * called directly or from onBind when the model carries image data, loads the picture the same way
 * and falls back to a bundled image. addToParent then cleans and styles the text, arranges picture
 * and text, measures rowLayout and adds it to container, and onBind repeats the size calculation
 * on views that addToParent has already placed.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import unnamed.WidgetModel;

/**
 * Puts an optional image and text in one horizontal rowLayout, which getView returns in place of
 * rootLayout. The clickable, selectable and tooltip state lives in fields of its own, written by
 * the overridden setters.
 */
public class ImageTextElement extends TextElement {

    /**
     * Stored and returned by the tooltip accessors; nothing else in this class reads it.
     */
    private String tooltipText;
    /**
     * The constructor creates it so that background setters have a target before addToParent runs,
     * but the text-only branch of addToParent replaces it with a new layout.
     */
    LinearLayout rowLayout;
    /**
     * Stays null until setImage runs; addToParent takes the picture layout only when it is
     * non-null.
     */
    private ImageView imageView = null;
    private Context context;
    /**
     * Pixel size of the last decoded picture, 0 until one decodes; used as the picture's layout
     * size and subtracted from the width given to the text.
     */
    private int imageWidth = 0, imageHeight = 0;
    /**
     * These shadow the parent's private fields of the same names, so the setters and isSelectable
     * here act only on these copies, while the parent's enable() reads its own clickable, which
     * setClickable here does not change.
     */
    private boolean clickable, selectable = false;
    static long lastId;

    /**
     * Attached only to non-clickable rows whose model has a non-empty format, and it reports the
     * model rather than the element.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listener.onModelClick(model);
        }
    };

    /**
     * Attached to clickable rows; it reports this element.
     */
    public View.OnClickListener selectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listener.onElementClick(ImageTextElement.this);
        }
    };

    /**
     * Starts unclickable with an empty rowLayout, takes the theme colour from app settings through
     * fixAlpha, and applies the current background colour.
     */
    public ImageTextElement(Context context, String text) {
        super(context, text);
        this.context = context;
        clickable = false;
        this.rowLayout = new LinearLayout(context);
        themeColor = AppSettings.getInstance(context).getThemeColor();
        themeColor = fixAlpha(themeColor);
        setColor(bgColor);
    }

    /**
     * Sets tv's horizontal alignment from model.alignX, accepting a letter or a full word in any
     * case; hasFeature swaps left and right, so "L" with hasFeature gives CENTER_VERTICAL|RIGHT. A
     * null or unrecognised value leaves tv's gravity unchanged.
     */
    public void setTextGravity(TextView tv){
        if (model.alignX == null)
            return;

        if (model.alignX.equalsIgnoreCase("C") ||
                model.alignX.equalsIgnoreCase("Center"))
            tv.setGravity(Gravity.CENTER);
        else if (model.alignX.equalsIgnoreCase("L") ||
                model.alignX.equalsIgnoreCase("Left")) {
            if (!hasFeature)
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            else
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else if (model.alignX.equalsIgnoreCase("R") ||
                model.alignX.equalsIgnoreCase("Right")) {
            if (hasFeature)
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            else
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
    }

    @Override
    public void onBind(WidgetNode node, LayoutBounds layoutBounds) {
        // Same width rule as addToParent: a negative grid width falls back to the bounds width
        // less resolveWidth and resolveMarginLeft, for example 300 - (10 + 20) = 270.
        this.width = this.model.resolveGridColumns(layoutBounds.rect.width());
        if (this.width < 0) {
            this.width = layoutBounds.rect.width()
                    - (this.model.resolveWidth(layoutBounds.rect.width()) + this.model
                    .resolveMarginLeft(layoutBounds.rect.width()));
        }
        // The text gets what is left after the right margin and left padding, and after the
        // picture width further down.
        int tempWidth = this.width
                - (this.model.resolveMarginRight(this.width) + this.model
                .resolvePaddingLeft(this.width));
        int height = this.model.resolveGridRows(layoutBounds.rect.height());
        // Decodes the picture again and writes its size into imageView's layout params, which
        // exist only once imageView sits in a parent, as addToParent's picture branch leaves it.
        if (model.imageData != null) {
            setImage(model.imageData);
            imageView.getLayoutParams().width=imageWidth;
            imageView.getLayoutParams().height=imageHeight;
            tempWidth -= imageWidth;
        }
        if (text != null) {
            textView.getLayoutParams().width=tempWidth;
        }

        // Measuring without limits lets a non-positive grid height fall back to rowLayout's
        // natural height.
        int specSize = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        rowLayout.measure(specSize, specSize);
        this.height = height <= 0 ? rowLayout.getMeasuredHeight() : height;
        rowLayout.getLayoutParams().height = this.height;
        rowLayout.getLayoutParams().width = this.width;
    }

    @Override
    public void addToParent(LayoutBounds layoutBounds) {
        if (container == null)
            return;

        // this.text is edited in place, so getText returns the cleaned string afterwards.
        if (this.text != null) {
            // Collapse escaped dollar signs
            while (this.text.contains("$$")) {
                // replace handles every pair in one pass, so "$$$$" becomes "$$" and the loop runs
                // again to leave "$"; any run of dollar signs ends as a single one.
                this.text = this.text.replace("$$", "$");
            }

            // Only one trailing newline is removed.
            if (this.text.endsWith("\n"))
                this.text = this.text.substring(0, text.length() - 1);

            // Font weight 4 is drawn underlined by wrapping the text in an HTML u tag, so any
            // markup already in the text is also interpreted.
            if (model != null && model.template != null
                    && model.template.getFontWeight() == 4) {
                String underlined = "<u>";
                underlined += this.text;
                underlined += "</u>";
                textView.setText(Html.fromHtml(underlined));
            } else
                textView.setText(this.text);

            // The colour is applied only after setTextColor has run; otherwise the view keeps its
            // default.
            if (this.textColorSet)
                textView.setTextColor(textColor);
        }

        setColor(bgColor);

        this.width = this.model.resolveGridColumns(layoutBounds.rect.width());
        // A negative (unset) grid width selects the fallback width.
        if (this.width < 0) {
            this.width = layoutBounds.rect.width()
                    - (this.model.resolveWidth(layoutBounds.rect.width()) + this.model
                    .resolveMarginLeft(layoutBounds.rect.width()));
        }
        // Example: a width of 270, right margin 10 and left padding 5 give innerWidth 255; with a
        // 40-pixel picture, the text gets 215.
        int innerWidth = this.width
                - (this.model.resolveMarginRight(this.width) + this.model
                .resolvePaddingLeft(this.width));
        int height = this.model.resolveGridRows(layoutBounds.rect.height());
        if (imageView != null) {
            // The fixed id lets the RIGHT_OF and LEFT_OF rules below point at the picture, which
            // is the only child of fl with an id.
            imageView.setId(1);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Picture and text share a RelativeLayout so the text can be placed against the
            // picture and both can be centred vertically.
            RelativeLayout fl = new RelativeLayout(this.context);
            this.rowLayout.addView(fl);
            RelativeLayout.LayoutParams layoutParamsrv = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            layoutParamsrv.addRule(RelativeLayout.CENTER_VERTICAL);
            RelativeLayout.LayoutParams layoutParamstv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // With hasFeature, the picture sits at the right edge and the text to its left;
            // otherwise the picture starts at the left and the text follows it.
            if (hasFeature)
                layoutParamsrv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            fl.addView(imageView, layoutParamsrv);
            int TextWidth = innerWidth - imageWidth;

            if (text != null) {
                if (hasFeature)
                    layoutParamstv.addRule(RelativeLayout.LEFT_OF, imageView.getId());
                else
                    layoutParamstv.addRule(RelativeLayout.RIGHT_OF, imageView.getId());

                layoutParamstv.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParamstv.width = TextWidth;
                fl.addView(textView, layoutParamstv);
            }

            // this.height still holds the value from an earlier measure, because it is updated
            // only further down.
            if (this.model.renderer != null) {
                this.model.renderer.setHeight(this.height);
                this.backgroundDrawable = DrawableUtils.createBackground(this.model.renderer, this.bgColor);
                this.rowLayout.setBackgroundDrawable(this.backgroundDrawable);
            } else if (this.backgroundSet == true)
                this.rowLayout.setBackgroundColor(this.bgColor);

            // Clickable rows report the element; otherwise rows with a format report the model,
            // and the rest are dimmed and marked pressed.
            if (clickable == true) {
                rowLayout.setClickable(true);
                rowLayout.setFocusable(true);
                rowLayout.setOnClickListener(selectListener);
                rowLayout.setOnTouchListener(touchListener);
                rowLayout.setMinimumHeight(defaultHeight);
            } else {
                if (!TextUtils.isEmpty(model.format)) {
                    rowLayout.setOnClickListener(itemClickListener);
                } else {
                    BaseElement.setViewAlpha(rowLayout, model.cornerRadius);
                    model.pressed = true;
                }
            }

            if (style != null)
                textView.setPadding(style.left, style.top, style.right, style.bottom);

            int specSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            rowLayout.measure(specSize, specSize);
            this.height = height <= 0 ? rowLayout.getMeasuredHeight() : height;
            // Width comes from the rule above and height from the grid or the measure; the model's
            // resolvers supply the margins, and getGravity places rowLayout in container.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.width,
                    this.height);
            layoutParams.setMargins(model.resolveWidth(layoutBounds.rect.width()), model.resolveHeight(layoutBounds.rect.width()),
                    model.resolveMarginLeft(layoutBounds.rect.width()),model.resolveMarginTop(layoutBounds.rect.width()));
            layoutParams.gravity = getGravity();
            this.container.addView(rowLayout, layoutParams);
        } else {
            // With neither a picture nor text, nothing is added to container.
            if (text == null) return;
            // A new layout replaces the one from the constructor, and only the clickable path
            // below gives it a background.
            rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Only clickable rows get listeners, a tag holding the model, and a background.
            if (clickable) {
                rowLayout.setOnClickListener(selectListener);
                rowLayout.setOnTouchListener(touchListener);
                rowLayout.setTag(model);
                if (model.renderer != null) {
                    model.renderer.setHeight(this.height);
                    this.backgroundDrawable = DrawableUtils.createBackground(this.model.renderer, this.bgColor);
                    this.rowLayout.setBackgroundDrawable(this.backgroundDrawable);
                } else if (backgroundSet)
                    this.rowLayout.setBackgroundColor(this.bgColor);
            }

            // -1 is MATCH_PARENT; the width is then narrowed to innerWidth.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
            textView.setFocusable(true);
            layoutParams.width = innerWidth;
            rowLayout.addView(textView, layoutParams);

            if (style != null)
                textView.setPadding(style.left, style.top, style.right, style.bottom);

            // Rows with only text align it here; the picture branch relies on its RelativeLayout
            // rules instead.
            setTextGravity(textView);

            int specSize = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            rowLayout.measure(specSize, specSize);

            this.height = height <= 0 ? rowLayout.getMeasuredHeight() : height;

            layoutParams = new LinearLayout.LayoutParams(this.width,
                    this.height);
            layoutParams.gravity = getGravity();
            layoutParams.setMargins(model.resolveWidth(layoutBounds.rect.width()), model.resolveHeight(layoutBounds.rect.width()),
                    model.resolveMarginLeft(layoutBounds.rect.width()),model.resolveMarginTop(layoutBounds.rect.width()));
            this.container.addView(rowLayout, layoutParams);
        }

    }

    @Override
    public void bindData(WidgetModel model) {
        this.model = model;
        setBackgroundImage(model.signature);
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Paints rowLayout instead of the parent's rootLayout. A resource named by model.transition
     * wins and is cached under that name; otherwise the bytes are decoded and cached under
     * model.cacheKey, and a bitmap already cached under that key is used even if the bytes differ.
     * Null bytes without a resource leave the background alone, and a bitmap that fails to decode
     * throws inside the try, is printed and keeps the old background.
     */
    @Override
    public void setBackgroundImage(byte[] arrimage) {
        Drawable drawable;
        Bitmap bitmap = null;
        int name = 0;
        if (!TextUtils.isEmpty(model.transition)) {
            name = context.getResources().getIdentifier(model.transition, "drawable",
                    context.getPackageName());
        }
        if (name > 0) {
            try {
                bitmap = BitmapCache.getInstance(context).get(model.transition);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), name);
                    if (bitmap != null)
                        BitmapCache.getInstance(context).put(model.transition, bitmap);
                }
                // A bitmap carrying a nine-patch chunk stretches by it; any other bitmap draws as
                // a plain bitmap.
                drawable = android.graphics.NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk()) ?
                        new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null)
                        : new BitmapDrawable(bitmap);
                this.backgroundDrawable = drawable;
                this.rowLayout.setBackgroundDrawable(drawable);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (arrimage == null) return;
            try {
                bitmap = BitmapCache.getInstance(context).get(model.cacheKey);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeByteArray(arrimage, 0, arrimage.length);
                    if (bitmap != null)
                       BitmapCache.getInstance(context).put(model.cacheKey, bitmap);
                }
                drawable = android.graphics.NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk()) ?
                        new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null)
                        : new BitmapDrawable(bitmap);
                this.backgroundDrawable = drawable;
                this.rowLayout.setBackgroundDrawable(drawable);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setTooltip(String widgetTooltip) {
        this.tooltipText = widgetTooltip;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Picks a picture in this order: a drawable resource named by model.scrollDirection, then the
     * bytes (cached under model.title), then the bundled alttext image when the bytes are null.
     * imageView is created before decoding, so addToParent takes the picture branch even if
     * nothing decodes, using the previous size or 0.
     */
    public void setImage(byte[] byteImage) {
        if (this.imageView == null) {
            this.imageView = new ImageView(this.context);
        }
        // A selectedIndex of -1 stretches the picture to fill its box; other values are mapped by
        // DrawableUtils.
        if (model.selectedIndex == -1)
            this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        else
            this.imageView.setScaleType(DrawableUtils.toScaleType(model.selectedIndex));
        Bitmap bitmap = null;
        Drawable drawable = null;

        int name = 0;
        if (!TextUtils.isEmpty(model.scrollDirection)) {
            name = context.getResources().getIdentifier(model.scrollDirection, "drawable",
                    context.getPackageName());
        }

        if (name > 0) {
            try {
                bitmap = BitmapCache.getInstance(context).get(model.scrollDirection);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), name);
                    if (bitmap != null)
                        BitmapCache.getInstance(context).put(model.scrollDirection, bitmap);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (byteImage == null) {
                // Fall back to the bundled placeholder image
                bitmap = BitmapCache.getInstance(context).get("alttext");
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.alttext);
                    if (bitmap != null)
                        BitmapCache.getInstance(context).put("alttext", bitmap);
                }
            } else {
                try {
                    bitmap = BitmapCache.getInstance(context).get(model.title);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
                        if (bitmap != null)
                            BitmapCache.getInstance(context).put(model.title, bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Bytes that do not decode leave the row without a picture.
        if (bitmap == null) return;
        drawable = android.graphics.NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk()) ?
                new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null)
                : new BitmapDrawable(bitmap);
        this.imageView.setImageDrawable(drawable);
        // These sizes become imageView's layout size and are subtracted from the text width.
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
    }

    @Override
    public View getView() {
        return this.rowLayout;
    }

    /**
     * Keeps model.content in step with the text shown.
     */
    public void setContentText(String text) {
        model.content = text;
        setText(text);
    }

    @Override
    public boolean isSelectable() {
        return this.selectable;
    }

    @Override
    public String getTooltip() {
        return this.tooltipText;
    }

    /**
     * Same mapping as setTextGravity, but it returns the value used to place rowLayout in
     * container, and a null or unknown alignX yields LEFT.
     */
    public int getGravity() {
        int gravity;

        if (model.alignX != null) {
            if (model.alignX.equalsIgnoreCase("C") ||
                    model.alignX.equalsIgnoreCase("Center"))
                gravity = Gravity.CENTER;
            else if (model.alignX.equalsIgnoreCase("L") ||
                    model.alignX.equalsIgnoreCase("Left")) {
                if (!hasFeature)
                    gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                else
                    gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            } else if (model.alignX.equalsIgnoreCase("R") ||
                    model.alignX.equalsIgnoreCase("Right")) {
                if (hasFeature)
                    gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                else
                    gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            } else
                gravity = Gravity.LEFT;
        } else
            gravity = Gravity.LEFT;

        return gravity;
    }

    /**
     * Animates whatever rowLayout holds at the time, so calling it after addToParent targets the
     * layout that was actually added.
     */
    public void addToLayout(){
        if (model.animation != null)
            BaseElement.applyAnimation(model.animation, getView());
    }

}
