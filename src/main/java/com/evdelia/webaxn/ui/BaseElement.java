/*
 * Base for UI elements that each wrap one Android view bound to a WidgetModel. The constructor
 * builds a touch listener that paints themeColor behind the touched view on press and puts back
 * the model's background on release or cancel. buildDrawable turns a model's drawable resource
 * name, embedded image bytes or template background colour into a drawable that carries a
 * themeColor layer for the pressed look. Static helpers handle alpha, rotation, alpha correction
 * of colours and typeface choice. Every constructor rewrites the static defaultHeight, offsetX and
 * offsetY, so the last element created sets them for all elements.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;

import unnamed.AnimationInfo;
import unnamed.WidgetModel;

public abstract class BaseElement {
  protected int bgColor;
  protected int fgColor;
  protected int width;
  protected int height;
  public Context context;
  /**
   * Built on the first release or cancel that finds it null, then reused on later touches rather
   * than rebuilt.
   */
  protected Drawable backgroundDrawable = null;
  public View.OnTouchListener touchListener;

  protected Insets style = null;
  /**
   * Written by each constructor as 40 density-scaled pixels, and shared by all elements.
   */
  public static int defaultHeight;
  public static int offsetX;
  public static int offsetY;
  /**
   * Alpha used to bring a dimmed view back to full opacity.
   */
  public static float opaqueAlpha = 1.0f;
  public static int styleCodeA = 76;
  public static int styleCodeB = 77;
  public static int styleCodeC = 78;
  protected ViewGroup container;
  public int mode;
  /**
   * Y position of the last ACTION_DOWN, relative to the touched view.
   */
  public float touchY = 0;
  /**
   * Background put back on release when the model's template gives no background colour. It starts
   * transparent, and setColor runs fixAlpha on any new value.
   */
  public int color;
  protected DrawableUtils.SelectionListener listener;
  /**
   * Highlight colour for pressed states, 0 until a subclass sets it.
   */
  public int themeColor;
  /**
   * Read once per instance from DrawableUtils.isRtl(). ButtonElement uses it to swap left and
   * right gravity.
   */
  public boolean hasFeature = DrawableUtils.isRtl();
  public BaseElement nextElement;
  public boolean pressed = false;

  public BaseElement(Context context) {
    // Highlights the touched view with the theme colour and restores its background on release or cancel.
    touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // These literals equal MotionEvent ACTION_DOWN, ACTION_UP and ACTION_CANCEL. Any other
        // action, such as a move, matches no branch and only returns false.
        int mActionDown = 0;
        int mActionUp = 1;
        int mActionCancel = 3;
        int action = motionEvent.getAction();
        // The colour to put back. The template's background colour, passed through fixAlpha,
        // replaces the element's own color.
        int backgoundColor = color;
        // The view's tag is read as its WidgetModel. A null tag skips every branch that depends on
        // the model.
        WidgetModel data = (WidgetModel) view.getTag();

        View mListerview = null;
        if ((data != null) && (data.template != null) && (data.template.hasBackgroundColor())) {
          backgoundColor = fixAlpha(data.template.getBackgroundColor());
        }
        if (action == mActionDown) {
          touchY = motionEvent.getY();
          // For selection values 22, 2 and 27 with listeners, the highlight goes on the cell view
          // of each listener node whose item equals this model, not on the touched view.
          if (data != null && ((data.selection == 22) || (data.selection == 2)
              || (data.selection == 27)) && data.listeners.size() > 0) {
            for (int i = 0; i < data.listeners.size(); i++) {
              WidgetNode node = data.listeners.elementAt(i);
              if (!node.item.equals(data)) {
                continue;
              }
              TextImageCell listCell = (TextImageCell) node.view;
              mListerview = listCell.getView();
              if (data.renderer != null)
                mListerview.setBackgroundDrawable(DrawableUtils.createBackground(data.renderer,
                    themeColor));
              else
                mListerview.setBackgroundColor(themeColor);
            }
          } else {
            // For selection 1 with empty content shown as a ChoiceItem, the parent view is
            // highlighted instead of the touched one.
            if ((data != null) && (data.selection == 1) && ((data.content == null)
                || (data.content.length() == 0)) && (data.view != null)
                && (data.view instanceof ChoiceItem)) {
              if (data.renderer != null) {
                Drawable draw = DrawableUtils.createBackground(data.renderer, themeColor);
                mListerview = (View) view.getParent();
                mListerview.setBackgroundDrawable(draw);
                return false;
              } else {
                mListerview = (View) view.getParent();
              }
            } else if (data != null && data.renderer != null) {
              // A model with a renderer gets a drawable built from that renderer in themeColor
              // instead of a flat colour.
              Drawable draw = DrawableUtils.createBackground(data.renderer, themeColor);
              view.setBackgroundDrawable(draw);
              return false;
            }
            // mListerview is set only by the ChoiceItem branch with no renderer. Every other case
            // paints the touched view.
            if (mListerview == null)
              view.setBackgroundColor(themeColor);
            else
              mListerview.setBackgroundColor(themeColor);
          }
        } else if (action == mActionCancel) {
          // Cancel and up restore backgrounds in the same way. Cells get their cached drawable,
          // rebuilt from the renderer with the restore colour when there is one, or else the plain
          // restore colour.
          if (data != null && ((data.selection == 22) || (data.selection == 2)
              || (data.selection == 27)) && data.listeners.size() > 0) {
            mListerview = view;
            for (int i = 0; i < data.listeners.size(); i++) {
              WidgetNode node = data.listeners.elementAt(i);
              if (!node.item.equals(data)) {
                continue;
              }
              TextImageCell listCell = (TextImageCell) node.view;
              mListerview = listCell.getView();
              if (listCell.backgroundDrawable != null) {
                try {
                  if (data.renderer != null) {
                    listCell.backgroundDrawable = DrawableUtils.createBackground(data.renderer,
                        backgoundColor);
                    mListerview.setBackgroundDrawable(listCell.backgroundDrawable);
                  } else
                    mListerview.setBackgroundDrawable(listCell.backgroundDrawable);
                } catch (OutOfMemoryError e) {
                  e.printStackTrace();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              } else {
                // A restore colour of 0 clears the background to null instead of painting a
                // transparent colour.
                if (backgoundColor == 0)
                  mListerview.setBackgroundDrawable(null);
                else
                  mListerview.setBackgroundColor(backgoundColor);
              }
            }
          } else {
            // Once cached, this drawable keeps the restore colour of the touch that built it, even
            // if the template colour changes later.
            if (backgroundDrawable != null)
              view.setBackgroundDrawable(backgroundDrawable);
            else {
              try {
                if (data != null && data.renderer != null) {
                  backgroundDrawable = DrawableUtils.createBackground(data.renderer, backgoundColor);
                  view.setBackgroundDrawable(backgroundDrawable);
                } else {
                  if (backgoundColor == 0)
                    view.setBackgroundDrawable(null);
                  else
                    view.setBackgroundColor(backgoundColor);
                }
              } catch (OutOfMemoryError e) {
                e.printStackTrace();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
          // Resets the parent that ACTION_DOWN highlighted for an empty selection-1 item.
          if ((data != null) && (data.selection == 1)) {
            if ((data.content == null) || (data.content.length() == 0)) {
              View parentView = (View) view.getParent();
              parentView.setBackgroundColor(Color.TRANSPARENT);
            }
          }
        } else if (action == mActionUp) {
          if (data != null && ((data.selection == 22) || (data.selection == 2)
              || (data.selection == 27)) && data.listeners.size() > 0) {
            mListerview = view;
            for (int i = 0; i < data.listeners.size(); i++) {
              WidgetNode node = data.listeners.elementAt(i);
              if (!node.item.equals(data)) {
                continue;
              }
              TextImageCell listCell = (TextImageCell) node.view;
              mListerview = listCell.getView();
              if (listCell.backgroundDrawable != null) {
                try {
                  if (data.renderer != null) {
                    listCell.backgroundDrawable = DrawableUtils.createBackground(data.renderer,
                        backgoundColor);
                    mListerview.setBackgroundDrawable(listCell.backgroundDrawable);
                  } else {
                    mListerview.setBackgroundDrawable(listCell.backgroundDrawable);
                  }
                } catch (OutOfMemoryError e) {
                  e.printStackTrace();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              } else {
                if (backgoundColor == 0)
                  mListerview.setBackgroundDrawable(null);
                else
                  mListerview.setBackgroundColor(backgoundColor);
              }
            }
          } else {
            if (backgroundDrawable != null)
              view.setBackgroundDrawable(backgroundDrawable);
            else {
              try {
                if (data != null && data.renderer != null) {
                  backgroundDrawable = DrawableUtils.createBackground(data.renderer, backgoundColor);
                  view.setBackgroundDrawable(backgroundDrawable);
                } else {
                  if (backgoundColor == 0)
                    view.setBackgroundDrawable(null);
                  else
                    view.setBackgroundColor(backgoundColor);
                }
              } catch (OutOfMemoryError e) {
                e.printStackTrace();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
          if ((data != null) && (data.selection == 1)) {
            if ((data.content == null) || (data.content.length() == 0)) {
              View parentView = (View) view.getParent();
              parentView.setBackgroundColor(Color.TRANSPARENT);
            }
          }
        }
        // Every path returns false, so the touch is not consumed and the view's own press and
        // click handling still runs.
        return false;
      }
    };
    this.context = context;
    float density = AppContext.getInstance(this.context).getDisplayInfo().getDensity();
    // With density 2.0, defaultHeight becomes 80. A density of 0 leaves the earlier value in
    // place.
    if (density != 0)
      defaultHeight = (int) (40 * density);
    // Both offsets are 0 multiplied by density, so they are always 0.
    offsetX = Math.round(0 * density);
    offsetY = Math.round(0 * density);
    color = Color.TRANSPARENT;
  }

  public abstract void bindData(WidgetModel data);

  public boolean isVisible() {
    return true;
  }

  public void setStyle(Insets style) {
    this.style = style;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Scales only when resize is set and a positive target is smaller than the bitmap. A 100x50
   * bitmap with target 80x40 is scaled, with target 120x60 it is used as is. A side given as 0
   * or less keeps the bitmap's own size, so target 80x0 gives 80x50. A scaled nine-patch
   * becomes a plain BitmapDrawable and loses its stretch regions.
   */
  @SuppressWarnings("deprecation")
  public Drawable bitmapToDrawable(Bitmap bitmap, int width, int height, boolean resize) {
    Drawable drawable = null;
    // Only bitmaps that carry a nine-patch chunk can become a NinePatchDrawable.
    if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
      if (resize && (((width > 0) && (width < bitmap.getWidth())) ||
          ((height > 0) && (height < bitmap.getHeight())))) {
        Bitmap temp = null;
        temp = Bitmap.createScaledBitmap(bitmap, width > 0 ? width : bitmap.getWidth(),
            height > 0 ? height : bitmap.getHeight(), false);
        drawable = new BitmapDrawable(temp);
      } else {
        // The empty Rect gives the nine-patch drawable zero padding.
        drawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
      }
    } else {
      if (resize && (((width > 0) && (width < bitmap.getWidth())) ||
          ((height > 0) && (height < bitmap.getHeight())))) {
        Bitmap temp = null;
        temp = Bitmap.createScaledBitmap(bitmap, width > 0 ? width : bitmap.getWidth(),
            height > 0 ? height : bitmap.getHeight(), false);
        drawable = new BitmapDrawable(temp);
      } else
        drawable = new BitmapDrawable(bitmap);
    }
    return drawable;
  }

  /**
   * Tries three sources in order and keeps the first that works: the drawable resource named by
   * data.transition, then the bytes in data.signature, then the template background colour. Each
   * result joins the normal image or colour with a themeColor layer through
   * DrawableUtils.createStateDrawable, and applyDescription may then wrap it. Returns null when no
   * source applies.
   */
  public Drawable buildDrawable(WidgetModel data, int width, int height, boolean resize) {
    Drawable drawable = null;
    boolean found = false;
    if ((!TextUtils.isEmpty(data.transition))) {
      int iconId = context.getResources().getIdentifier(data.transition, "drawable",
          context.getPackageName());
      // getIdentifier returns 0 when no drawable has that name, so found stays false and the byte
      // source is tried next.
      if (iconId > 0) {
        try {
          // The bitmap cache is keyed by the resource name, so a later build decodes the resource
          // only once.
          Bitmap bitmap = BitmapCache.getInstance(context).get(data.transition);
          if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
            if (bitmap != null)
              BitmapCache.getInstance(context).put(data.transition, bitmap);
          }
          Drawable color;
          if (data.renderer != null) {
            color = DrawableUtils.createBackground(data.renderer, themeColor);
          } else
            color = new ColorDrawable(themeColor);
          // If decoding gave null, bitmapToDrawable throws a NullPointerException. The handler
          // below catches it and leaves found false.
          drawable = DrawableUtils.createStateDrawable(context, bitmapToDrawable(bitmap, width, height,
              resize), color);
          if (!TextUtils.isEmpty(data.description)) {
            Drawable temp = DrawableUtils.applyDescription(context, data.transition, data
                .description, drawable);
            if (temp != null)
              drawable = temp;
          }
          // found is set only after every step has worked. Any caught error lets the next source
          // be tried.
          found = true;
        } catch (OutOfMemoryError e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    if ((!found) && (data.signature != null) && (drawable == null)) {
      try {
        // Decoded bytes are cached under data.cacheKey, so two models with the same key share one
        // bitmap.
        Bitmap bitmap = BitmapCache.getInstance(context).get(data.cacheKey);
        if (bitmap == null) {
          bitmap = BitmapFactory.decodeByteArray(data.signature, 0, data.signature.length);
          if (bitmap != null)
            BitmapCache.getInstance(context).put(data.cacheKey, bitmap);
        }
        Drawable color;
        if (data.renderer != null) {
          color = DrawableUtils.createBackground(data.renderer, themeColor);
        } else
          color = new ColorDrawable(themeColor);
        drawable = DrawableUtils.createStateDrawable(context, bitmapToDrawable(bitmap, width, height,
            resize), color);
        if (!TextUtils.isEmpty(data.description)) {
          Drawable temp = DrawableUtils.applyDescription(context, data.cacheKey, data.description,
              drawable);
          if (temp != null)
            drawable = temp;
        }
        found = true;
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The renderer path passes the raw template colour, while the plain path corrects its alpha
    // with fixAlpha first.
    if ((!found) && (data.template.hasBackgroundColor())) {
      if (data.renderer != null) {
        Drawable background = DrawableUtils.createBackground(data.renderer, data.template
            .getBackgroundColor());
        Drawable color = DrawableUtils.createBackground(data.renderer, themeColor);
        drawable = DrawableUtils.createStateDrawable(context, background, color);
        if (!TextUtils.isEmpty(data.description)) {
          // There is no image name here, so applyDescription gets a null key.
          Drawable temp = DrawableUtils.applyDescription(context, null, data.description, drawable);
          if (temp != null)
            drawable = temp;
        }
      } else {
        Drawable background = new ColorDrawable(fixAlpha(data.template.getBackgroundColor()));
        Drawable color = new ColorDrawable(themeColor);
        drawable = DrawableUtils.createStateDrawable(context, background, color);
        if (!TextUtils.isEmpty(data.description)) {
          Drawable temp = DrawableUtils.applyDescription(context, null, data.description, drawable);
          if (temp != null)
            drawable = temp;
        }
      }
    }
    return drawable;
  }

  public void setContainer(ViewGroup mContainer) {
    this.container = mContainer;
  }

  public void setBgColor(int bgColor) {
    this.bgColor = bgColor;
  }

  public void setFgColor(int fgColor) {
    this.fgColor = fgColor;
  }

  public void setColor(int color) {
    this.color = fixAlpha(color);
  }

  public void setListener(DrawableUtils.SelectionListener l) {
    listener = l;
  }

  public ImageView getImageView() {
    return null;
  }

  public View getView() {
    return null;
  }

  public void updateLayoutParams(AbsoluteLayout.LayoutParams params) {
  }

  public void applyLayoutParams(AbsoluteLayout.LayoutParams params) {
  }

  public void onBind(WidgetNode node, LayoutBounds info) {
  }

  public void onUpdate() {
  }

  public void onAttached() {
  }

  public void onDetached() {
  }

  public abstract WidgetModel getData();

  public abstract void enable();

  public abstract void disable();

  /**
   * Below Honeycomb there is no View.setAlpha. A zero-length AlphaAnimation with fillAfter holds
   * the alpha instead.
   */
  public static void setViewAlpha(View view, float alpha) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      view.setAlpha(alpha);
    } else {
      AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
      animation.setDuration(0);
      animation.setFillAfter(true);
      view.startAnimation(animation);
    }
  }

  /**
   * The change is a single jump to alpha after period milliseconds, with no fade.
   */
  public static void setAlphaDelayed(final View view, final float alpha, long period) {
    view.postDelayed(new Runnable() {
      @Override
      public void run() {
        view.setAlpha(alpha);
      }
    }, period);
  }

  /**
   * Turns the view once around its centre at a linear rate and holds the final angle. When from
   * and to are both 0, a full turn is used: 0 to 360 if right, 360 to 0 if not. Any other pair is
   * used as given, whatever right says.
   */
  public static void startRotation(View view, long duration, boolean right, float from, float to) {
    if (view != null) {
      RotateAnimation mRotateAnimation;
      if (right) {
        if ((from == 0) && (to == 0))
          mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
        else
          mRotateAnimation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
      } else {
        if ((from == 0) && (to == 0))
          mRotateAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
        else
          mRotateAnimation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
      }
      mRotateAnimation.setRepeatCount(0);
      mRotateAnimation.setDuration(duration);
      mRotateAnimation.setFillAfter(true);
      mRotateAnimation.setInterpolator(new LinearInterpolator());
      view.startAnimation(mRotateAnimation);
    }
  }

  public static void applyAnimation(AnimationInfo info, View view) {
    if (view != null) {
      // Type 7 sets the start alpha at once and jumps to the end alpha after the duration. Types 5
      // and 6 rotate with the default full-turn direction right or left. Any other type does
      // nothing.
      if (info.getType() == 7L) {
        view.setAlpha(info.getFromAlpha());
        setAlphaDelayed(view, info.getToAlpha(), info.getDuration());
      } else if (info.getType() == 5L) {
        startRotation(view, info.getDuration(), true, info.getFromDegrees(), info.getToDegrees());
      } else if (info.getType() == 6L) {
        startRotation(view, info.getDuration(), false, info.getFromDegrees(), info.getToDegrees());
      }
    }
  }

  /**
   * A non-zero colour with alpha 0 becomes opaque, so 0x00FF0000 turns into 0xFFFF0000. The value
   * 0 stays transparent, and any non-zero alpha is kept.
   */
  public static int fixAlpha(int color) {
    int alpha = Color.alpha(color);
    if ((color != 0) && (alpha == 0))
      alpha = 255;
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  // Codes 1 to 3 pass through unchanged; anything else becomes 0.
  public static int toStyleCode(int code) {
    switch (code) {
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      default:
        return 0;
    }
  }

  /**
   * Uses the same codes as toStyleCode: 1 is bold, 2 italic, 3 bold italic, and anything else
   * normal.
   */
  public static Typeface getTypeface(int code) {
    switch (code) {
      case 1: {
        return Typeface.defaultFromStyle(Typeface.BOLD);
      }
      case 2: {
        return Typeface.defaultFromStyle(Typeface.ITALIC);
      }
      case 3: {
        return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
      }
      default:
        return Typeface.defaultFromStyle(Typeface.NORMAL);
    }
  }
}
