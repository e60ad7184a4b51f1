/*
 * Wraps a single-line Button, ellipsized at the end, that is bound to a WidgetModel. The
 * constructor sets the button's text, elevation and content description, and takes themeColor from
 * the app settings. bindData sets the background through buildDrawable, then refreshData either
 * wires up clicks or dims the button. onBind and onAttached both size the button from grid
 * settings or its measured text, and onAttached also applies padding and adds the button to the
 * container, so setContainer must be called first. enable and disable switch clickability and
 * alpha, and data.pressed records whether the dimmed alpha is already applied.
 */
package com.evdelia.webaxn.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;

import unnamed.WidgetModel;

public class ButtonElement extends BaseElement {
  private Button button;
  public int minHeight;
  /**
   * Static, so each new ButtonElement overwrites it with its own density.
   */
  public static int horizontalPadding;
  private WidgetModel data;
  private LayoutBounds layoutInfo;

  public ButtonElement(Context context, WidgetModel data, LayoutBounds layoutInfo) {
    super(context);
    this.data = data;
    this.layoutInfo = layoutInfo;
    minHeight = (int) (40 * data.density);
    // With density 1.5, minHeight becomes 60 and horizontalPadding 9, both truncated by the int
    // cast.
    horizontalPadding = (int) (6 * data.density);
    button = new Button(context);
    button.setText(data.content);
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setSingleLine();
    if (this.data.dimension != null) {
      android.support.v4.view.ViewCompat.setElevation(button, this.data.dimension.getScale());
    }
    if (!TextUtils.isEmpty(this.data.language))
      button.setContentDescription(this.data.language);
    this.themeColor = fixAlpha(AppSettings.getInstance(context).getThemeColor());
  }

  /**
   * When hasFeature is set, left and right are swapped. Values other than the listed names leave
   * the params' gravity unchanged.
   */
  private void applyGravity(LinearLayout.LayoutParams mParams) {
    if (data.alignX != null) {
      if ((data.alignX.equalsIgnoreCase("C")) || (data.alignX.equalsIgnoreCase("Center")))
        mParams.gravity = Gravity.CENTER;
      else if ((data.alignX.equalsIgnoreCase("L")) || (data.alignX.equalsIgnoreCase("Left"))) {
        if (hasFeature)
          mParams.gravity = Gravity.RIGHT;
        else
          mParams.gravity = Gravity.LEFT;
      } else if ((data.alignX.equalsIgnoreCase("R")) || (data.alignX.equalsIgnoreCase("Right"))) {
        if (!hasFeature)
          mParams.gravity = Gravity.RIGHT;
        else
          mParams.gravity = Gravity.LEFT;
      }
    }
  }

  public void setTextSize(float textSize) {
    button.setTextSize(textSize);
  }

  public void setFontStyle(int style) {
    // Style codes outside 1 to 3 become 0, which is the normal style.
    button.setTypeface(data.template.getTypeface(), TextElement.toStyleCode(style));
  }

  @Override
  public void onBind(WidgetNode node, LayoutBounds info) {
    String cols = data.gridColumns;
    int gridWidth = -2;
    // Grid columns are used unless they are absent or "equal". A negative result falls back to the
    // bounds width minus resolveWidth plus resolveMarginLeft, so a width of 300 with 10 and 20
    // gives 270.
    if ((cols != null) && (!data.gridColumns.equalsIgnoreCase("equal")))
      gridWidth = data.resolveGridColumns(layoutInfo.rect.width());
    if (gridWidth < 0) {
      gridWidth = layoutInfo.rect.width() - (data.resolveWidth(layoutInfo.rect.width()) + data
          .resolveMarginLeft(layoutInfo.rect.width()));
    }
    // The template's text colour is applied only when the model has a cache key or a template
    // background.
    if ((data.template != null) && ((data.cacheKey != null) || (data.template
        .hasBackgroundColor()))) {
      if (data.template.hasColor())
        setFgColor(fixAlpha(data.template.getColor()));
    }

    int gridHeight = -2;
    if (data.gridRows != null) {
      int screenHeight =
          AppContext.getInstance(context).getDisplayInfo().getHeight();
      // Grid rows are resolved against the full screen height, not the bounds height.
      gridHeight = data.resolveGridRows(screenHeight);
    }

    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    button.measure(unspecified, unspecified);
    width = button.getMeasuredWidth() + horizontalPadding;
    height = button.getMeasuredHeight();
    // The measured width survives only when even the fallback above is negative, because gridWidth
    // is replaced whenever it is below 0.
    width = gridWidth < 0 ? width : gridWidth;
    height = gridHeight < 0 ? height : gridHeight;
    // A height below minHeight forces the button to minHeight and measures it again. So a grid
    // height of 30 with a minHeight of 60 ends at the remeasured height.
    if (height < minHeight) {
      button.setHeight(minHeight);
      button.measure(unspecified, unspecified);
      height = button.getMeasuredHeight();
    }
    LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(width, height);
    // setMargins takes left, top, right and bottom, so these four resolved values fill those slots
    // in that order, each computed from info's width.
    mParams.setMargins(data.resolveWidth(info.rect.width()), data.resolveHeight(info.rect
        .width()), data.resolveMarginLeft(info.rect.width()), data.resolveMarginTop(info.rect
        .width()));
    applyGravity(mParams);
    button.setLayoutParams(mParams);
  }

