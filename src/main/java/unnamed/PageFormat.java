/*
 * Maps tag and attribute names to the numbers Encoder writes and Compound.parse reads, in both
 * directions, by position in two fixed lists. apply copies a tag's page-0 attributes onto any
 * object by reflection. It tries a public field of the attribute's name first, then a one-argument
 * setter, converting the text with convert. setKind then fills in the selection code and column
 * count an element type implies, where the page left them at their defaults. Because numbers come
 * from list positions, both ends must use the same lists in the same order.
 */
package unnamed;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The page vocabulary: which tag and attribute numbers of the tag tree (see Compound and Encoder)
 * a page reply uses, defined once for the app that reads pages and for whoever writes them.
 * A tag's number is 5 plus its index in TAGS, an attribute's 5 plus its index in ATTRIBUTES, both
 * on code page 0. Element tags carry WidgetModel fields of the same name as attributes; "style"
 * sets the element's TextStyle through its setters, "renderer", "animation" and "option" build
 * the WidgetRenderer, AnimationInfo and OptionItem of the element they stand in. The README's
 * "Page format" section describes each.
 */
public final class PageFormat {

    /**
     * Example: "page" is index 0, so number 5, and "text" is index 11, so 16; inserting a name
     * shifts every later number.
     */
    public static final List<String> TAGS = Arrays.asList(
            // page structure
            "page", "meta", "action", "event", "menu", "var", "property",
            // parts of an element
            "option", "style", "renderer", "animation",
            // elements
            "text", "icontext", "image", "picture", "button", "separator", "cell", "checkgroup",
            "checkbox", "radiogroup", "radiolist", "select", "slider", "searchlist", "signature",
            "capture", "input", "timer", "container");

    /** The selection code (and columnCount, 1 in a new WidgetModel) each element type stands for, unless the page sets its own. */
    private static final String[][] KINDS = {
            { "input", "3", "0" }, { "image", "13", "0" }, { "cell", "2", "0" }, { "checkgroup", "4", "2" },
            { "checkbox", "4", "2" }, { "radiogroup", "4", "3" }, { "radiolist", "4", "3" }, { "select", "4", "1" },
            { "searchlist", "35", "0" }, { "signature", "9", "0" }, { "capture", "10", "0" }, { "timer", "30", "0" },
            { "container", "36", "0" } };

    /**
     * Each name is matched exactly against a public field or setter of the object apply fills, so
     * spelling and case matter; "name" is index 2, so number 7.
     */
    public static final List<String> ATTRIBUTES = Arrays.asList(
            // the page and its parts
            "fields", "mode",
            // WidgetModel fields
            "name", "value", "content", "text", "title", "description", "caption", "hint",
            "placeholder", "format", "prefix", "suffix", "language", "url", "key", "group", "action",
            "script", "bodyText", "source", "href", "width", "height", "marginLeft", "marginTop",
            "marginRight", "marginBottom", "paddingLeft", "paddingRight", "paddingTop",
            "paddingBottom", "gridColumns", "gridRows", "gridGap", "alignX", "alignY",
            "scrollDirection", "transition", "cacheKey", "mask", "defaultValue", "errorMessage",
            "selection", "columnCount", "maxLength", "maxLines", "stepSize", "selectedIndex",
            "index", "editable", "enabled", "required", "readOnly", "autoFocus", "autoSize",
            "focusable", "clickable", "multiline", "checked", "visible", "hidden", "showBorder",
            "imageData", "signature", "backgroundColor", "foregroundColor", "elevation", "retryCount", "errorText",
            // style, renderer, animation and option attributes
            "color", "fontSize", "fontWeight", "fontFamily", "typeface", "letterSpacing",
            "lineHeight", "gravity", "cornerRadius", "borderWidth", "borderColor", "type",
            "duration", "from", "to", "label", "for");

    private PageFormat() {
    }

    public static int tag(String name) {
        int index = TAGS.indexOf(name);
        // Returns -1 for a name not in the list; adding 5 keeps every number clear of the global
        // tokens 0-4.
        return index < 0 ? -1 : index + 5;
    }

