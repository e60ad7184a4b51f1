/*
 * Checks that an Attribute holds one kind of value at a time: the last setter, number or text,
 * decides which getter works, and the other getter throws AccessException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AttributeTest {

    @Test
    public void holdsTheLastKindSetAndRefusesTheOther() throws AccessException {
        Attribute attribute = new Attribute();
        attribute.setNumber(42);
        assertEquals(42, attribute.getNumber());
        try {
            attribute.getText();
            fail("a number attribute has no text");
        } catch (AccessException expected) {
        }
        attribute.setText("StartAppln_Req");
        // getType reads 1 once the value is text.
        assertEquals(1, attribute.getType());
        assertEquals("StartAppln_Req", attribute.getText());
        try {
            attribute.getNumber();
            fail("a text attribute has no number");
        } catch (AccessException expected) {
        }
    }
}