  @TargetApi(21)
  public void setLetterSpacing(float spacing) {
    // setLetterSpacing exists only from API 21. On older versions the call is skipped.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
      button.setLetterSpacing(spacing);
  }

  @Override
  public void setBgColor(int bgColor) {
    super.setBgColor(bgColor);
  }

  @Override
  public void setFgColor(int fgColor) {
    super.setFgColor(fgColor);
    button.setTextColor(fgColor);
  }

  public void setBackground(WidgetModel data) {
    // A size of 0 with resize off keeps the bitmap at its own size. A null result leaves the
    // current background in place.
    Drawable drawable = buildDrawable(data, 0, 0, false);
    if (drawable != null) {
      button.setBackground(drawable);
    }
  }

  @Override
  public void bindData(WidgetModel data) {
    if (data == null)
      return;
    setBackground(data);
    refreshData(data);
  }

  public void refreshData(WidgetModel data) {
    this.data = data;
    // When autoSize is false, the button is made unclickable and dimmed to the alpha held in
    // data.cornerRadius. pressed records that the dimming was done.
    if (this.data.autoSize)
      button.setOnClickListener(clickListener);
    else {
      button.setClickable(false);
      BaseElement.setViewAlpha(button, this.data.cornerRadius);
      this.data.pressed = true;
    }
  }

  @Override
  public void onAttached() {
    // Does nothing until setContainer has been called. Sizing uses the layoutInfo from the
    // constructor, not bounds passed at bind time.
    if (container != null) {
      if (style != null) {
        // Each non-zero side of the style replaces that padding. A side of 0 keeps the button's
        // current padding.
        int left = style.left != 0 ? style.left : button.getPaddingLeft();
        int top = style.top != 0 ? style.top : button.getPaddingTop();
        int right = style.right != 0 ? style.right : button.getPaddingRight();
        int bottom = style.bottom != 0 ? style.bottom : button.getPaddingBottom();
        button.setPadding(left, top, right, bottom);
      }
      String cols = data.gridColumns;
      int gridWidth = -2;
      if ((cols != null) && (!data.gridColumns.equalsIgnoreCase("equal")))
        gridWidth = data.resolveGridColumns(layoutInfo.rect.width());
      if (gridWidth < 0) {
        gridWidth = layoutInfo.rect.width() - (data.resolveWidth(layoutInfo.rect.width()) + data
            .resolveMarginLeft(layoutInfo.rect.width()));
      }
      if ((data.template != null) && ((data.cacheKey != null) || (data.template
          .hasBackgroundColor()))) {
        if (data.template.hasColor())
          setFgColor(fixAlpha(data.template.getColor()));
      }

      int gridHeight = -2;
      if (data.gridRows != null) {
        int screenHeight =
            AppContext.getInstance(context).getDisplayInfo().getHeight();
        gridHeight = data.resolveGridRows(screenHeight);
      }

      int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      button.measure(unspecified, unspecified);
      width = button.getMeasuredWidth() + horizontalPadding;
      height = button.getMeasuredHeight();
      width = gridWidth < 0 ? width : gridWidth;
      height = gridHeight < 0 ? height : gridHeight;
      if (height < minHeight) {
        button.setHeight(minHeight);
        button.measure(unspecified, unspecified);
        height = button.getMeasuredHeight();
      }
      LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(width, height);
      mParams.setMargins(data.resolveWidth(layoutInfo.rect.width()), data.resolveHeight(layoutInfo
          .rect.width()), data.resolveMarginLeft(layoutInfo.rect.width()), data.resolveMarginTop
          (layoutInfo.rect.width()));
      applyGravity(mParams);
      button.setLayoutParams(mParams);
      // addView throws if the button already has a parent, so this must run only once while the
      // button is attached.
      container.addView(button);
      container.invalidate();
    }
  }

  public void applyEntryAnimation() {
    if (data.animation != null)
      applyAnimation(data.animation, getView());
  }

  @Override
  public View getView() {
    return button;
  }

  @Override
  public WidgetModel getData() {
    return data;
  }

  @Override
  public void disable() {
    data.autoSize = false;
    button.setClickable(false);
    button.setOnClickListener(null);
    button.setFocusable(false);
    // pressed stops the dimmed alpha from being applied a second time.
    if (!data.pressed) {
      BaseElement.setViewAlpha(button, data.cornerRadius);
      data.pressed = true;
    }
  }

  @Override
  public void enable() {
    data.autoSize = true;
    // The click listener and focus are put back only when the button is not clickable at that
    // moment.
    if (!button.isClickable()) {
      button.setClickable(true);
      button.setOnClickListener(clickListener);
      button.setFocusable(true);
    }
    if (data.pressed) {
      BaseElement.setViewAlpha(button, opaqueAlpha);
      data.pressed = false;
    }
  }

  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // listener is read when the click happens, so setListener must have been called before the
      // first click.
      listener.onElementClick(ButtonElement.this);
    }
  };
}