    public static String tagName(int id) {
        // Ids below 5 or past the end give null, which callers treat as an unknown tag.
        return (id >= 5 && id - 5 < TAGS.size()) ? TAGS.get(id - 5) : null;
    }

    public static int attribute(String name) {
        int index = ATTRIBUTES.indexOf(name);
        return index < 0 ? -1 : index + 5;
    }

    public static String attributeName(int id) {
        return (id >= 5 && id - 5 < ATTRIBUTES.size()) ? ATTRIBUTES.get(id - 5) : null;
    }

    /** Gives model the selection code and columnCount of its element type where the page left them unset. */
    public static void setKind(String type, WidgetModel model) {
        // Every row is checked, but the type names are distinct, so at most one row applies.
        for (String[] kind : KINDS) {
            if (kind[0].equals(type)) {
                // 0 counts as unset: a "checkgroup" model with selection 0 gets 4, while one set
                // to 9 keeps 9.
                model.selection = model.selection == 0 ? Integer.parseInt(kind[1]) : model.selection;
                // 1 counts as unset, and "0" in the table means keep the value: "checkgroup" turns
                // columnCount 1 into 2, while "input" leaves it at 1.
                model.columnCount = model.columnCount == 1 && !"0".equals(kind[2]) ? Integer.parseInt(kind[2]) : model.columnCount;
            }
        }
    }

    /** The value of a page-0 attribute of tag, or null. */
    public static String text(Compound tag, String attribute) {
        for (int i = 0; i < tag.elementCount(); i++) {
            Element element = tag.getElement(i);
            // Only the first matching attribute counts; an unknown name gives -1 and matches
            // nothing.
            if (element.getCategory() == 0 && element.getId() == attribute(attribute)) {
                return element.getText();
            }
        }
        return null;
    }

    /** Sets each attribute of tag on target's public field or setter of the same name. */
    public static void apply(Compound tag, Object target) throws AccessException {
        for (int i = 0; i < tag.elementCount(); i++) {
            Element element = tag.getElement(i);
            String name = attributeName(element.getId());
            // Attributes on other code pages, or with ids outside ATTRIBUTES, are skipped without
            // any error.
            if (name == null || element.getCategory() != 0) {
                continue;
            }
            try {
                // getField finds public fields only, inherited ones included; a field that is not
                // public falls through to the setter path.
                Field field = target.getClass().getField(name);
                if (field.getType() == byte[].class) {
                    // A byte[] field takes the bytes of the attribute's first value piece, as an
                    // OPAQUE value gives them.
                    field.set(target, element.getValues().firstElement().getBytes());
                } else {
                    field.set(target, convert(element.getText(), field.getType()));
                }
            } catch (NoSuchFieldException e) {
                setThroughSetter(target, name, element.getText());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new AccessException(12, name);
            }
        }
    }

    private static void setThroughSetter(Object target, String name, String text) throws AccessException {
        // Example: "fontSize" looks for setFontSize.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : target.getClass().getMethods()) {
            // The first one-argument method of that name, in getMethods' order, is used; with
            // none, the attribute is dropped silently.
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                try {
                    method.invoke(target, convert(text, method.getParameterTypes()[0]));
                    return;
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    throw new AccessException(12, name);
                }
            }
        }
    }

    /** A value as the given type: numbers, "true"/"false", and colours written "#RRGGBB". */
    static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        } else if (type == boolean.class) {
            // Any text other than "1" or "true" (in any case) gives false, "yes" included.
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        } else if (type == int.class) {
            // A leading "#" goes to Color.parseColor, so "#FF0000" gives the opaque colour
            // 0xFFFF0000; other text is trimmed and parsed as a decimal number.
            return text.startsWith("#") ? Color.parseColor(text) : Integer.parseInt(text.trim());
        } else if (type == long.class) {
            return Long.parseLong(text.trim());
        } else if (type == float.class) {
            return Float.parseFloat(text.trim());
        }
        // Any type not listed, such as double or a boxed Integer, fails here, and apply reports it
        // as an AccessException.
        throw new IllegalArgumentException(type.getName());
    }
}
