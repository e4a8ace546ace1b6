/*
 * Tests the renderer's static group registry: built-in groups, filling them from the resource
 * table, rendering messages through # slots or joined values, and adding and removing caller
 * groups. The registry is shared across renderer instances, so tests that add groups remove them
 * again.
 */
package com.ibm.MQIsdp.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MQeTraceRendererTest {

    /**
     * Linear scan of the group's copied point array for one message number.
     */
    private static boolean holds(MQeTracePointGroup group, int number) {
        MQeTracePoint[] points = group.getTracePoints();
        for (int i = 0; i < points.length; i++) {
            if (points[i].getMessageNumber() == number) return true;
        }
        return false;
    }

    /**
     * Builds a group holding a single point, as the add and remove tests need.
     */
    private static MQeTracePointGroup group(String name, long bitMask, MQeTracePoint point) {
        MQeTracePointGroup group = new MQeTracePointGroup(name, 'T', bitMask);
        group.addTracePoint(point);
        return group;
    }

    @Test
    public void predefinedGroupsTakeTheBuiltInPointsWhoseMaskHoldsTheirBit() {
        MQeTraceRenderer renderer = new MQeTraceRenderer();
        // The 23 built-in groups exist as soon as a renderer is made, before any resource table is
        // loaded.
        assertEquals(23, MQeTraceRenderer.getGroups().length);
        assertEquals("ENTRY", MQeTraceRenderer.getGroup("4").getName());

        renderer.loadResourceTable();
        // Point -30000 must land in the groups for bits 1048576 and 4 but not in those for 8 or
        // 2097152, so placement follows the point's mask bit by bit.
        assertTrue(holds(MQeTraceRenderer.getGroup("1048576"), -30000));
        assertTrue(holds(MQeTraceRenderer.getGroup("4"), -30000));
        assertFalse(holds(MQeTraceRenderer.getGroup("8"), -30000));
        assertFalse(holds(MQeTraceRenderer.getGroup("2097152"), -30000));
    }

    @Test
    public void messagesReplaceEachHashInOrderOrJoinTheValuesOfAnUnknownNumber() throws Exception {
        MQeTraceRenderer renderer = new MQeTraceRenderer();
        assertEquals("CONNACK received - return code:0", renderer.getMessage((short)-30017, new Object[] {"0"}));
        assertEquals("PUBLISH received msgid:7, QoS:1, Retained:false",
                     renderer.getMessage((short)-30020, new Object[] {"7", new Integer(1), Boolean.FALSE}));
        // Number 123 has no point, so its values are concatenated: "a" and 5 give "a5".
        assertEquals("a5", renderer.getMessage((short)123, new Object[] {"a", new Integer(5)}));
    }

    @Test
    public void anAddedGroupMakesItsPointsFoundButNeverOverridesABuiltInOne() throws Exception {
        MQeTraceRenderer renderer = new MQeTraceRenderer();
        MQeTracePoint own = new MQeTracePoint((short)101, "own point #", "Caller", "run()", (short)1, 0L);
        MQeTracePointGroup mine = group("MINE", 1L << 40, own);
        // A point reusing the built-in number -30017; the CONNACK check below shows the built-in
        // text still wins.
        mine.addTracePoint(new MQeTracePoint((short)-30017, "overridden", "Caller", "run()", (short)2, 0L));

        assertTrue(renderer.addGroup(mine));
        try {
            assertSame(mine, MQeTraceRenderer.getGroup(String.valueOf(1L << 40)));
            assertSame(own, renderer.getTracePoint((short)101));
            assertEquals("own point x", renderer.getMessage((short)101, new Object[] {"x"}));
            assertEquals("CONNACK received - return code:0", renderer.getMessage((short)-30017, new Object[] {"0"}));

            // Refused on a registered bitmask, and on a registered name
            assertFalse(renderer.addGroup(new MQeTracePointGroup("OTHER", 'T', 4L)));
            assertFalse(renderer.addGroup(new MQeTracePointGroup("ENTRY", 'T', 1L << 41)));
            assertNull(MQeTraceRenderer.getGroup(String.valueOf(1L << 41)));
            // 23 built-ins plus MINE; neither refused group was added.
            assertEquals(24, MQeTraceRenderer.getGroups().length);
        } finally {
            // The registry is static, so leaving MINE registered would break the 23-group count in
            // other tests.
            renderer.removeGroup(mine);
        }
    }

    @Test
    public void removingAGroupDropsOnlyThePointsLeftInNoGroup() throws Exception {
        MQeTraceRenderer renderer = new MQeTraceRenderer();
        // One point object held by two groups, to show a point stays findable while any group
        // still holds it.
        MQeTracePoint shared = new MQeTracePoint((short)102, "shared", "Caller", "run()", (short)1, 0L);
        MQeTracePointGroup first = group("FIRST", 1L << 42, shared);
        MQeTracePointGroup second = group("SECOND", 1L << 43, shared);
        assertTrue(renderer.addGroup(first));
        assertTrue(renderer.addGroup(second));

        assertTrue(renderer.removeGroup(first));
        assertNull(MQeTraceRenderer.getGroup(String.valueOf(1L << 42)));
        assertNotNull(renderer.getTracePoint((short)102));

        assertTrue(renderer.removeGroup(second));
        assertNull(renderer.getTracePoint((short)102));
        // With no point left for 102, the values are joined, so the single value "102" comes back
        // unchanged.
        assertEquals("102", renderer.getMessage((short)102, new Object[] {"102"}));
        // Removing a group that is no longer registered returns false.
        assertFalse(renderer.removeGroup(second));
    }
}
