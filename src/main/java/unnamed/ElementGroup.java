/*
 * A name plus a Vector of ElementInfo entries; addElement creates the Vector on first use, so
 * elements is null until the first add.
 */
package unnamed;

import java.util.Vector;

public class ElementGroup {
    public Vector<com.evdelia.webaxn.utils.ElementInfo> elements;
    public String name;

    public ElementGroup() {
    }

    public void addElement(com.evdelia.webaxn.utils.ElementInfo element) {
        if(this.elements == null) {
            this.elements = new Vector();
        }

        this.elements.addElement(element);
    }
}
