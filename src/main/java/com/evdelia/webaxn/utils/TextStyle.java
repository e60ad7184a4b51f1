package com.evdelia.webaxn.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import unnamed.UiDefaults;

/**
 * Class to store all style information of text
 * view.
 *
 * Most attributes are accessed through getter and
 * setter methods
 *
 */
public class TextStyle 
{
    private int fontWeight;
    private boolean hasShadow;
    private int shadowColor;
    private String fontFileName;
    private boolean hasAlignment;
    private int alignment;
    /**
     * Holds the unscaled size, with -1 meaning unset. getFontSize returns it scaled to the device.
     */
    public float fontSize;
    private String text;
    private int textColor;
    private boolean hasTextColor;
    private float letterSpacing;
    private float lineSpacing;
    private boolean hasFontSize;
    private float defaultSize;

    Context context;

    /**
     * Constructor
     */
    public TextStyle(Context context, float defaultSize)
    {  
    	this.context = context;
        // -1 marks an unset weight, size or alignment. The has* flags record whether a setter has
        // run.
        fontWeight = -1;
        fontSize = -1;
        textColor = Color.BLACK;
        hasTextColor = false;
        shadowColor = Color.TRANSPARENT;
        alignment = -1;
        hasShadow = false;
        hasFontSize = false;
        hasAlignment = false;
        // Because this default is non-empty, getTypeface consults the app settings only after
        // setFontFileName clears the name.
        fontFileName = "MTNBrighterSans-Regular.otf";
        this.defaultSize = defaultSize;
    }

    /**
     * Method to set font size of the string;
     * -1 falls back to the app setting, then to the default
     *
     * @param size
     *            - size of font
     */
    public void setFontSize(int size)
    {
        // Fallback chain: the explicit size, then the app font size, then the app default, then
        // UiDefaults.textSizeSmall. For example, setFontSize(-1) with the app size at -1 and the
        // default at 14 gives 14.
        int result = -1 == size ? AppSettings.getInstance(context).getFontSize() : size;
        result = -1 == result  ? AppSettings.getInstance(context).getDefaultFontSize() : result;
        result = -1 == result ? UiDefaults.textSizeSmall : result;

        // Set even when the size came from a fallback, so it means "setter called", not "caller
        // chose a size".
        hasFontSize = true;
        fontSize = result;
    }

    /**
     * Method to set alignment of the string;
     * -1 falls back to the app setting, then to 0
     * 
     * @param alignment
     *            - alignment of the text
     */
    public void setAlignment(int alignment)
    {
        int result = -1 == alignment ? AppSettings.getInstance(context).getAlignment() : alignment;
        result = -1 == result  ? AppSettings.getInstance(context).getDefaultAlignment() : result;
        // 0 is the final fallback, so alignment is never left at -1 once this setter runs.
        result = -1 == result ? 0 : result;

        hasAlignment = true;
        this.alignment = result;
    }

    /**
     * Method to set text color
     * @param textColor
     *            - this is text color
     */
    public void setTextColor(int textColor)
    {
        this.textColor = com.evdelia.webaxn.ui.BaseElement.fixAlpha(textColor);
        hasTextColor = true;
    }

    /**
     * Method to set line spacing
     * @param spacing - Line spacing value
     */
    public void setLineSpacing(float spacing)
    {
        float value = -1 == spacing ? AppSettings.getInstance(context).getLineSpacing() : spacing;
        // There is no constant fallback here. If both settings return -1, the spacing stays -1.
        value = -1 == value ? AppSettings.getInstance(context).getDefaultLineSpacing() : value;
        lineSpacing = value;
    }

    /**
     * Method to set letter spacing
     * @param spacing - Letter space value
     */
    public void setLetterSpacing(float spacing)
    {
        float value = -1 == spacing ? AppSettings.getInstance(context).getLetterSpacing() : spacing;
        // Same chain as line spacing, and it can also end at -1.
        value = -1 == value ? AppSettings.getInstance(context).getDefaultLetterSpacing() : value;
        letterSpacing = value;
    }

