/*
 * Displays a string in a TextView held by rootLayout and passes taps to the listener as this
 * element. setModel attaches the model, then applyStyle and the setters change colour, size,
 * spacing and background, and bindData loads a background image. addToParent sets the final text,
 * padding and alignment, measures rootLayout and adds it to container; onBind later resizes the
 * TextView, which needs it already placed there. disable and enable switch the listeners together
 * with the model's pressed and autoSize flags.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;

import unnamed.WidgetModel;

/**
 * Shows a TextView inside rootLayout, and getView hands out rootLayout. Call setModel before
 * anything that reads model, because most methods dereference it without a null check.
 */
public class TextElement extends BaseElement {

    public WidgetModel model;

    /**
     * Raised by the matching setters; ImageTextElement checks them before it reapplies a text
     * colour or background colour.
     */
    public boolean backgroundSet = false;
    public boolean textColorSet = false;
    /**
     * clickable decides in addToParent and enable whether listeners are attached; selectable is
     * only stored and returned.
     */
    private boolean clickable, selectable = false;

    /**
     * Reports this element; it is attached to textView only when clickable is set.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listener.onElementClick(TextElement.this);

        }
    };

    protected TextView textView;
    public int textColor;
    /**
     * Stays -1 until setTextSize runs; until then the view keeps its own size.
     */
    public float textSize;
    private String tooltip;
    protected String text;
    /**
     * Field initialisers run after super() and before either constructor body, so this uses the
     * context field the superclass has already set.
     */
    private LinearLayout rootLayout = new LinearLayout(context);

    public TextElement(Context context) {
        super(context);

        textView = new TextView(context);
        textColor = Color.WHITE;
        textSize = -1;
        clickable = false;
    }

    /**
     * The text is kept for addToParent; the view shows nothing until then or until setText.
     */
    public TextElement(Context context, String text) {
        super(context);

        this.text = text;
        textSize = -1;
        textView = new TextView(context);
        textColor = Color.WHITE;
        clickable = false;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        textView.setTextSize(this.textSize);
    }

    /**
     * Needs model and its template, because the typeface comes from the template.
     */
    public void setTextStyle(int style) {
        textView.setTypeface(model.template.getTypeface(),
                toStyleCode(style));
    }

    /**
     * text keeps only the plain characters, so getText and a later addToParent, which sets the
     * view from text, carry no spans.
     */
    public void setSpannedText(Spanned text) {
        this.text = text.toString();
        textView.setText(text);
    }

