package com.ibm.MQIsdp;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

/**
 * A handler that records what its client is told.
 */
public class Recorder implements MQIsdpAdvancedCallback {

    public final Vector published = new Vector();
    public final Vector arrived = new Vector();
    public final Vector lost = new Vector();

    public void published(int msgId) {
        published.addElement(new Integer(msgId));
    }

    public void connectionLost() throws Exception {
        lost.addElement("lost");
    }

    public void publishArrived(String topic, byte[] data, int qos, boolean retained) {
        arrived.addElement(topic + " " + new String(data) + " " + qos + (retained ? " retained" : ""));
    }

    /** Subscribes, then waits for a message of the client's own to come back through it. */
    public static void subscribe(ClientMQIsdp client, Recorder recorder, String topic, int qos) throws Exception {
        int size = recorder.arrived.size() + 1;
        client.subscribe(new String[] {topic}, new int[] {qos});
        client.publish(topic, "ready".getBytes(), 0, false);
        await(recorder.arrived, size);
    }

    /** Waits up to five seconds for the record to reach the size, then checks it. */
    public static void await(Vector record, int size) throws InterruptedException {
        for (int i = 0; i < 50 && record.size() < size; i++) {
            Thread.sleep(100);
        }
        assertEquals(record.toString(), size, record.size());
    }
}
