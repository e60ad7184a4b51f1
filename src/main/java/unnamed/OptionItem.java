package unnamed;

/**
 * One option of a choice widget (radio, check, spinner or select group): the key it is restored
 * by, the value submitted, the label shown, and the group widget that owns it.
 */
public class OptionItem {

	/**
	 * The option key ("SELECTALL" marks a select-all box).
	 */
	public String		key;

	/**
	 * The submitted value.
	 */
	public String		value;

	/**
	 * The label shown.
	 */
	public String		label;

	/**
	 * The group widget owning this option.
	 */
	public WidgetModel	widget;
}
