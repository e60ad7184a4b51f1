/*
 * Holds the parsed properties of one page element as public fields, with parent and children
 * fields for a tree, and turns textual lengths into pixel counts. Each resolve method reads one
 * string field: text with "%" becomes that share of the reference passed in, text with "px" or a
 * bare number is multiplied by density, and null or unparsable text gives 0, or -2 for the grid
 * values. Most resolvers trim their field and store the trimmed text back; resolvePaddingTop and
 * resolvePaddingBottom go through resolveLength, which leaves the field as it was.
 */
package unnamed;

import android.graphics.Bitmap;

import com.evdelia.webaxn.ui.BaseElement;
import com.evdelia.webaxn.ui.WidgetNode;
import com.evdelia.webaxn.utils.DrawableUtils;

import java.util.HashMap;
import java.util.Vector;

/**
 * Holds the properties of a page element.
 */
public class WidgetModel {

    // Core widget properties
    public String category;
    public String name;
    public String value;
    public String kind;
    public String content;
    /**
     * -1 from the constructor; setIndex also raises indexSet, so an index explicitly set to -1 can
     * be told apart from the default.
     */
    public int index;
    public int zIndex;
    public int columnCount;
    public int tabIndex;

    // Layout properties
    public int priority;
    public boolean visible;
    public boolean focusable;
    public boolean editable;
    public boolean clickable;
    public boolean scrollable;
    public boolean multiline;

    // Sizing and spacing
    public String width;
    /**
     * Like width, text such as "50%", "12px" or "12", trimmed in place by resolveHeight; the
     * margin and padding fields below take the same forms.
     */
    public String height;
    public String marginLeft;
    public String marginTop;
    public String marginRight;
    public String marginBottom;
    public String paddingLeft;
    public String paddingRight;

    // Grid layout
    public String gridColumns;
    /**
     * With gridColumns and gridGap, a length or the word "equal"; resolveGridColumns documents the
     * -2 and -3 results.
     */
    public String gridRows;
    public String gridGap;

    // Alignment and scroll
    public String alignment;
    public String alignX;
    public String alignY;
    public String scrollDirection;
    public int scrollOffset;

    // Decoration and branding
    public String title;
    public String alt;
    public String description;
    public String footer;
    public String text;
    public Compound decoration;
    public Dimension dimension;
    public int[] bounds;
    /**
     * Null until the first addChild, so code reading it must check for null before iterating.
     */
    public Vector<WidgetModel> children;
    public WidgetModel parent;

    // Source and URL
    public String source;
    public String url;
    public String href;
    public String target;
    public String action;
    public String mode;

    // Images and media
    public Bitmap bitmap;
    public Bitmap secondaryBitmap;
    public byte[] imageData;
    public byte[] thumbnailData;
    public String fontName;

    // Style and theming
    public TextStyle template;
    /**
     * Of the utils TextStyle type, unlike template, which is this package's TextStyle.
     */
    public com.evdelia.webaxn.utils.TextStyle baseStyle;
    public int selection;

    // Items and groups
    public Vector<ItemGroup> itemGroups;
    public boolean modal;

    // Form field properties
    public String type;
    public String format;
    public String mask;
    public String placeholder;
    public String prefix;
    public String suffix;
    public String defaultValue;
    public boolean required;
    public boolean readOnly;

    // Error and status
    public String errorMessage;
    public String successMessage;
    public String errorText;
    public String helpText;
    public boolean loading;
    public boolean dirty;
    public int retryCount;

    // Data and values
    public Vector<PatternRule> matchers;
    public GridCell selectedCell;
    /**
     * Starts at -1 here, while ItemGroup.selectedIndex starts at 0.
     */
    public int selectedIndex;
    public int maxLength;

    // State flags
    public boolean autoSize;
    public boolean checked;
    public boolean wrapContent;
    public boolean autoFocus;
    public boolean showBorder;
    public boolean enabled;

    // Script and Events
    public Vector<OptionItem> events;
    public String script;
    /**
     * Created empty by the constructor, like events, so both can be iterated without a null check.
     */
    public Vector<WidgetNode> listeners;

    // Language and localization
    public String language;
    public String bodyText;
    public String resultText;

    // Layout UI
    public LayoutSpec overlay;
    public int maxLines;
    public int stepSize;
    /**
     * Set to null by the constructor and never created in this class, unlike events and listeners.
     */
    public Vector<GridCell> cells;

