package com.ibm.MQIsdp.trace;

import java.util.Vector;

/**
 * A named group of trace points, identified by its bitmask.
 */
public class MQeTracePointGroup
{
    private String name;
    private long bitMask;
    private Vector tracePoints = new Vector();

    /**
     * The code is the group's one-letter type filter; nothing here reads it back.
     */
    public MQeTracePointGroup(String name, char code, long bitMask) {
        this.name = name;
        this.bitMask = bitMask;
    }

    public String getName() {
        return name;
    }

    public long getBitMask() {
        return bitMask;
    }

    /**
     * A point whose number the group already holds, as when a second renderer loads the resource
     * table, is not added.
     */
    public void addTracePoint(MQeTracePoint point) {
        for (int i = 0; i < tracePoints.size(); i++) {
            if (((MQeTracePoint)tracePoints.elementAt(i)).getMessageNumber() == point.getMessageNumber()) return;
        }
        tracePoints.addElement(point);
    }

    /**
     * Returns the points added to this group, in the order they were added.
     */
    public MQeTracePoint[] getTracePoints() {
        MQeTracePoint[] points = new MQeTracePoint[tracePoints.size()];
        tracePoints.copyInto(points);
        return points;
    }
}
