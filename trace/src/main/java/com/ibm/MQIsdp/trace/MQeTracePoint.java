package com.ibm.MQIsdp.trace;

/**
 * A trace point: its message number, the text that renders it, and the bitmask of the groups it
 * belongs to.
 */
public class MQeTracePoint
{
    private short messageNumber;
    private String text;
    private long groupsBitMask;

    /**
     * The class, method and line that raise the point are given for the reader of the table;
     * nothing here reads them back.
     */
    public MQeTracePoint(short messageNumber, String text, String className, String method, short line, long groupsBitMask) {
        this.messageNumber = messageNumber;
        this.text = text;
        this.groupsBitMask = groupsBitMask;
    }

    public short getMessageNumber() {
        return messageNumber;
    }

    public long getGroupsBitMask() {
        return groupsBitMask;
    }

    /**
     * Sets the group's bits in this point's mask.
     */
    public void addGroup(MQeTracePointGroup group) {
        groupsBitMask |= group.getBitMask();
    }

    /**
     * Clears the group's bits from this point's mask.
     */
    public void removeGroup(MQeTracePointGroup group) {
        groupsBitMask &= ~group.getBitMask();
    }

    /**
     * Returns the text with each '#' replaced by the next value, in order. A '#' left without a
     * value stays as it is.
     */
    public String getMessage(Object[] values) {
        StringBuffer s = new StringBuffer();
        int v = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '#' && values != null && v < values.length) {
                s.append(values[v++]);
            }
            else {
                s.append(c);
            }
        }
        return s.toString();
    }
}
