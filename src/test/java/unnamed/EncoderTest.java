/*
 * Builds a tag tree with Encoder, turns it into bytes and parses them back with Compound.parse,
 * checking ids, categories, attributes and content at each level. A second test cuts the last byte
 * and expects parse to refuse the result. child takes parent, tag and page, which read back as
 * getId and getCategory. Attributes are reached by getElement or findValues, and groupCount does
 * not count them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class EncoderTest {

    /** What FormSerializer writes, read back by Compound.parse. */
    @Test
    public void readsBackWhatTheEncoderWrites() throws AccessException {
        byte[] token = new byte[200]; // an opaque length past one mb_u_int32 byte
        Arrays.fill(token, (byte) 7);
        Encoder encoder = new Encoder();
        // child with a null parent makes the root, and tag 7 sits under root tag 8.
        Compound body = encoder.child(encoder.child(null, 8, 0), 7, 0);
        encoder.attribute(body, 6, 0).setBytes(token, 0);
        encoder.field(encoder.child(body, 39, 1), 1).setValue("fr-FR");
        Compound entry = encoder.child(body, 13, 0);
        encoder.setAttributeValue(encoder.attribute(entry, 21, 0), "name", 0);
        encoder.field(encoder.child(entry, 39, 0), 0).setValue("T");
        // Content set on entry itself becomes a group of its own with id Encoder.CONTENT. It sits
        // between the tag 39 and tag 33 children, in the order they were added.
        encoder.field(entry, 0).setValue("Zoë");
        encoder.field(encoder.child(entry, 33, 0), 0).setValue("T");
        byte[] bytes = encoder.toBytes();
        // Only the first ten bytes are pinned: the start of the layout is checked byte by byte,
        // and the rest only through the round trip.
        assertArrayEquals(new byte[] { 3, 1, 0x6A, 0, 0x48, (byte) 0xC7, 6, (byte) 0xC3, (byte) 0x81, 0x48 },
                Arrays.copyOf(bytes, 10));

        Compound root = Compound.parse(bytes);
        assertEquals(8, root.getId());
        Compound read = root.getGroup(0);
        assertEquals(7, read.getId());
        assertArrayEquals(token, read.findValues(6).elementAt(0).getBytes());
        Compound locale = read.getGroup(0);
        assertEquals(39, locale.getId());
        assertEquals(1, locale.getCategory());
        assertEquals("fr-FR", locale.getGroup(0).getValue());
        Compound field = read.getGroup(1);
        assertEquals("name", field.getElement(0).getText());
        assertEquals(0, field.getGroup(0).getCategory()); // tag 39 again, on page 0 this time
        assertEquals(Encoder.CONTENT, field.getGroup(1).getId());
        assertEquals("Zoë", field.getGroup(1).getValue());
        assertEquals(33, field.getGroup(2).getId());
        assertEquals(3, field.groupCount());
        // An attribute id the compound lacks gives null, not an empty vector.
        assertNull(read.findValues(14));
    }

    @Test
    public void refusesACutBody() throws AccessException {
        Encoder encoder = new Encoder();
        encoder.field(encoder.child(null, 8, 0), 0).setValue("T");
        byte[] bytes = encoder.toBytes();
        try {
            Compound.parse(Arrays.copyOf(bytes, bytes.length - 1));
            fail("a body without its END is not a tag tree");
        } catch (AccessException expected) {
        }
    }
}
