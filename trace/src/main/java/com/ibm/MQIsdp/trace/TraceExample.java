/*
 * Drives the trace renderer end to end from the console: it lists groups and points, renders
 * messages, adds and removes a group of its own, then prints the build identity.
 */
package com.ibm.MQIsdp.trace;

/**
 * Shows the trace renderer as a caller uses it: the groups and their points, rendered messages,
 * a group of one's own added and removed, and the build's identity.
 */
public class TraceExample
{
    public static void main(String[] args) throws Exception {
        MQeTraceRenderer renderer = new MQeTraceRenderer();
        // Loading puts the built-in points into the groups, so the ENTRY listing below has points
        // to show.
        renderer.loadResourceTable();
        System.out.println(MQeTraceRenderer.getGroups().length + " groups registered");
        // Groups are looked up by their bitmask written as a decimal string, so key "4" is ENTRY.
        MQeTracePoint[] entry = MQeTraceRenderer.getGroup("4").getTracePoints();
        System.out.print("ENTRY holds " + entry.length + " points:");
        for (int i = 0; i < entry.length; i++) {
            System.out.print(" " + entry[i].getMessageNumber());
        }
        System.out.println();

        System.out.println(renderer.getMessage((short)-30017, new Object[] {"0"}));
        System.out.println(renderer.getMessage((short)-30020, new Object[] {"12", "1", "false"}));
        // Number 42 has no trace point, so the values are joined in order instead, giving "unknown
        // number, values joined: ab".
        System.out.println(renderer.getMessage((short)42, new Object[] {"unknown number, values joined: ", "a", "b"}));

        MQeTracePointGroup example = new MQeTracePointGroup("EXAMPLE", 'X', 1L << 30);
        example.addTracePoint(new MQeTracePoint((short)1000, "example point, value #", "TraceExample", "main(String[])", (short)0, 0L));
        System.out.println("EXAMPLE added: " + renderer.addGroup(example));
        // While EXAMPLE is registered, the # in point 1000's text is replaced by "42".
        System.out.println(renderer.getMessage((short)1000, new Object[] {"42"}));
        System.out.println("EXAMPLE removed: " + renderer.removeGroup(example));
        // Point 1000 was in no other group, so removing EXAMPLE drops it and this prints null.
        System.out.println("point 1000 after removal: " + renderer.getTracePoint((short)1000));

        short[] version = MQeTraceRenderer.getBuildVersion();
        System.out.println("build " + MQeTraceRenderer.getBuildName() + " version "
                           + version[0] + "." + version[1] + "." + version[2] + "." + version[3]);
    }
}
