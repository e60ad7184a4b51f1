/*
 * Holds process-wide static flags that the activity and the command handlers read and write
 * between calls, next to stateless helpers. The UI helpers build drawables, colour lists and
 * gravities from a renderer's or page's settings, and formatLabel and applyParam push values into
 * page widgets. The text helpers form a chain: parseParams splits a command query, resolveAction
 * expands "$field$" templates by calling resolveTemplate for each field, and encodeParams and
 * extractQueryString wrap a query for storage. resetState clears the session flags, and release
 * adds releaseCommands so each command handler drops its hold on the activity.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.widgeconsumer.R;

/**
 * The app's shared static state and helpers: actions, permissions, dialogs and drawables.
 */
public class DrawableUtils {

    /** A deep link's query ("&k=v"), appended once to the next page POST while hasExtraParams is set. */
    public static String extraParams;
    public static boolean hasExtraParams;
    /** Sends the x-device-ip header (page requests of actionType 4, every image POST). */
    public static boolean sendDeviceIp;

    /** What a page element tells the page about the user's input. */
    public interface SelectionListener {
        /** The element was tapped (button, image, text, list cell, slider, list entry, drop-down). */
        void onElementClick(com.evdelia.webaxn.ui.BaseElement element);

        /** A tapped element that is not clickable itself but has a format (action) set. */
        void onModelClick(unnamed.WidgetModel model);

        /** An option with this value was chosen in a check group, radio group or drop-down. */
        void onItemSelected(com.evdelia.webaxn.ui.BaseElement element, String value, unnamed.WidgetModel model);

        /** The checked state of a check group or radio group changed. */
        void onStateChanged(com.evdelia.webaxn.ui.BaseElement element);

        /** A check group in "VALIDATE" mode was checked (true) or unchecked (false). */
        void onValidate(boolean checked, unnamed.WidgetModel model);

        /** A check group's script to run when it is checked or unchecked. */
        void runScript(String script, unnamed.WidgetModel model);

        /** The element's input got the focus. */
        void onElementFocused(unnamed.WidgetModel model);

        /** A page event ("leftswipe", "rightswipe") happened; action is the page's action for it. */
        void onEvent(unnamed.ViewModel page, String action, unnamed.AppBundle bundle);
    }

    /** Shows text in the page's label whose id (url) is labelName. */
    public static void formatLabel(String text, String labelName, unnamed.ViewModel page) {
        // A null page or a missing label leaves everything unchanged, without an error.
        unnamed.WidgetModel label = page == null ? null : page.findWidget(labelName, null);
        if (label != null) {
            // The model's content changes even when the view is of another type or absent, so the
            // text is kept in the model either way.
            label.content = text;
            if (label.view instanceof com.evdelia.webaxn.ui.TextElement) {
                ((com.evdelia.webaxn.ui.TextElement) label.view).setText(text);
            } else if (label.view instanceof com.evdelia.webaxn.ui.TextImageCell) {
                ((com.evdelia.webaxn.ui.TextImageCell) label.view).setText(text);
            }
        }
    }

