/*
 * Shows a WidgetModel as one row of image and text in a horizontal LinearLayout placed in the
 * container at absolute coordinates. The constructor builds the text view and row. bindData loads
 * the image and background bitmaps through BitmapCache and measures the row, and bindStyle styles
 * the text from the model template or app settings. layoutChildren then adds the children, sets
 * background and click handling, and fixes width and height. onAttached adds the row to the
 * container, and onDetached removes it and drops the cell's references.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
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
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import unnamed.WidgetModel;

/**
 * Cell that shows an image and a text side by side in a horizontal LinearLayout (rootLayout),
 * which is placed in an AbsoluteLayout. When hasFeature is set, the image/text order and the
 * left/right alignment and padding are mirrored.
 */
public class TextImageCell extends BaseElement {

    /**
     * Static, so every cell shares the last density read; it is used to scale minWidth.
     */
    private static float density;
    public boolean hasBackgroundColor = false;
    public boolean hasTextColor = false;
    public int backgroundColor;
    private ImageView imageView = null;
    private TextView textView = null;
    private int imageWidth = 0;
    private String description;
    private WidgetNode node;
    private Context context;
    private WidgetModel item;
    private String text;
    private LinearLayout rootLayout;
    /**
     * Minimum width for a clickable cell, 30 before the constructor multiplies it by density.
     */
    private int minWidth = 30;
    private boolean clickable;
    private boolean highlighted = false;
    /**
     * Installed by layoutChildren and enable for clickable cells; it reports the whole cell to the
     * listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            listener.onElementClick(TextImageCell.this);
        }

    };

    /**
     * Used when the cell is not clickable but item.format is non-empty; it reports the model
     * instead of the cell.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            listener.onModelClick(item);
        }

    };

    public TextImageCell(Context context, WidgetModel item, String descriptionText, WidgetNode node) {
        super(context);
        this.context = context;
        this.node = node;
        this.item = item;
        density = AppContext.getInstance(context).getDisplayInfo().getDensity();
        // The compound assignment truncates to int, so a density of 1.5 gives 45 px.
        minWidth *= density;

        if (this.item.renderer != null) {
            // The renderer's height comes from the node weight.
            this.item.renderer.setHeight(node.weight);
        }

        // Drops the trailing newline only: "a\nb\n" becomes "a\nb".
        if (item.selection == 27 && descriptionText != null && descriptionText.endsWith("\n")) {
            descriptionText = descriptionText.substring(0, descriptionText.length() - 1);
        }
        text = descriptionText;
        textView = new TextView(context);
        // A template font weight of 4 wraps the text in <u> tags so that Html.fromHtml renders it
        // underlined.
        if (item != null && item.template != null && item.template.getFontWeight() == 4 && text != null) {
            String underText = "<u>".concat(text).concat("</u>");
            textView.setText(Html.fromHtml(underText));
        } else {
            textView.setText(text);
        }
        this.themeColor = AppSettings.getInstance(context).getThemeColor();

        themeColor = fixAlpha(themeColor);
        setColor(bgColor);
        rootLayout = new LinearLayout(context);
        if (!TextUtils.isEmpty(this.item.language))
            rootLayout.setContentDescription(this.item.language);

        if (this.item.dimension != null) {
            // Elevation is taken from the dimension's scale.
            android.support.v4.view.ViewCompat.setElevation(rootLayout, this.item.dimension.getScale());
        }

        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Accepts C/Center, L/Left and R/Right in any case. With hasFeature, left and right swap, so
     * "left" gives RIGHT. A null or other value gives LEFT whether or not the cell is mirrored.
     */
    public int getHorizontalGravity(TextView tv) {
        int align;
        if (item.alignX != null && (item.alignX.equalsIgnoreCase("C") || item.alignX.equalsIgnoreCase("Center"))) {
            align = Gravity.CENTER;
        } else if (item.alignX != null && (item.alignX.equalsIgnoreCase("L") || item.alignX.equalsIgnoreCase("Left"))) {

            if (hasFeature) {
                align = Gravity.RIGHT;
            } else {
                align = Gravity.LEFT;
            }
        } else if (item.alignX != null && (item.alignX.equalsIgnoreCase("R") || item.alignX.equalsIgnoreCase("Right"))) {
            if (hasFeature) {
                align = Gravity.LEFT;
            } else {
                align = Gravity.RIGHT;
            }
        } else {
            align = Gravity.LEFT;
        }
        return align;
    }

    public void setTextSize(float size) {
        textView.setTextSize(size);
    }

