/*
 * Fills user values into a text by scanning it for pairs of percent signs.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * Expands "%name%" placeholders in a text with the user's values (UserInfo.lookupValue).
 */
public class TemplateUtils {

    /**
     * Replaces each "%name%" whose name has a user value; other text, and placeholders without a
     * value, stay as written. Null gives null.
     */
    public static String expand(Context context, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (pos < text.length()) {
            int start = text.indexOf('%', pos);
            int end = start == -1 ? -1 : text.indexOf('%', start + 1);
            // When no closing '%' is left, the loop stops and the rest of the text is copied
            // unchanged after it.
            if (end == -1) {
                break;
            }
            String value = UserInfo.lookupValue(context, text.substring(start + 1, end));
            if (value != null) {
                out.append(text, pos, start).append(value);
                pos = end + 1;
            } else {
                // Keeps the text up to the second '%' and restarts there, so that sign can open
                // the next placeholder. In "10% and %email%", the pair around " and " has no
                // value, so that text stays; then "%email%" is replaced.
                out.append(text, pos, end);
                pos = end;
            }
        }
        return out.append(text.substring(pos)).toString();
    }
}