    /** True when the layout runs right to left (the default locale is an RTL language). */
    public static boolean isRtl() {
        // Reads the default locale on every call, so a locale change applies from the next call.
        return android.text.TextUtils.getLayoutDirectionFromLocale(java.util.Locale.getDefault())
                == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    /** The renderer's shape filled with color, with its border. */
    public static android.graphics.drawable.Drawable createBackground(unnamed.WidgetRenderer renderer, int color) {
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setColor(color);
        // A negative cornerRadius rounds the ends fully: with height 40 the radius becomes 20,
        // giving a pill shape.
        shape.setCornerRadius(renderer.cornerRadius < 0 ? renderer.height / 2f : renderer.cornerRadius);
        // A border is drawn only for widths above zero; zero or a negative width leaves the shape
        // without a stroke.
        if (renderer.borderWidth > 0) {
            shape.setStroke(renderer.borderWidth, renderer.borderColor);
        }
        return shape;
    }

    /** The background as it is, and the highlight while the element is pressed or focused. */
    public static android.graphics.drawable.Drawable createStateDrawable(android.content.Context context,
            android.graphics.drawable.Drawable background, android.graphics.drawable.Drawable highlight) {
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        // StateListDrawable uses the first entry whose states match. Pressed and focused therefore
        // come before the empty set, which matches every state and must stay last as the fallback.
        states.addState(new int[]{android.R.attr.state_pressed}, highlight);
        states.addState(new int[]{android.R.attr.state_focused}, highlight);
        states.addState(new int[]{}, background);
        return states;
    }

    /**
     * The drawable with the description written over its centre, in white. key names the image
     * (null for a plain colour); null when there is nothing to draw.
     */
    public static android.graphics.drawable.Drawable applyDescription(android.content.Context context, String key,
            final String description, android.graphics.drawable.Drawable drawable) {
        // A null drawable or an empty description gives null rather than the bare drawable, so the
        // caller has to keep its own drawable in that case.
        if (drawable == null || android.text.TextUtils.isEmpty(description)) {
            return null;
        }
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(android.graphics.Color.WHITE);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // 14 sp in pixels: with scaledDensity 3 the text size is 42 px, following the user's font
        // scale.
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        android.graphics.drawable.Drawable text = new android.graphics.drawable.Drawable() {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                android.graphics.Rect b = getBounds();
                // The baseline is set so the glyphs sit centred vertically. Ascent is negative, so
                // with ascent -30 and descent 8 the baseline lies 11 px below the centre.
                canvas.drawText(description, b.exactCenterX(), b.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                // Alpha and colour filter go to the paint, so fading the layered drawable fades
                // the text too.
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(android.graphics.ColorFilter filter) {
                paint.setColorFilter(filter);
            }

            @Override
            public int getOpacity() {
                // Only the glyph pixels are painted, so the layer is translucent.
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
        // Layers draw in array order, so the text is painted over the image; the layer drawable
        // gives both layers its own bounds.
        return new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{drawable, text});
    }

    /**
     * Colours by state: onColor in the given state, otherColor (unless -1) while pressed, and
     * offColor otherwise.
     */
    public static android.content.res.ColorStateList createColorStateList(int state, int onColor, int otherColor, int offColor) {
        // Without otherColor the list has two entries: state gets onColor, and everything else,
        // pressed included, gets offColor.
        if (otherColor == -1) {
            return new android.content.res.ColorStateList(new int[][]{{state}, {}}, new int[]{onColor, offColor});
        }
        // ColorStateList takes the first matching spec, so the order matters. An element that is
        // both in state and pressed shows onColor, pressed alone shows otherColor, and the empty
        // spec at the end catches the rest.
        return new android.content.res.ColorStateList(new int[][]{{state}, {android.R.attr.state_pressed}, {}},
                new int[]{onColor, otherColor, offColor});
    }

    /** The scale type at this index of ImageView.ScaleType (the order of the scaleType attribute); FIT_CENTER when out of range. */
    public static android.widget.ImageView.ScaleType toScaleType(int index) {
        android.widget.ImageView.ScaleType[] types = android.widget.ImageView.ScaleType.values();
        // Index -1, or any index past the last constant, falls back to FIT_CENTER instead of
        // throwing.
        return index >= 0 && index < types.length ? types[index] : android.widget.ImageView.ScaleType.FIT_CENTER;
    }

    /** The label's own text style, or null when the label follows the element (its width follows the image). */
    public static Object getLabelStyle(unnamed.WidgetModel model) {
        return model.baseStyle;
    }

    /** Gravity of alignX (L, C, R; left and right swap when rtl) and alignY (T, M, B). */
    public static int toGravity(String alignX, String alignY, boolean rtl) {
        // An unknown or null alignX keeps the start side: LEFT, or RIGHT when rtl.
        int horizontal = rtl ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT;
        if ("C".equalsIgnoreCase(alignX) || "Center".equalsIgnoreCase(alignX)) {
            horizontal = android.view.Gravity.CENTER_HORIZONTAL;
        } else if ("R".equalsIgnoreCase(alignX) || "Right".equalsIgnoreCase(alignX)) {
            // Right means the end side, so in RTL layouts it becomes LEFT; Center is the same
            // either way.
            horizontal = rtl ? android.view.Gravity.LEFT : android.view.Gravity.RIGHT;
        }
        // An unknown or null alignY stays at TOP.
        int vertical = android.view.Gravity.TOP;
        if ("M".equalsIgnoreCase(alignY) || "Middle".equalsIgnoreCase(alignY)) {
            vertical = android.view.Gravity.CENTER_VERTICAL;
        } else if ("B".equalsIgnoreCase(alignY) || "Bottom".equalsIgnoreCase(alignY)) {
            vertical = android.view.Gravity.BOTTOM;
        }
        // Both flags combine into one gravity: ("R", "B", false) gives RIGHT | BOTTOM, and ("R",
        // "M", true) gives LEFT | CENTER_VERTICAL.
        return horizontal | vertical;
    }

    /** Opens the soft keyboard on the field. */
    public static void showKeyboard(android.content.Context context, unnamed.WidgetModel model, android.widget.EditText field) {
        // Focus comes first because the input method shows the keyboard for the focused view;
        // without it, showSoftInput can do nothing.
        field.requestFocus();
        android.view.inputmethod.InputMethodManager input = (android.view.inputmethod.InputMethodManager) context
                .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            // SHOW_IMPLICIT is a request, and the system may decline it.
            input.showSoftInput(field, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** The whole stream as UTF-8 text. */
    public static String readAll(java.io.InputStream in) throws java.io.IOException {
        // Bytes are collected whole and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 4096-byte reads still decodes correctly. The stream is left open;
        // closing it is the caller's job.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    /** Density-independent pixels to pixels on this screen. */
    public static int toPixels(int dp) {
        // Uses the system density, so no context is needed. The cast truncates: 10 dp at density
        // 2.625 gives 26 px, not 27.
        return (int) (dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A font size of the page (sp) for this screen: on tablets (smallest width 600 dp or more) it
     * is half as large again. Unset sizes (-1 or less) stay as they are.
     */
    public static float scaleFontSize(android.content.Context context, float size) {
        // Zero and negative sizes mark unset values and pass through unscaled, so the tablet
        // factor never turns them into a size.
        if (size <= 0) {
            return size;
        }
        // On a tablet, 12 sp becomes 18 sp; on phones the size is returned as given.
        return AppContext.getInstance(context).getDisplayInfo().isTablet() ? size * 1.5f : size;
    }

    /** The page engine of the running activity, for the screens it opens (crop). */
    public static unnamed.PageLoader pageLoader;

    /** Receives the answer to a permission request. */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /** Told which callback waits for the answer to the permission request just made. */
    public interface PermissionRequestListener {
        void onRequest(PermissionCallback callback);
    }

    /** The running WebAxnActivity, null once it is destroyed. */
    public static Activity activity;
    /** Set while a permission request is on screen, so resuming from it does not restart. */
    public static boolean permissionRequested;
    /** False makes the next app-scheme link only set schemeName, without running its action. */
    public static boolean schemeHandlingEnabled = true;
    /**
     * resetState clears it and turns schemeHandlingEnabled back on.
     */
    public static String schemeName;
    /** Set while a camera, crop or other app's screen is open over the activity. */
    public static boolean externalActivityOpen;
    /**
     * Of inBackground, destroyed, skipResumeCheck and restarted, resetState clears only
     * skipResumeCheck; the others keep their values.
     */
    public static boolean inBackground;
    public static boolean destroyed;
    public static boolean skipResumeCheck;
    public static boolean restarted;
    public static ProgressDialog progressDialog;
    /**
     * Holds the last dialog that showAlert opened; each call replaces the reference without
     * dismissing the earlier dialog.
     */
    public static AlertDialog alertDialog;

    /** Shows message with one button that closes it. */
    public static void showAlert(Context context, String message, String button, boolean cancelable) {
        // The builder needs a context that can show windows, such as the activity; an application
        // context fails when the dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // A null listener makes the button only dismiss the dialog.
        builder.setPositiveButton(button, null);
        builder.setCancelable(cancelable);
        alertDialog = builder.show();
    }

    /** Shows the message the server set under key (AppSettings property); nothing when it has none. */
    public static void showMessage(Context context, String key) {
        // A missing property (null) and an empty one both skip the dialog through isEmpty.
        String message = AppSettings.getInstance(context).getProperty(key);
        if (!TextUtils.isEmpty(message)) {
            showAlert(context, message, context.getString(R.string.ok), true);
        }
    }

    /** Removes notification id from the status bar, or every notification of the app when all. */
    public static void cancelNotification(Context context, int id, boolean all) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When all is set, id is ignored.
        if (all) {
            manager.cancelAll();
        } else {
            manager.cancel(id);
        }
    }

    /** Forgets the state of the current session: the app link, its query and the pending screens. */
    public static void resetState() {
        // Only the session flags and the deep-link query are cleared; activity, the dialogs,
        // groups and the mode flags keep their values.
        hasExtraParams = false;
        extraParams = null;
        schemeName = null;
        schemeHandlingEnabled = true;
        permissionRequested = false;
        externalActivityOpen = false;
        skipResumeCheck = false;
    }

    /** Drops what is kept for the activity when it is destroyed. */
    public static void release(Context context) {
        // Session state is cleared before the handlers are released.
        resetState();
        releaseCommands(context);
    }

    /** Drops the command handlers that keep the activity (the next command gets them anew). */
    static void releaseCommands(Context context) {
        // Each handler is fetched through getInstance and then released; TextResolver is reset
        // instead.
        ActionHandler.getInstance(context).release();
        ActionUrlProcessor.getInstance(context).release();
        TextResolver.getInstance(context).reset();
        TextValueLoader.getInstance(context).release();
        TextInputHandler.getInstance(context).release();
        ContactsAction.getInstance(context).release();
        AnalyticsHelper.getInstance(context).release();
    }

    /** While false, the command handlers skip their follow-up action. */
    public static boolean enabled = true;

    /** True when the setting "secureserverurl" is set (FormSerializer sets it before each body). */
    public static boolean secureServer;

    /** Debug and test modes, reported to the server in each request body. */
    public static boolean debugMode;
    public static boolean testMode;

    /** An inter-app payload waiting to be sent once with the next request body. */
    public static boolean interAppEnabled;
    public static boolean interAppPending;
    public static String interAppPayload;

    private static boolean fastPath;

    /** True when requests take the fast path (reported in debug mode). */
    public static boolean isFastPath() {
        return fastPath;
    }

    /** The action groups the pages declared: each names an action and the fields sent with it. */
    public static java.util.Vector<unnamed.ElementGroup> groups = new java.util.Vector<unnamed.ElementGroup>();

    /**
     * Splits "k=v&k=v" at each "&" and each pair at its first "=". Keys are trimmed, values kept
     * as written; pairs without "=" are skipped. Never returns null.
     */
    public static java.util.HashMap<String, String> parseParams(String query) {
        // "a=1& b =2&c&d=x=y" gives a: "1", b: "2", d: "x=y"; c has no "=" and is skipped. A
        // repeated key keeps its last value, and null or "" give an empty map.
        java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int pos = pair.indexOf('=');
                if (pos != -1) {
                    params.put(pair.substring(0, pos).trim(), pair.substring(pos + 1));
                }
            }
        }
        return params;
    }

    /**
     * Returns the declared group named after the action, or null when there is none or it is
     * already pending.
     */
    public static unnamed.ElementGroup resolveElementGroup(String action, java.util.Vector<unnamed.ElementGroup> pending) {
        // Groups are searched in declaration order, and the first name match decides: if that
        // group is pending the result is null, even when a later group has the same name.
        for (unnamed.ElementGroup group : groups) {
            if (group.name != null && group.name.equals(action)) {
                return (pending != null && pending.contains(group)) ? null : group;
            }
        }
        return null;
    }

    /** Returns the app's drawable resource of that name, or null when there is none. */
    public static android.graphics.drawable.Drawable loadDrawable(android.content.Context context, String name) {
        // A null name skips the lookup. getIdentifier returns 0 when no drawable has that name,
        // and 0 turns into null below.
        int id = name != null ? context.getResources().getIdentifier(name, "drawable", context.getPackageName()) : 0;
        return id != 0 ? context.getDrawable(id) : null;
    }

    /**
     * The current value of a page field: an input's text, or another widget's content; when no
     * widget of the document shows it and withVariables is set, the page variable of that name;
     * "" when the page has no such value (AnalyticsHelper types the result as it is).
     */
    public static String resolveTemplate(unnamed.ViewModel document, String field, com.evdelia.webaxn.ui.ActionContext actionContext, boolean withVariables) {
        String value = null;
        unnamed.WidgetModel widget = document != null ? document.findWidget(field, null) : null;
        // A widget without a view counts as missing, so the lookup falls through to the page
        // variables.
        if (widget != null && widget.view != null) {
            // An input reports the text currently typed; other widgets give the content stored in
            // their model.
            value = widget.view instanceof com.evdelia.webaxn.ui.InputElement
                    ? ((com.evdelia.webaxn.ui.InputElement) widget.view).getText() : widget.content;
        } else if (withVariables && document != null && document.variables != null) {
            value = document.variables.get(field);
        }
        // A null from any path becomes "", so callers never get null.
        return value != null ? value : "";
    }

    /** link with each "$field$" replaced by that field's value on the page ("" when it has none), URL-encoded when encode is set. */
    public static String resolveAction(Context context, unnamed.ViewModel document, String link, boolean withVariables, boolean encode, com.evdelia.webaxn.ui.ActionContext actionContext) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps empty pieces, so positions stay aligned: "$a$" splits into "", "a",
        // "". Even indexes are literal text and odd ones are field names.
        String[] parts = link.split("\\$", -1);
        for (int i = 0; i < parts.length; i++) {
            // An odd last piece means an unmatched "$". "x$y" splits into "x", "y" and is rebuilt
            // as "x$y" rather than read as a field.
            if (i % 2 == 0 || i == parts.length - 1) {
                out.append(i % 2 == 0 ? parts[i] : "$" + parts[i]);
            } else {
                // For "/go?q=$name$&x=1" with name "Ann" the result is "/go?q=Ann&x=1".
                String value = resolveTemplate(document, parts[i], actionContext, withVariables);
                // Uri.encode percent-encodes all but unreserved characters, so "a b&c" becomes
                // "a%20b%26c".
                out.append(value == null ? "" : encode ? android.net.Uri.encode(value) : value);
            }
        }
        return out.toString();
    }

    /**
     * Applies a stored setting to the shown page: the input whose url is the name takes the value,
     * else the page variable of that name if the page has one. The loader's queued requests are
     * sent when send is set.
     */
    public static void applyParam(Context context, com.evdelia.webaxn.ui.ActionContext actionContext, String name, String value, unnamed.PageLoader loader, boolean send) {
        // With no action context or no current screen there is no document, but the dispatch below
        // can still run.
        unnamed.ViewModel document = (actionContext != null && actionContext.currentScreen != null) ? actionContext.currentScreen.getDocument() : null;
        if (document != null) {
            unnamed.WidgetModel widget = document.findWidget(name, null);
            // An input widget takes priority; any other widget with that url falls through to the
            // variable check.
            if (widget != null && widget.view instanceof com.evdelia.webaxn.ui.InputElement) {
                ((com.evdelia.webaxn.ui.InputElement) widget.view).setValue(value);
            } else if (document.variables != null && document.variables.containsKey(name)) {
                document.setVariable(name, value);
            }
        }
        // With send false the value is only stored, and the caller decides when to send.
        if (send && loader != null) {
            loader.dispatch();
        }
    }

    /** Raised by PhoneStateReceiver for every phone-state broadcast. */
    public static boolean phoneStateChanged;

    /** The outcome of a location fix (LocationTracker): true when a fix arrived. */
    public interface LocationListener {
        void onLocationResult(boolean success);
    }

    /** Encodes a command query for storing (extractQueryString gives it back). */
    public static String encodeParams(String query) {
        // URL-safe Base64 without line breaks uses "-" and "_" instead of "+" and "/", so the
        // result fits in a URL or setting; "=" padding is kept. "a=1" gives "YT0x".
        return query == null ? null : android.util.Base64.encodeToString(
                query.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
    }

    /** The query that encodeParams stored; null when the text is not such an encoding. */
    public static String extractQueryString(String encoded) {
        try {
            // Must use the same flags as encodeParams. Any valid Base64 decodes, so a non-null
            // result does not prove encodeParams made it, and bytes that are not UTF-8 become
            // replacement characters.
            return new String(android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Invalid Base64 raises IllegalArgumentException, which maps to null.
            return null;
        }
    }

}
