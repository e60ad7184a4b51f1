/*
 * Holds a shared text template, a Vector of TitledItem entries created on the first addItem, and a
 * selected position that starts at zero.
 */
package unnamed;

import java.util.Vector;

public class ItemGroup {
    public com.evdelia.webaxn.utils.TextStyle template;
    public Vector<TitledItem> items;
    public int selectedIndex;

    public ItemGroup() {
        this.selectedIndex = 0;
    }

    public void addItem(TitledItem item) {
        if(this.items == null) {
            this.items = new Vector();
        }

        this.items.addElement(item);
    }
}