    // Device and resources
    public String dataSource;

    // File and encoding
    public String encoding;
    public String mimeType;
    public byte[] signature;
    public byte[] checksum;

    // Background and visual
    public String backgroundColor;
    public String foregroundColor;
    public String cssClass;
    public AnimationInfo animation;
    public boolean hidden;
    public String emptyText;
    public WidgetAdapter adapter;
    public boolean highlighted;
    public WidgetRenderer renderer;
    public String token;
    public String requestId;
    public String moduleName;
    public String moduleDescription;
    public String adapterId;
    public String rendererId;
    public com.evdelia.webaxn.ui.BaseElement view;
    /**
     * Its default is taken from BaseElement.opaqueAlpha in the constructor.
     */
    public float cornerRadius;
    public boolean pressed;
    public boolean transparent;
    public String gridColumnsRaw;
    public String dataType;
    public String unit;
    /**
     * Multiplier for every pixel value in the resolve methods; "12px" at density 2 gives 24.
     */
    public float density;
    /**
     * Private and raised only by setIndex, so it is true exactly when setIndex has run at least
     * once.
     */
    private boolean indexSet;

    // Name of the drawable resource drawn as the element's background.
    public String transition;
    // Key the background bytes (signature) are cached under in BitmapCache.
    public String cacheKey;
    // Label of an image element when content is empty.
    public String caption;
    // Action group the element runs when tapped; non-null makes an image actionable.
    public String group;
    // Address a searchable list loads its entries from.
    public String key;
    // Slider minimum with its suffix, e.g. "5.%".
    public String hint;
    /**
     * Read by resolvePaddingTop through resolveLength, which lowercases before finding "px", so
     * "12Px" is parsed there but gives 0 in resolvers such as resolvePaddingLeft.
     */
    public String paddingTop;
    public String paddingBottom;
    // Looks of an input field in its focus, filled and error states (InputElement.setFieldState).
    public TextStyle focusStyle;
    public TextStyle filledStyle;
    public TextStyle errorStyle;

    /**
     * Same rules as resolveMarginLeft, applied to paddingTop.
     */
    public int resolvePaddingTop(int reference) {
        // Delegates so paddingTop gets the shared parsing without rewriting the field; "10%" with
        // reference 300 gives 30.
        return resolveLength(paddingTop, reference);
    }

    /**
     * Same rules as resolveMarginLeft, applied to paddingBottom.
     */
    public int resolvePaddingBottom(int reference) {
        // As with paddingTop; "8" at density 1.5 gives 12.
        return resolveLength(paddingBottom, reference);
    }