    /**
     * Records the color so layoutChildren can apply it again, unless a renderer background takes
     * precedence there.
     */
    public void setBackgroundColor(int color) {
        hasBackgroundColor = true;
        backgroundColor = color;
        rootLayout.setBackgroundColor(color);
    }

    public void setSpannedText(Spanned spanned) {
        textView.setText(spanned);
    }

    /**
     * Position is always copied. Width and height are copied only when positive, so 0 or the
     * negative WRAP/MATCH constants keep the current size. rootLayout must already hold
     * AbsoluteLayout params, which layoutChildren sets.
     */
    @Override
    public void applyLayoutParams(AbsoluteLayout.LayoutParams params) {
        ((android.widget.AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).x = params.x;
        ((android.widget.AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).y = params.y;
        if (params.width > 0) {
            ((android.widget.AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).width = params.width;
        }

        if (params.height > 0) {
            ((android.widget.AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams()).height = params.height;
        }
    }

    @Override
    public void setStyle(Insets inset) {
        // Mirrored cells swap the horizontal padding: insets of left 10 and right 4 give a left
        // padding of 4 and a right padding of 10.
        int startPadding = inset.left;
        int endPadding = inset.right;
        if (hasFeature) {
            startPadding = inset.right;
            endPadding = inset.left;
        }
        rootLayout.setPadding(startPadding, inset.top, endPadding, inset.bottom);
        // Measuring with UNSPECIFIED specs gives the row's natural size, with no limit from a
        // parent.
        int specDimen = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        rootLayout.measure(specDimen, specDimen);

        // Width follows the measured size only for a widthMode of zero or below, except -3; height
        // always does.
        if (node.widthMode <= 0 && node.widthMode != -3) {
            width = rootLayout.getMeasuredWidth();
        }
        height = rootLayout.getMeasuredHeight();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    public void bindData(WidgetModel item) {
        this.item = item;
        // The image comes from imageData and the background from signature. Measuring afterwards
        // gives the cell a size before layoutChildren runs.
        setImage(item.imageData);
        setBackgroundImage(item.signature);
        int specDimen = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        rootLayout.measure(specDimen, specDimen);
        width = rootLayout.getMeasuredWidth();
        height = rootLayout.getMeasuredHeight();
    }

    public void setClickable(boolean click) {
        clickable = click;
    }

    public void setImage(byte[] data) {

        // The image view is created once and reused on later calls.
        if (imageView == null) {
            imageView = new ImageView(context);
        }

        // A selectedIndex of -1 stretches the image to fill the view; other values are mapped by
        // DrawableUtils.
        if (item.selectedIndex == -1) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            imageView.setScaleType(DrawableUtils.toScaleType(item.selectedIndex));
        }

        String transitionName = item.scrollDirection;
        int resId = 0;
        // A non-empty scrollDirection that names a drawable resource wins over the bytes.
        // getIdentifier returns 0 when no such resource exists.
        if (!TextUtils.isEmpty(transitionName)) {
            resId = context.getResources().getIdentifier(transitionName, "drawable", context.getPackageName());
        }

        Bitmap bitmap = null;
        // Resource bitmaps are cached under the resource name.
        if (resId > 0) {
            try {
                bitmap = BitmapCache.getInstance(context).get(item.scrollDirection);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                    if (bitmap != null) {
                        BitmapCache.getInstance(context).put(item.scrollDirection, bitmap);
                    }
                }
            } catch (OutOfMemoryError e) {
                // Out of memory or any other decoding failure only prints the trace and leaves
                // bitmap null.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (data == null) {
            // With no bytes and no resource, the built-in alttext drawable is shown, cached under
            // "alttext".
            bitmap = BitmapCache.getInstance(context).get("alttext");

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.alttext);
                if (bitmap != null) {
                    BitmapCache.getInstance(context).put("alttext", bitmap);
                }
            }
        } else {
            try {
                // Decoded bytes are cached under item.title, so a cache hit returns that bitmap
                // without decoding data. Two models with the same title therefore share one image.
                bitmap = BitmapCache.getInstance(context).get(item.title);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        BitmapCache.getInstance(context).put(item.title, bitmap);
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Drawable drawable;
        // Bytes that do not decode leave the cell without a picture.
        if (bitmap == null) return;

        // A bitmap carrying a valid nine-patch chunk is drawn as a stretchable nine-patch; any
        // other bitmap is drawn plainly.
        if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
            drawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
        } else {
            drawable = new BitmapDrawable(bitmap);
        }

        imageView.setImageDrawable(drawable);

        // The bitmap's pixel width is later subtracted from the cell width to size the text.
        imageWidth = bitmap.getWidth();
        // The row has layout params only after layoutChildren has run. The text then gets the
        // remaining width: 300 minus an 80 px image gives 220, and width stays 300.
        if (rootLayout != null && rootLayout.getLayoutParams() != null) {
            if (rootLayout.getLayoutParams().width > imageWidth) {
                textView.getLayoutParams().width = rootLayout.getLayoutParams().width - imageWidth;
                int specDimen = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                rootLayout.measure(specDimen, specDimen);
                width = rootLayout.getLayoutParams().width;
                height = rootLayout.getMeasuredHeight();
            }
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    public int getVerticalGravity(TextView tv) {
        int align;
        if (item.alignY != null && (item.alignY.equalsIgnoreCase("M") || item.alignY.equalsIgnoreCase("Middle"))) {
            align = Gravity.CENTER;
        } else if (item.alignY != null && (item.alignY.equalsIgnoreCase("B") || item.alignY.equalsIgnoreCase("Bottom"))) {
            align = Gravity.BOTTOM;
        } else if (item.alignY != null && (item.alignY.equalsIgnoreCase("T") || item.alignY.equalsIgnoreCase("Top"))) {
            align = Gravity.TOP;
        } else {
            align = Gravity.CENTER;
        }
        return align;
    }

    public void setLetterSpacing(float spacing) {
        // Letter spacing needs API 21; older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setLetterSpacing(spacing);
        }
    }

    @Override
    public void setBgColor(int color) {
        super.setBgColor(color);
    }

    public void setCaption(String captiontext) {
        // layoutChildren compares item.content with the constructor's text, so changing it here
        // can change the alignment and minimum width applied there.
        item.content = captiontext;
        setText(captiontext);
    }

    public void bindStyle(WidgetModel item) {
        float lineSpacing;
        // With a template, each property is taken from it first, with app settings as the
        // fallback, where -1 marks an unset value. For example, a template font size of -1 with 16
        // in settings gives 16, and -1 in both gives the default size.
        if (item.template != null) {
            if (item.template.hasColor()) {
                applyTextColor(fixAlpha(item.template.getColor()));
            } else if (AppSettings.getInstance(context).getPrimaryTextColorFlag() != null && AppSettings.getInstance(context).getPrimaryTextColorFlag().equals("true")) {
                applyTextColor(fixAlpha(AppSettings.getInstance(context).getPrimaryTextColor()));
            } else if (AppSettings.getInstance(context).getSecondaryTextColorFlag() != null && AppSettings.getInstance(context).getSecondaryTextColorFlag().equals("true")) {
                applyTextColor(fixAlpha(AppSettings.getInstance(context).getSecondaryTextColor()));
            }
            if (item.template.hasBackgroundColor()) {
                setBackgroundColor(fixAlpha(item.template.getBackgroundColor()));
            }
            if (item.template.getFontSize() != -1) {
                setTextSize(item.template.getFontSize());
            } else if (AppSettings.getInstance(context).getFontSize() != -1) {
                setTextSize(AppSettings.getInstance(context).getFontSize());
            } else {
                setTextSize(AppSettings.getInstance(context).getDefaultFontSize());
            }
            if (item.template.getFontWeight() != -1) {
                setFontStyle(item.template.getFontWeight());
            } else if (AppSettings.getInstance(context).getFontStyle() != -1) {
                setFontStyle(AppSettings.getInstance(context).getFontStyle());
            } else {
                setFontStyle(AppSettings.getInstance(context).getDefaultFontStyle());
            }
            // Letter spacing and line height come from the template, with no fallback to settings.
            setLetterSpacing(item.template.getLetterSpacing());
            lineSpacing = item.template.getLineHeight();
        } else {
            // Without a template, every property comes from settings, and -1 there selects the
            // default value.
            if ("true".equals(AppSettings.getInstance(context).getPrimaryTextColorFlag())) {
                applyTextColor(fixAlpha(AppSettings.getInstance(context).getPrimaryTextColor()));
            } else if ("true".equals(AppSettings.getInstance(context).getSecondaryTextColorFlag())) {
                applyTextColor(fixAlpha(AppSettings.getInstance(context).getSecondaryTextColor()));
            }

            if (AppSettings.getInstance(context).getFontStyle() != -1) {
                setFontStyle(AppSettings.getInstance(context).getFontStyle());
            } else {
                setFontStyle(AppSettings.getInstance(context).getDefaultFontStyle());
            }
            if (AppSettings.getInstance(context).getFontSize() != -1) {
                setTextSize(AppSettings.getInstance(context).getFontSize());
            } else {
                setTextSize(AppSettings.getInstance(context).getDefaultFontSize());
            }
            if (AppSettings.getInstance(context).getLetterSpacing() != -1) {
                setLetterSpacing(AppSettings.getInstance(context).getLetterSpacing());
            } else {
                setLetterSpacing(AppSettings.getInstance(context).getDefaultLetterSpacing());
            }
            if (AppSettings.getInstance(context).getLineSpacing() != -1) {
                lineSpacing = AppSettings.getInstance(context).getLineSpacing();
            } else {
                lineSpacing = AppSettings.getInstance(context).getDefaultLineSpacing();
            }
        }
        // Both branches end here, so the line spacing is applied once.
        setLineSpacing(lineSpacing);
    }

    public void setHighlighted(boolean select) {
        highlighted = select;
    }

    /**
     * Uses the drawable resource named by item.transition, else the given bytes cached under
     * item.cacheKey. With neither, it returns and the current background is kept.
     * layoutChildren always replaces the container background, so an image set before it does not
     * survive.
     */
    public void setBackgroundImage(byte[] data) {
        String transitionName = item.transition;
        int resId = 0;
        if (!TextUtils.isEmpty(transitionName)) {
            resId = context.getResources().getIdentifier(transitionName, "drawable", context.getPackageName());
        }
        try {
            Bitmap bitmap = null;
            if (resId > 0) {
                bitmap = BitmapCache.getInstance(context).get(item.transition);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                    if (bitmap != null) {
                        BitmapCache.getInstance(context).put(item.transition, bitmap);
                    }
                }
            } else if (data != null) {
                bitmap = BitmapCache.getInstance(context).get(item.cacheKey);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        BitmapCache.getInstance(context).put(item.cacheKey, bitmap);
                    }
                }
            } else {
                return;
            }
            Drawable drawable;

            // A failed decode leaves bitmap null, so this call throws and the catch below keeps
            // the current background.
            if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                drawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
            } else {
                drawable = new BitmapDrawable(bitmap);
            }
            backgroundDrawable = drawable;
            rootLayout.setBackgroundDrawable(backgroundDrawable);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int layoutChildren(AbsoluteLayout.LayoutParams layoutParams) {
        boolean sameValue = false;
        // Only the lengths are compared, so the text "abc" and the content "xyz" count as the same
        // value.
        if (text != null && this.item.content != null && text.length() == this.item.content.length()) {
            sameValue = true;
        }

        // Both children wrap their content; the text width may be widened below.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (imageView != null) {
            ll.setMargins(0, 0, 0, 0);
        }
        // Mirrored cells put the text first, to the left of the image. The children are added on
        // each call and a view can have only one parent, so this method runs once per cell.
        if (hasFeature) {
            if (textView != null) {
                rootLayout.addView(textView, tl);
            }
            if (imageView != null) {
                rootLayout.addView(imageView, ll);
            }
        } else {
            if (imageView != null) {
                rootLayout.addView(imageView, ll);
            }
            if (textView != null) {
                rootLayout.addView(textView, tl);
            }
        }

        // The text is centred vertically within the row, whatever the height of the image.
        if (textView != null) {
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        }
        // A renderer background wins over a color from setBackgroundColor. With neither, the row
        // is transparent.
        if (item.renderer != null) {
            backgroundDrawable = DrawableUtils.createBackground(item.renderer, bgColor);
            rootLayout.setBackgroundDrawable(backgroundDrawable);
        } else if (hasBackgroundColor) {
            rootLayout.setBackgroundColor(backgroundColor);
        } else {
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Clickable cells report themselves and carry the item as the row's tag, and cells with a
        // format report the model. Any other cell gets the alpha from item.cornerRadius and is
        // marked pressed, as disable does.
        if (clickable) {
            rootLayout.setClickable(true);
            rootLayout.setFocusable(true);
            rootLayout.setOnClickListener(clickListener);
            rootLayout.setOnTouchListener(touchListener);
            rootLayout.setTag(item);
        } else if (!TextUtils.isEmpty(item.format)) {
            rootLayout.setOnClickListener(actionListener);
        } else {
            setViewAlpha(rootLayout, item.cornerRadius);
            item.pressed = true;
        }

        // The row is placed at the given x and y with the given width and a height that wraps its
        // content.
        android.widget.AbsoluteLayout.LayoutParams cellParams = new android.widget.AbsoluteLayout.LayoutParams(layoutParams.width, AbsoluteLayout.LayoutParams.WRAP_CONTENT, layoutParams.x, layoutParams.y);
        Insets insets = style;
        rootLayout.setLayoutParams(cellParams);
        int specDimen = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // With a width of 300 and an 80 px image, the text gets 220 px and the cell width is 300.
        // The text's own alignment is set only when sameValue holds.
        if (layoutParams.width > imageWidth) {
            if (sameValue) {
                if (textView != null) {
                    textView.setGravity(getHorizontalGravity(textView));
                }
            }
            textView.getLayoutParams().width = layoutParams.width - imageWidth;
            rootLayout.measure(specDimen, specDimen);
            width = layoutParams.width;
            height = rootLayout.getMeasuredHeight();
        } else {
            // When the width cannot hold the image, the natural size is used. A clickable cell
            // with sameValue is widened to minWidth, so a measured 20 px with a minWidth of 45
            // gives 45.
            rootLayout.measure(specDimen, specDimen);
            width = rootLayout.getMeasuredWidth();
            height = rootLayout.getMeasuredHeight();
            if (clickable && width < minWidth && sameValue) {
                width = minWidth;
            }
        }

        // The horizontal and vertical alignments of the model are ORed into one gravity for the
        // row's children.
        rootLayout.setGravity(getHorizontalGravity(textView) | getVerticalGravity(textView));
        // Returns the height just measured, which is also kept in height.
        return height;
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    public void setLineSpacing(float mult) {
        // The argument is used as extra spacing in pixels, and the current multiplier is kept.
        // Before API 16 the multiplier cannot be read, so 1.0 is used.
        float spacingMulti = 1.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spacingMulti = textView.getLineSpacingMultiplier();
        }
        textView.setLineSpacing(mult, spacingMulti);
    }

    @Override
    public void setFgColor(int color) {
        // Also sets the text color, without setting hasTextColor.
        super.setFgColor(color);
        textView.setTextColor(color);
    }

    public void setDescription(String descriptionText) {
        description = descriptionText;
    }

    public void setItem(WidgetModel itemData) {
        item = itemData;
    }

    @Override
    public void onAttached() {
        // Nothing happens without a container. A template color is applied as the foreground
        // before the row is added.
        if (container != null) {

            if (item.template != null) {
                if (item.template.hasColor()) {
                    setFgColor(fixAlpha(item.template.getColor()));
                }
            }

            container.addView(rootLayout);
            container.invalidate();
        }
    }

    public void applyTextColor(int color) {
        hasTextColor = true;
        textView.setTextColor(color);
    }

    @Override
    public void onDetached() {
        // Unlike onAttached, this needs container to be set. Afterwards rootLayout, textView, item
        // and context are null, so the cell cannot be attached or laid out again.
        container.removeView(rootLayout);
        rootLayout.removeAllViews();
        rootLayout.setBackgroundDrawable(null);
        rootLayout.removeAllViewsInLayout();
        backgroundDrawable = null;
        rootLayout = null;
        imageView = null;
        textView = null;
        context = null;
        item = null;
        node = null;
    }

    public void setFontStyle(int style) {
        // With no template, the default typeface is used; toStyleCode maps the weight to a style.
        textView.setTypeface(item.template != null ? item.template.getTypeface() : null, toStyleCode(style));
    }

    @Override
    public WidgetModel getData() {
        return item;
    }

    public void setMaxLines(int lines) {
        // setLines fixes the height at exactly that many lines, and text that overflows is
        // ellipsized at the end.
        textView.setMaxLines(lines);
        textView.setLines(lines);
        if (1 == lines)
            textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Clears the listeners and focus, dims the cell and marks it pressed.
     */
    @Override
    public void disable() {
        // autoSize tracks the enabled state: false here and true in enable.
        item.autoSize = false;
        rootLayout.setOnClickListener(null);
        rootLayout.setOnTouchListener(null);
        rootLayout.setClickable(false);
        rootLayout.setFocusable(false);
        // The alpha is applied only once; a cell already marked pressed is left as is.
        if (!item.pressed) {
            setViewAlpha(rootLayout, item.cornerRadius);
            item.pressed = true;
        }

    }

    @Override
    public void enable() {
        item.autoSize = true;
        // The listeners come back only for cells marked clickable, and the opaque alpha returns
        // only if the cell was marked pressed.
        if (clickable) {
            rootLayout.setOnClickListener(clickListener);
            rootLayout.setOnTouchListener(touchListener);
            rootLayout.setClickable(true);
            rootLayout.setFocusable(true);
        }
        if (item.pressed) {
            setViewAlpha(rootLayout, opaqueAlpha);
            item.pressed = false;
        }
    }

    /**
     * The animation runs only when item.animation is set.
     */
    public void applyActionIcon() {
        if (item.animation != null) {
            applyAnimation(item.animation, getView());
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public String getDescription() {
        return description;
    }
}
