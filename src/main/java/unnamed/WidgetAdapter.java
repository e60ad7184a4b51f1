/*
 * An immutable pair of colours set once in the constructor; the getters return them unchanged, and
 * -1 stands for a colour that is not set.
 */
package unnamed;

/**
 * Colours of a check box or switch in its checked and unchecked states; -1 means unset.
 */
public class WidgetAdapter {
    private int checkedColor;
    private int uncheckedColor;

    public WidgetAdapter(int checkedColor, int uncheckedColor) {
        this.checkedColor = checkedColor;
        this.uncheckedColor = uncheckedColor;
    }

    public int getCheckedColor() {
        return checkedColor;
    }

    public int getUncheckedColor() {
        return uncheckedColor;
    }
}