    // A percentage of reference, or pixels ("12" or "12px") times density; 0 when unset or bad.
    private int resolveLength(String length, int reference) {
        // Null skips straight to 0, and any parse failure is caught, printed and also gives 0.
        try {
            if (length != null) {
                length = length.trim();
                if (length.contains("%")) {
                    // Everything before the first "%" is the share: " 25 %" trims to "25 %",
                    // parses as 25, and with reference 200 gives 50.
                    return (int) (reference * Double.parseDouble(length.substring(0, length.indexOf("%")).trim()) / 100.0);
                }
                // Lowercases only to locate "px", then cuts the trimmed original at that position;
                // text without "px" is parsed whole.
                String number = length.toLowerCase().contains("px") ? length.substring(0, length.toLowerCase().indexOf("px")) : length;
                // The cast truncates toward zero, so "3" at density 1.5 gives 4.5 and then 4.
                return (int) (Double.parseDouble(number.trim()) * density);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Constructor initializing default values
     */
    public WidgetModel(float density) {
        // Flags such as autoSize, editable, wrapContent, autoFocus and showBorder start true, so
        // parsed input must clear them explicitly, while visible, focusable, enabled, required and
        // readOnly keep Java's default false.
        this.density = density;
        this.autoSize = true;
        this.checked = false;
        this.selection = 0;
        this.editable = true;
        this.alignX = "L";
        this.alignY = "T";
        this.errorMessage = null;
        this.successMessage = null;
        this.multiline = false;
        this.scrollable = false;
        this.clickable = false;
        this.cells = null;
        this.wrapContent = true;
        this.events = new Vector<>();
        // Numeric defaults are one column, step size 1 and two lines; index and selectedIndex
        // start at -1.
        this.columnCount = 1;
        this.scrollOffset = 0;
        this.autoFocus = true;
        this.showBorder = true;
        this.stepSize = 1;
        this.maxLines = 2;
        this.resultText = null;
        this.loading = false;
        this.dirty = false;
        this.errorText = null;
        this.helpText = null;
        this.retryCount = 0;
        this.overlay = null;
        this.renderer = null;
        this.emptyText = null;
        this.highlighted = false;
        this.selectedIndex = -1;
        this.cornerRadius = BaseElement.opaqueAlpha;
        this.pressed = false;
        this.hidden = false;
        this.modal = false;
        this.transparent = false;
        // index -1 together with indexSet false marks an index never set through setIndex.
        this.index = -1;
        this.indexSet = false;
        this.listeners = new Vector<>();
    }

    /**
     * Resolves width considering percentage or pixel values
     */
    public int resolveWidth(int parentWidth) {
        // Returns 0 when width is null or fails to parse; the parse exception is caught and its
        // stack trace printed.
        int width = 0;
        try {
            if (this.width != null) {
                // Stores the trimmed text back into width, so the field itself changes on the
                // first call.
                this.width = this.width.trim();
                if (this.width.contains("%")) {
                    int index = this.width.indexOf("%");
                    double percentage = Double.parseDouble(this.width.substring(0, index).trim());
                    // The share before "%" applies to parentWidth: "50%" of 320 gives 160, and
                    // "33.3%" of 100 gives 33 after truncation.
                    width = (int) (parentWidth * percentage / 100.0);
                } else {
                    double pixel = 0;
                    // Only all-lowercase "px" or all-uppercase "PX" is recognised; mixed case such
                    // as "12Px" reaches parseDouble whole, throws and yields 0.
                    if (this.width.contains("px") || this.width.contains("PX")) {
                        int index = this.width.indexOf("px");
                        // indexOf("px") gives -1 when only "PX" is present, so the search repeats
                        // for the uppercase form.
                        index = -1 == index ? this.width.indexOf("PX") : index;
                        pixel = Double.parseDouble(this.width.substring(0, index).trim());
                    } else {
                        pixel = Double.parseDouble(this.width);
                    }
                    // Pixel values scale by density before truncation: "12px" at density 2.75
                    // gives 33.
                    width = (int) (pixel * density);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return width;
    }

    /**
     * Resolves height considering percentage or pixel values
     */
    public int resolveHeight(int parentHeight) {
        // Mirrors resolveWidth against parentHeight: "25%" of 800 gives 200, "40" at density 2
        // gives 80, and null or bad text gives 0.
        int height = 0;
        try {
            if (this.height != null) {
                // Trims height in place, as resolveWidth does for width.
                this.height = this.height.trim();
                if (this.height.contains("%")) {
                    int index = this.height.indexOf("%");
                    double percentage = Double.parseDouble(this.height.substring(0, index).trim());
                    height = (int) (parentHeight * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (this.height.contains("px") || this.height.contains("PX")) {
                        int index = this.height.indexOf("px");
                        index = -1 == index ? this.height.indexOf("PX") : index;
                        pixel = Double.parseDouble(this.height.substring(0, index).trim());
                    } else {
                        pixel = Double.parseDouble(this.height);
                    }
                    height = (int) (pixel * density);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    public int getScaledIndex() {
        // index is -1 until setIndex runs; isIndexSet tells a stored index from that default.
        return DrawableUtils.toPixels(index);
    }

    /**
     * Helper function to resolve margin or padding values
     */
    public int resolveMarginLeft(int reference) {
        // Same parsing as resolveWidth on marginLeft: "5%" of reference 400 gives 20, "4px" at
        // density 2 gives 8, and null or bad text gives 0.
        int result = 0;
        try {
            if (marginLeft != null) {
                // Trims marginLeft in place; the other margin and padding resolvers below do the
                // same to their own fields.
                marginLeft = marginLeft.trim();
                if (marginLeft.contains("%")) {
                    int index = marginLeft.indexOf("%");
                    double percentage = Double.parseDouble(marginLeft.substring(0, index).trim());
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (marginLeft.contains("px") || marginLeft.contains("PX")) {
                        int index = marginLeft.indexOf("px");
                        index = -1 == index ? marginLeft.indexOf("PX") : index;
                        pixel = Double.parseDouble(marginLeft.substring(0, index).trim());
                    } else {
                        pixel = Double.parseDouble(marginLeft);
                    }
                    result = (int) (pixel * density);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setIndex(int index) {
		// The flag is raised before storing, so isIndexSet reports true even when the index passed
		// is -1.
		this.indexSet = true;
        this.index = index;
    }

    public void addItemGroup(ItemGroup itemGroup) {
		// Creates itemGroups on first use; Vector appends without checking, so the same group
		// added twice appears twice.
		if (this.itemGroups == null) {
            this.itemGroups = new Vector<>();
        }
        this.itemGroups.addElement(itemGroup);
    }
    public void addChild(WidgetModel childWidget) {
        // Creates children on first use and appends; the child's parent field is left as it was.
        if (this.children == null) {
            this.children = new Vector<>();
        }
        this.children.addElement(childWidget);
    }

    public boolean isIndexSet() {
        return indexSet;
    }

    /**
     * Same rules as resolveMarginLeft on marginTop; "10%" of 600 gives 60.
     */
    public int resolveMarginTop(int reference) {
        int result = 0;
        try {
            if (marginTop != null) {
                marginTop = marginTop.trim();
                if (marginTop.contains("%")) {
                    int index = marginTop.indexOf("%");
                    double percentage = Double.parseDouble(marginTop.substring(0, index).trim());
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (marginTop.contains("px") || marginTop.contains("PX")) {
                        int index = marginTop.indexOf("px");
                        index = -1 == index ? marginTop.indexOf("PX") : index;
                        pixel = Double.parseDouble(marginTop.substring(0, index).trim());
                    } else {
                        pixel = Double.parseDouble(marginTop);
                    }
                    result = (int) (pixel * density);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rules on marginRight; "2.5px" at density 3 gives 7 after truncating 7.5.
     */
    public int resolveMarginRight(int reference) {
        int result = 0;
        try {
            if (marginRight != null) {
                marginRight = marginRight.trim();
                if (marginRight.contains("%")) {
                    int index = marginRight.indexOf("%");
                    double percentage = Double.parseDouble(marginRight.substring(0, index).trim());
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (marginRight.contains("px") || marginRight.contains("PX")) {
                        int index = marginRight.indexOf("px");
                        index = -1 == index ? marginRight.indexOf("PX") : index;
                        pixel = Double.parseDouble(marginRight.substring(0, index).trim());
                    } else {
                        pixel = Double.parseDouble(marginRight);
                    }
                    result = (int) (pixel * density);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rules on paddingLeft; unlike resolvePaddingTop, "6Px" is not recognised and yields 0.
     */
    public int resolvePaddingLeft(int reference) {
        int result = 0;
        try {
            if (paddingLeft != null) {
                paddingLeft = paddingLeft.trim();
                if (paddingLeft.contains("%")) {
                    int index = paddingLeft.indexOf("%");
                    double percentage = Double.parseDouble(paddingLeft.substring(0, index).trim());
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (paddingLeft.contains("px") || paddingLeft.contains("PX")) {
                        int index = paddingLeft.indexOf("px");
                        index = -1 == index ? paddingLeft.indexOf("PX") : index;
                        pixel = Double.parseDouble(paddingLeft.substring(0, index).trim());
                    } else {
                        pixel = Double.parseDouble(paddingLeft);
                    }
                    result = (int) (pixel * density);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rules on marginBottom; a negative value such as "-4" at density 2 comes back as -8.
     */
    public int resolveMarginBottom(int reference) {
        int result = 0;
        try {
            if (marginBottom != null) {
                marginBottom = marginBottom.trim();
                if (marginBottom.contains("%")) {
                    int index = marginBottom.indexOf("%");
                    double percentage = Double.parseDouble(marginBottom.substring(0, index).trim());
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (marginBottom.contains("px") || marginBottom.contains("PX")) {
                        int index = marginBottom.indexOf("px");
                        index = -1 == index ? marginBottom.indexOf("PX") : index;
                        pixel = Double.parseDouble(marginBottom.substring(0, index).trim());
                    } else {
                        pixel = Double.parseDouble(marginBottom);
                    }
                    result = (int) (pixel * density);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rules on paddingRight; " 12px " is trimmed, cut at "px" and gives 12 times density.
     */
    public int resolvePaddingRight(int reference) {
        int result = 0;
        try {
            if (paddingRight != null) {
                paddingRight = paddingRight.trim();
                if (paddingRight.contains("%")) {
                    int index = paddingRight.indexOf("%");
                    double percentage = Double.parseDouble(paddingRight.substring(0, index).trim());
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (paddingRight.contains("px") || paddingRight.contains("PX")) {
                        int index = paddingRight.indexOf("px");
                        index = -1 == index ? paddingRight.indexOf("PX") : index;
                        pixel = Double.parseDouble(paddingRight.substring(0, index).trim());
                    } else {
                        pixel = Double.parseDouble(paddingRight);
                    }
                    result = (int) (pixel * density);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves grid columns, rows, gap values.
     * Returns -2 when unset or "equal"; a value of -3 is passed through as -3.
     */
    public int resolveGridColumns(int reference) {
        // -2 is the starting result, so null, "equal" in any letter case, and text that fails to
        // parse all return -2.
        int result = -2;
        try {
            // The "equal" test runs before trimming, yet a padded " equal " still ends at -2
            // because it then fails to parse.
            if (gridColumns != null && !gridColumns.equalsIgnoreCase("equal")) {
                gridColumns = gridColumns.trim();
                if (gridColumns.contains("%")) {
                    int index = gridColumns.indexOf("%");
                    double percentage = Double.parseDouble(gridColumns.substring(0, index).trim());
                    // -3 comes back unscaled, so "-3%" gives -3 rather than minus three percent of
                    // reference.
                    if (percentage == -3) return -3;
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (gridColumns.contains("px") || gridColumns.contains("PX")) {
                        int index = gridColumns.indexOf("px");
                        index = -1 == index ? gridColumns.indexOf("PX") : index;
                        pixel = Double.parseDouble(gridColumns.substring(0, index).trim());
                        if (pixel == -3) return -3;
                        // Only the "px" form lifts a positive result below one pixel to 1: "0.4px"
                        // at density 1.5 gives 1, while "0.4" gives 0 in the bare-number branch.
                        return pixel * density > 0 && pixel * density < 1 ? 1 : (int) (pixel * density);
                    } else {
                        pixel = Double.parseDouble(gridColumns.trim());
                        if (pixel == -3) return -3;
                        result = (int) (pixel * density);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rules as resolveGridColumns on gridRows: -2 for unset, "equal" or bad text, -3 passed
     * through, and positive "px" values lifted to at least 1.
     */
    public int resolveGridRows(int reference) {
        int result = -2;
        try {
            if (gridRows != null && !gridRows.equalsIgnoreCase("equal")) {
                gridRows = gridRows.trim();
                if (gridRows.contains("%")) {
                    int index = gridRows.indexOf("%");
                    double percentage = Double.parseDouble(gridRows.substring(0, index).trim());
                    if (percentage == -3) return -3;
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (gridRows.contains("px") || gridRows.contains("PX")) {
                        int index = gridRows.indexOf("px");
                        index = -1 == index ? gridRows.indexOf("PX") : index;
                        pixel = Double.parseDouble(gridRows.substring(0, index).trim());
                        if (pixel == -3) return -3;
                        return pixel * density > 0 && pixel * density < 1 ? 1 : (int) (pixel * density);
                    } else {
                        pixel = Double.parseDouble(gridRows.trim());
                        if (pixel == -3) return -3;
                        result = (int) (pixel * density);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rules again on gridGap; "5%" of 240 gives 12, and "equal" gives -2.
     */
    public int resolveGridGap(int reference) {
        int result = -2;
        try {
            if (gridGap != null && !gridGap.equalsIgnoreCase("equal")) {
                gridGap = gridGap.trim();
                if (gridGap.contains("%")) {
                    int index = gridGap.indexOf("%");
                    double percentage = Double.parseDouble(gridGap.substring(0, index).trim());
                    if (percentage == -3) return -3;
                    result = (int) (reference * percentage / 100.0);
                } else {
                    double pixel = 0;
                    if (gridGap.contains("px") || gridGap.contains("PX")) {
                        int index = gridGap.indexOf("px");
                        index = -1 == index ? gridGap.indexOf("PX") : index;
                        pixel = Double.parseDouble(gridGap.substring(0, index).trim());
                        if (pixel == -3) return -3;
                        return pixel * density > 0 && pixel * density < 1 ? 1 : (int) (pixel * density);
                    } else {
                        pixel = Double.parseDouble(gridGap.trim());
                        if (pixel == -3) return -3;
                        result = (int) (pixel * density);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Status values for field states
     */
    public enum FieldState { FOCUS, FILLED, ERROR }
}
