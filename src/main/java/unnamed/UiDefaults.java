/*
 * Shared static defaults for typeface, text sizes and control dimensions; the fields are public
 * and mutable, so any change reaches every reader.
 */
package unnamed;

import android.graphics.Typeface;

public class UiDefaults {
	public static Typeface defaultTypeface = Typeface.DEFAULT;
	
	public static int textSizeSmall = 15;
	public static int textSizeMedium = 18;
	public static int textSizeLarge = 20;
	public static int iconSize = 25;
	public static int buttonHeight = 25;
	public static int spacing = 10;
	public static int inputHeight = 50;
}
