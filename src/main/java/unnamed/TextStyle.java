/*
 * Collects a piece of text, its caption and its look: font family, typeface, size, weight, colour,
 * background colour, gravity, line height, baseline and letter spacing, plus a key. Font size,
 * weight, colour, background colour and gravity each raise a flag in their setter, and all but
 * gravity expose it through a has method, so callers can tell an explicit value, including zero,
 * from the constructor default. The Context is kept only to scale the font size when it is read.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

public class TextStyle {
    private Typeface typeface = null;
    public static float density;
    private String caption;
    private String fontFamily;
    private float fontSize;
    private float lineHeight;
    private int gravity;
    private int fontWeight;
    private boolean fontSizeSet;
    private float baseline;
    private int color;
    private boolean colorSet;
    private boolean gravitySet;
    private String text;
    private boolean fontWeightSet;
    Context context;
    public TextStyle(Context ctx,float scale) {
        context=ctx;
        text = null;
        caption = null;
        // -1 marks an unset size; getFontSize passes the raw value to scaleFontSize regardless, so
        // hasFontSize is the way to tell whether a size was set.
        fontSize = -1;
        baseline = 0;
        lineHeight = 0;
        fontWeight = 0;
        gravity = 0;
        color = 0;
        fontSizeSet = false;
        fontWeightSet = false;
        colorSet = false;
        gravitySet = false;
        // density is static, so every constructor call overwrites the one value shared by all
        // instances with its scale argument.
        density = scale;
    }

    public void setText(String text) {
        this.text = text;
    }
    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setBaseline(float baseline) {
        this.baseline = baseline;
    }
    public void setTypeface(String typefaceInfo) {
        try {
            // Empty input leaves the typeface as it was, and an exception from TypefaceCache is
            // swallowed before the assignment, also keeping the previous typeface, null by
            // default.
            if(!TextUtils.isEmpty(typefaceInfo)) {
                typeface = com.evdelia.webaxn.utils.TypefaceCache.loadTypeface(typefaceInfo);
            }
        }
        catch (Exception ex) {
        }
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setFontWeight(int fontWeight) {
        // The flag lets hasFontWeight report true for an explicit weight of 0, which the default 0
        // alone cannot show.
        fontWeightSet = true;
        this.fontWeight = fontWeight;
    }

    public boolean hasFontWeight() {
        return fontWeightSet;
    }
    public void setFontFamily(String fontFam) {
        // Non-empty input is stored as a fresh copy; null or empty input falls back to the fixed
        // name "B".
        if(!TextUtils.isEmpty(fontFam)) {
            fontFamily = new String(fontFam);
        }
        else {
            fontFamily = "B";
        }
    }
    public void setGravity(int gravity) {
        this.gravitySet = true;
        this.gravity = gravity;
    }

    public void setFontSize(int fontSize) {
        this.fontSizeSet = true;
        this.fontSize = fontSize;
    }

    public boolean hasFontSize() {
        return fontSizeSet;
    }

    public String getText() {
        return this.text;
    }
    public void setColor(int color) {
        this.colorSet = true;
        this.color = color;
    }
    public boolean hasColor() {
        return this.colorSet;
    }

    public String getCaption() {
        return caption;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public float getFontSize() {
        // Scales on every read through DrawableUtils with the stored Context; the raw value passed
        // to setFontSize is not returned anywhere.
        return com.evdelia.webaxn.utils.DrawableUtils.scaleFontSize(context,fontSize);
    }

    public int getFontWeight() {
        return fontWeight;
    }

    public int getGravity() {
        return gravity;
    }

    public int getColor() {
        return this.color;
    }
    public float getLineHeight() {
        return this.lineHeight;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    private int backgroundColor;
    private boolean backgroundColorSet;
    private float letterSpacing;
    private String key;

    public void setBackgroundColor(int backgroundColor) {
        // The flag lets hasBackgroundColor tell an explicit colour value of 0 from the unset
        // default.
        this.backgroundColorSet = true;
        this.backgroundColor = backgroundColor;
    }

    public boolean hasBackgroundColor() {
        return backgroundColorSet;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    /** Key of the capture (signature, drawing) a tap on the element starts. */
    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
