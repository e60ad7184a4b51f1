/*
 * Tests two static helpers of DrawableUtils: parseParams turns a query string into a map, and
 * resolveElementGroup finds a group by name in the static groups list unless that group is already
 * pending.
 */
package com.evdelia.webaxn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

import unnamed.ElementGroup;

/** How a page command's query is read and its follow-up action resolved to a declared group. */
public class CommandParamsTest {

    @Test
    public void aCommandQueryIsSplitIntoItsParameters() {
        // Traced: " target " is trimmed to target; "junk" has no '=' and is dropped; only the
        // first '=' of a pair splits it, so action keeps "Next_Req?x=1". That leaves target, step,
        // limit and action, 4 entries.
        HashMap<String, String> params = DrawableUtils.parseParams(" target =$qty$&step=2&limit=10&junk&action=Next_Req?x=1");
        assertEquals("$qty$", params.get("target"));
        assertEquals("2", params.get("step"));
        assertEquals("Next_Req?x=1", params.get("action"));
        assertEquals(4, params.size());
        // A null query gives an empty map, not null.
        assertTrue(DrawableUtils.parseParams(null).isEmpty());
    }

    @Test
    public void theFollowUpActionTakesItsDeclaredGroupOnce() {
        ElementGroup group = new ElementGroup();
        group.name = "Login_Req";
        // groups is static and shared across tests, so the group added here is removed again at
        // the end.
        DrawableUtils.groups.add(group);
        Vector<ElementGroup> pending = new Vector<ElementGroup>();
        assertSame(group, DrawableUtils.resolveElementGroup("Login_Req", pending));
        pending.add(group);
        // Once the group is in the pending vector, the same name resolves to null; a name with no
        // declared group gives null too.
        assertNull(DrawableUtils.resolveElementGroup("Login_Req", pending));
        assertNull(DrawableUtils.resolveElementGroup("Other_Req", new Vector<ElementGroup>()));
        DrawableUtils.groups.remove(group);
    }
}
