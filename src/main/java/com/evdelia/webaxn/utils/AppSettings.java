package com.evdelia.webaxn.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store, kept in SharedPreferences. One instance for the process.
 */
public class AppSettings {

    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("webaxn_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    // ---- transport ----

    // ---- widgets ----
    // The look of page elements, set by the server as properties (-1 or null when unset); the
    // getDefault* values are the app's own, which a "default" + name property overrides.

    /** Colour of a pressed element, "#RRGGBB" or "#AARRGGBB"; half-transparent grey when unset. */
    public int getThemeColor() {
        return colorProperty("themecolor", 0x80808080);
    }

    public int getFontSize() {
        return (int) numberProperty("fontsize");
    }

    public int getDefaultFontSize() {
        return (int) numberProperty("defaultfontsize", unnamed.UiDefaults.textSizeSmall);
    }

    /** Text alignment code of labels. */
    public int getAlignment() {
        return (int) numberProperty("alignment");
    }

    public int getDefaultAlignment() {
        return (int) numberProperty("defaultalignment", 0);
    }

    /** Font style code: 1 bold, 2 italic, 3 bold italic, 4 underline. */
    public int getFontStyle() {
        return (int) numberProperty("fontstyle");
    }

    public int getDefaultFontStyle() {
        return (int) numberProperty("defaultfontstyle", 0);
    }

    public float getLineSpacing() {
        return numberProperty("linespacing");
    }

    public float getDefaultLineSpacing() {
        return numberProperty("defaultlinespacing", 0);
    }

    public float getLetterSpacing() {
        return numberProperty("letterspacing");
    }

    public float getDefaultLetterSpacing() {
        return numberProperty("defaultletterspacing", 0);
    }

    /** Font file in assets/typeface. */
    public String getFontFileName() {
        return getProperty("fontfile");
    }

    public String getDefaultFontFileName() {
        String name = getProperty("defaultfontfile");
        return name != null ? name : "MTNBrighterSans-Regular.otf";
    }

    /** "true" when list cells colour their first line with getPrimaryTextColor. */
    public String getPrimaryTextColorFlag() {
        return getProperty("primarytextcolorflag");
    }

    /** "true" when list cells colour their other lines with getSecondaryTextColor. */
    public String getSecondaryTextColorFlag() {
        return getProperty("secondarytextcolorflag");
    }

    public int getPrimaryTextColor() {
        return colorProperty("primarytextcolor", android.graphics.Color.BLACK);
    }

    public int getSecondaryTextColor() {
        return colorProperty("secondarytextcolor", android.graphics.Color.DKGRAY);
    }

    private float numberProperty(String key) {
        return numberProperty(key, -1);
    }

    private float numberProperty(String key, float unset) {
        try {
            String value = getProperty(key);
            return value == null ? unset : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return unset;
        }
    }

    private int colorProperty(String key, int unset) {
        try {
            String value = getProperty(key);
            return value == null ? unset : android.graphics.Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return unset;
        }
    }

    /** Same as the transport section's getProperty (only one is kept at merge). */
    public String getProperty(String key) {
        return prefs.getString("property." + key, null);
    }

    // ---- activity ----

    // ---- device ----

}
