/*
 * A plain record with public fields: PageFormat.apply fills key, label and value by reflection,
 * and the loader sets widget.
 */
package unnamed;

/**
 * One option of a choice element (check group, radio group, drop-down): the label shown, the
 * value submitted, the key a stored choice is restored by, and the group widget that owns it.
 */
public class OptionItem {
    public String key;
    public String label;
    public String value;
    public WidgetModel widget;
}
