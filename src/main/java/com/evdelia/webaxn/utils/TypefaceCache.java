/*
 * Loads fonts from the app's assets under typeface/ and keeps each loaded Typeface in a static map
 * keyed by file name, so each font is read once per process. When a font cannot be loaded, the
 * default font file is used instead and cached the same way. A failed name is not stored, so it is
 * tried again on each call.
 */
package com.evdelia.webaxn.utils;

import android.graphics.Typeface;

import com.evdelia.webaxn.ui.WebAxnActivity;

import java.util.HashMap;

public class TypefaceCache
{
    private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static Typeface loadTypeface(String fontFileName)
    {
        Typeface typeface = typefaces.get(fontFileName);
        if(null == typeface)
        {
            try
            {
                typeface = Typeface.createFromAsset(WebAxnActivity.assets, "typeface/" + fontFileName);
                typefaces.put(fontFileName, typeface);
            }
            catch(Exception error)
            {

            }

            // Fall back to the bundled default font
            if(null == typeface)
            {
                // If the default font cannot be loaded either, null is returned.
                typeface = typefaces.get("MTNBrighterSans-Regular.otf");
                if(null == typeface)
                {
                    try
                    {
                        typeface = Typeface.createFromAsset(WebAxnActivity.assets, "typeface/MTNBrighterSans-Regular.otf");
                        typefaces.put("MTNBrighterSans-Regular.otf", typeface);
                    }
                    catch(Exception error)
                    {

                    }
                }
            }
        }

        return typeface;
    }
}