    @Override
    public void onBind(WidgetNode node, LayoutBounds layoutBounds) {
        int width = model.resolveGridColumns(layoutBounds.rect.width());
        if (width < 0) {
            width = layoutBounds.rect.width()
                    - (model.resolveWidth(layoutBounds.rect.width()) + model
                    .resolveMarginLeft(layoutBounds.rect.width()));
        }
        int height = model.resolveGridRows(layoutBounds.rect.height());
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).width =width;
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).height = height;
        // An UNSPECIFIED spec of size 0 lets rootLayout report its natural size, so width and
        // height follow the content rather than the bounds.
        int specSize = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        rootLayout.measure(specSize, specSize);
        this.width = rootLayout.getMeasuredWidth();
        this.height = rootLayout.getMeasuredHeight();
    }

    /**
     * Call at most once per element. A second call would add textView and rootLayout to parents
     * they already have, and addView throws for that.
     */
    public void addToParent(LayoutBounds layoutBounds) {
        // A null container or text adds nothing, and the element keeps its earlier size.
        if (container == null) return;
        if (text == null) return;
        // Font weight 4 is drawn underlined through an HTML u tag, which also interprets any
        // markup in the text.
        if (model != null && model.template != null
                && model.template.getFontWeight() == 4) {
            String underlined = "<u>";
            underlined += text;
            underlined += "</u>";

            textView.setText(Html.fromHtml(underlined));

        } else {
            textView.setText(text);
        }
        // Lets the text wrap over several lines instead of running on in one.
        textView.setHorizontallyScrolling(false);
        // Clickable views get the listeners and at least defaultHeight; the rest are dimmed and
        // marked pressed, the state that disable() and enable() check.
        if (clickable) {
            textView.setOnClickListener(clickListener);
            textView.setOnTouchListener(touchListener);
            textView.setMinimumHeight(defaultHeight);
        } else {
            BaseElement.setViewAlpha(rootLayout, model.cornerRadius);
            model.pressed = true;
        }

        if (style != null) {
            textView.setPadding(style.left, style.top, style.right, style.bottom);

        } else {
            // Without a style, one pixel of padding is kept on each side.
            textView.setPadding(1, 0, 1, 0);
        }

        applyGravity();

        // A negative grid width falls back to the bounds width less resolveWidth and
        // resolveMarginLeft: bounds of 300 with 10 and 20 give 270.
        int width = model.resolveGridColumns(layoutBounds.rect.width());
        if (width < 0) {
            width = layoutBounds.rect.width()
                    - (model.resolveWidth(layoutBounds.rect.width()) + model
                    .resolveMarginLeft(layoutBounds.rect.width()));
        }
        int height = model.resolveGridRows(layoutBounds.rect.height());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                width, height);
        rootLayout.addView(textView, layoutParams);

        int specSize = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // Measuring after the add makes this.width and this.height reflect the laid-out text.
        rootLayout.measure(specSize, specSize);
        this.width = rootLayout.getMeasuredWidth();
        this.height = rootLayout.getMeasuredHeight();

        // -1 is MATCH_PARENT, so rootLayout spans the container and takes the measured height.
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(-1,
                this.height);

        containerLayoutParams.setMargins(
                model.resolveWidth(layoutBounds.rect.width()),
                model.resolveHeight(layoutBounds.rect.width()),
                model.resolveMarginLeft(layoutBounds.rect.width()),
                model.resolveMarginTop(layoutBounds.rect.width()));
        this.container.addView(rootLayout, containerLayoutParams);
    }

    public void setText(String text) {
        this.text = text;
        textView.setText(this.text);
    }

    @Override
    public void bindData(WidgetModel model) {
        // The image bytes come from the argument, and setBackgroundImage reads transition and
        // cacheKey from the field model, which becomes the argument.
        this.model = model;
        setBackgroundImage(model.signature);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * A drawable resource named by model.transition takes priority, is cached under that name, and
     * causes the bytes to be ignored. Otherwise the bytes are decoded, or an entry already cached
     * under model.cacheKey is used instead. Null bytes leave the background unchanged, and
     * failures are printed and swallowed.
     */
    public void setBackgroundImage(byte[] arrimage) {
        Drawable drawable;
        Bitmap background = null;
        int name = 0;
        if (!TextUtils.isEmpty(model.transition)) {
            name = context.getResources().getIdentifier(model.transition, "drawable",
                    context.getPackageName());
        }
        if (name > 0) {
            try {
                background = BitmapCache.getInstance(context).get(model.transition);
                if (background == null) {
                    background = BitmapFactory.decodeResource(context.getResources(), name);
                    if (background != null)
                        BitmapCache.getInstance(context).put(model.transition, background);
                }
                // A nine-patch chunk makes the background stretch by it; any other bitmap draws
                // plainly.
                drawable = android.graphics.NinePatch.isNinePatchChunk(background.getNinePatchChunk()) ?
                        new NinePatchDrawable(background, background.getNinePatchChunk(), new Rect(), null)
                        : new BitmapDrawable(background);

                this.backgroundDrawable = drawable;
                this.rootLayout.setBackgroundDrawable(drawable);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;

        }
        if (arrimage == null) {
            return;
        }
        try {
            background = BitmapCache.getInstance(context).get(model.cacheKey);
            if (background == null) {
                background = BitmapFactory.decodeByteArray(arrimage, 0, arrimage.length);
                if (background != null)
                    BitmapCache.getInstance(context).put(model.cacheKey, background);
            }
            drawable = android.graphics.NinePatch.isNinePatchChunk(background.getNinePatchChunk()) ?
                    new NinePatchDrawable(background, background.getNinePatchChunk(), new Rect(), null) :
                    new BitmapDrawable(background);
            this.backgroundDrawable = drawable;
            this.rootLayout.setBackgroundDrawable(drawable);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setLetterSpacing(float letterSpacing) {
        // setLetterSpacing exists only from API 21; older devices keep their default spacing.
        if (Build.VERSION.SDK_INT >= 21) {
            textView.setLetterSpacing(letterSpacing);
        }
    }

    public void setTooltip(String widgetTooltip) {
        this.tooltip = widgetTooltip;
    }

    /**
     * setBackgroundColor and setTextStyle read this.model, so setModel must have run. Only the
     * template comes from the argument.
     */
    public void applyStyle(WidgetModel model) {
        // Without a template, nothing is applied.
        if (model.template != null) {
            setTextColor(fixAlpha(model.template.getColor()));
            setBackgroundColor(fixAlpha(model.template.getBackgroundColor()));
            setTextSize(model.template.getFontSize());
            setTextStyle(model.template.getFontWeight());
            setLetterSpacing(model.template.getLetterSpacing());
            setLineSpacing(model.template.getLineHeight());
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    /**
     * lineSpacing is added as extra space while the current multiplier is kept; before API 16 that
     * getter is missing, so 1 is used.
     */
    public void setLineSpacing(float lineSpacing) {
        float lineSpacingMultiplier = 1;
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            lineSpacingMultiplier = textView.getLineSpacingMultiplier();
        }
        textView.setLineSpacing(lineSpacing, lineSpacingMultiplier);
    }

    /**
     * Must run before most other calls. A positive scrollOffset limits the view to that many lines
     * and ends it with an ellipsis, and a non-empty language becomes rootLayout's content
     * description.
     */
    public void setModel(WidgetModel model) {
        this.model = model;
        if (this.model.scrollOffset > 0) {
            textView.setLines(this.model.scrollOffset);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (!TextUtils.isEmpty(this.model.language))
            this.rootLayout.setContentDescription(this.model.language);
    }

    public void setTextColor(int textColor) {
        this.textColorSet = true;
        this.textColor = textColor;
        textView.setTextColor(textColor);
    }

    /**
     * The colour is stored in bgColor. A renderer takes priority and is sized with the height of
     * the last measure. Otherwise the colour is applied only when the template reports one.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundSet = true;
        this.bgColor = backgroundColor;
        if (this.model.renderer != null) {
            this.model.renderer.setHeight(this.height);
            this.backgroundDrawable = DrawableUtils.createBackground(this.model.renderer, this.bgColor);
            this.rootLayout.setBackgroundDrawable(this.backgroundDrawable);
        } else if (this.model.template.hasBackgroundColor()) {
            this.rootLayout.setBackgroundColor(this.bgColor);
        }
    }

    @Override
    public WidgetModel getData() {
        return this.model;
    }

    @Override
    public void disable() {
        // The touch and click listeners are removed regardless of clickable. The view is dimmed
        // and marked pressed, unless it already is.
        model.autoSize = false;
        textView.setOnClickListener(null);
        textView.setOnTouchListener(null);
        textView.setClickable(false);
        textView.setFocusable(false);
        if (!model.pressed) {
            BaseElement.setViewAlpha(rootLayout, model.cornerRadius);
            model.pressed = true;
        }
    }

    @Override
    public void enable() {
        model.autoSize = true;
        // Listeners come back only for clickable elements. Clearing pressed lets a later
        // disable() dim the view again.
        if (clickable) {
            textView.setOnClickListener(clickListener);
            textView.setOnTouchListener(touchListener);
            textView.setClickable(true);
            textView.setFocusable(true);
        }
        if (model.pressed) {
            BaseElement.setViewAlpha(rootLayout, opaqueAlpha);
            model.pressed = false;
        }
    }

    public String getText() {
        return this.text;
    }

    /**
     * Sets horizontal and then vertical alignment from alignX and alignY, each given as a letter
     * or a word in any case; hasFeature swaps left and right. A null alignX returns before alignY
     * is read. Example: "l" and "Bottom" without hasFeature give LEFT|BOTTOM.
     */
    public void applyGravity() {
        if (model.alignX == null)
            return;

        if (model.alignX.equalsIgnoreCase("C") ||
                model.alignX.equalsIgnoreCase("Center"))
            textView.setGravity(Gravity.CENTER);
        else if (model.alignX.equalsIgnoreCase("L") ||
                model.alignX.equalsIgnoreCase("Left")) {
            if (!hasFeature)
                textView.setGravity(Gravity.LEFT);
            else
                textView.setGravity(Gravity.RIGHT);
        } else if (model.alignX.equalsIgnoreCase("R") ||
                model.alignX.equalsIgnoreCase("Right")) {
            if (hasFeature)
                textView.setGravity(Gravity.LEFT);
            else
                textView.setGravity(Gravity.RIGHT);
        }

        if (model.alignY == null)
            return;

        // Keeping only the horizontal bits makes the new vertical choice replace any earlier one
        // rather than combine with it; an unknown alignY leaves gravity as it is.
        int horizontal = textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (model.alignY.equalsIgnoreCase("M") ||
                model.alignY.equalsIgnoreCase("Middle"))
            textView.setGravity(horizontal | Gravity.CENTER_VERTICAL);
        else if (model.alignY.equalsIgnoreCase("B") ||
                model.alignY.equalsIgnoreCase("Bottom"))
            textView.setGravity(horizontal | Gravity.BOTTOM);
        else if (model.alignY.equalsIgnoreCase("T") ||
                model.alignY.equalsIgnoreCase("Top"))
            textView.setGravity(horizontal | Gravity.TOP);
    }

    /**
     * Only reports the stored flag; nothing in this class acts on it.
     */
    public boolean isSelectable() {
        return selectable;
    }

    public String getTooltip() {
        return this.tooltip;
    }

}
