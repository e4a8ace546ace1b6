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

    public void addTracePoint(MQeTracePoint point) {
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