    /**
     * Method to set font file name for string
     * @param fileName
     *            - this is font file name, font file
     *            should be present in the assets folder
     */
    public void setFontFileName(String fileName)
    {
        fontFileName = fileName;
    }

    /**
     * Method to set text string
     *
     * @param value
     *            - this is text string
     */
    public void setText(String value)
    {
        if(false == TextUtils.isEmpty(value))
        {
            // Empty and null are both stored as null, so getText never returns an empty string.
            text = new String(value);
        }
        else
        {
            text = null;
        }
    }

    /**
     * Method to set text shadow color
     * @param color
     *            - shadow color
     */
    public void setShadowColor(int color)
    {
        // Setting a colour also turns the shadow on. Call setShadow(false) afterwards to keep it
        // off.
        hasShadow = true;
        shadowColor = com.evdelia.webaxn.ui.BaseElement.fixAlpha(color);
    }

    /**
     * Method to enable shadow
     * @param val
     *            - true if shadow is enabled else false
     */
    public void setShadow(boolean val)
    {
        hasShadow = val;
    }

    /**
     * Method to get font size
     * @return float font size
     */
    public float getFontSize()
    {
    	// Scaling is applied on every call, while fontSize itself stays unscaled.
    	return DrawableUtils.scaleFontSize(this.context, this.fontSize);
    }

    /**
     * Method to get text color
     * @return Integer text color
     */
    public int getTextColor()
    {
        return textColor;
    }

    /**
     * Method to check is text color is set.
     * @return boolean
     */
    public boolean hasTextColor()
    {
        return hasTextColor;
    }

    /**
     * Method to get alignment
     * @return Integer alignment
     */
    public int getAlignment()
    {
        return alignment;
    }

    /**
     * Method to check if font size is set.
     * @return boolean
     */
    public boolean hasFontSize()
    {
        return hasFontSize;
    }

    /**
     * Method to check if alignment is set.
     * @return boolean
     */
    public boolean hasAlignmentSet()
    {
        return hasAlignment;
    }

    /**
     * Method to mark whether text color is set
     * @param set
     *            - true if text color is set
     */
    public void setHasTextColor(boolean set)
    {
        hasTextColor = set;
    }

    /**
     * Method to get font file name.
     * @return String font file name
     */
    public String getFontFileName()
    {
        return fontFileName;
    }

    /**
     * Method to check if text shadow is enabled or not
     * 
     * @return TRUE if text shadow is enabled else FALSE
     */
    public boolean hasShadow()
    {
        return hasShadow;
    }

    /**
     * Method to get text shadow color value
     * 
     * @return Text shadow color value
     */
    public int getShadowColor()
    {
        return shadowColor;
    }

    /**
     * Method to get text string
     * 
     * @return Text string
     */
    public String getText()
    {
        return text;
    }

    /**
     * Method to get Typeface from font file name
     */
    public Typeface getTypeface()
    {
        if(true == TextUtils.isEmpty(fontFileName))
        {
            // The resolved name is written back into fontFileName, so later calls and
            // getFontFileName return the name taken from the settings.
            fontFileName = AppSettings.getInstance(context).getFontFileName();
            if(true == TextUtils.isEmpty(fontFileName))
            {
                fontFileName = AppSettings.getInstance(context).getDefaultFontFileName();
            }
        }
        if(false == TextUtils.isEmpty(fontFileName))
        {
            try
            {
                return TypefaceCache.loadTypeface(fontFileName);
            }
            catch (Exception error)
            {
                // Any load failure yields null, so callers must cope with a missing typeface.
                return null;
            }
        }
        return null;
    }

    /**
     * Method to get letter spacing
     * @return Float letter space value
     */
    public float getLetterSpacing()
    {
        return letterSpacing;
    }

    /**
     * Method to get line spacing
     * @return Float line space value
     */
    public float getLineSpacing()
    {
        return lineSpacing;
    }
}
