/*
 * Tests ClientMQIsdp end to end against the one mosquitto that Broker starts, with a Recorder as
 * each client's handler collecting what its reader thread reports. Clients are made through
 * connect, which records them so that the @After method terminates each one, stopping its reader
 * thread and keepalive timer before the next test. Assertions either read the Recorder vectors
 * once await has given the reader thread time, or read the broker's log through Broker.logged.
 */
package com.ibm.MQIsdp;

import static com.ibm.MQIsdp.Recorder.await;
import static com.ibm.MQIsdp.Recorder.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class ClientMQIsdpTest {

    /**
     * Every client made by connect, kept so terminate() can stop it after the test.
     */
    private final Vector clients = new Vector();

    private ClientMQIsdp connect(String clientId, Recorder recorder) throws Exception {
        // Keepalive 15 seconds is the k15 that connectSpeaksMQIsdpVersion3 looks for in the broker
        // log.
        return connect(clientId, recorder, (short)15);
    }

    private ClientMQIsdp connect(String clientId, Recorder recorder, short keepAlive) throws Exception {
        ClientMQIsdp client = new ClientMQIsdp("127.0.0.1", Broker.port());
        client.registerAdvancedHandler(recorder);
        // Recorded before connecting, so a client whose connect throws is still terminated.
        clients.addElement(client);
        // connect returns the CONNACK return code, 0 when accepted; cleanStart true shows in the
        // broker log as c1.
        assertEquals(0, client.connect(clientId, true, keepAlive));
        return client;
    }

    @After
    public void terminate() {
        // terminate sends nothing and checks for a null socket and timer, so it also works on
        // clients that already disconnected.
        for (int i = 0; i < clients.size(); i++) {
            ((ClientMQIsdp)clients.elementAt(i)).terminate();
        }
    }

    @Test
    public void connectSpeaksMQIsdpVersion3() throws Exception {
        connect("c-connect", new Recorder());
        // p1 is the broker's name for protocol MQIsdp version 3
        assertTrue(Broker.logged("as c-connect (p1, c1, k15)"));
    }

    @Test
    public void publishReachesTheSubscriberAndEndsQos1And2FlowsWithPublished() throws Exception {
        Recorder subscriber = new Recorder();
        // The helper waits for the subscriber's own "ready" message, so the subscription is active
        // before publishing; that message is the first entry checked below.
        subscribe(connect("c-subscriber", subscriber), subscriber, "t/publish", 2);
        Recorder publisher = new Recorder();
        ClientMQIsdp client = connect("c-publisher", publisher);

        // At QoS 0 no id is taken and published is never called, so only one and two appear in
        // publisher.published.
        assertEquals(0, client.publish("t/publish", "zero".getBytes(), 0, false));
        int one = client.publish("t/publish", "one".getBytes(), 1, false);
        int two = client.publish("t/publish", "two".getBytes(), 2, false);

        // Four entries: "ready" plus the three publishes, each arriving at its own QoS since all
        // are at or below the subscription's QoS 2.
        await(subscriber.arrived, 4);
        assertEquals(Arrays.asList(new String[] {"t/publish ready 0", "t/publish zero 0", "t/publish one 1", "t/publish two 2"}),
                     subscriber.arrived);
        await(publisher.published, 2);
        assertEquals(Arrays.asList(new Integer[] {new Integer(one), new Integer(two)}), publisher.published);
    }

    @Test
    public void subscribeBringsPublishArrived() throws Exception {
        Recorder retainer = new Recorder();
        // Retained at QoS 1; on subscribing, the broker sends it with the retain bit set, which
        // Recorder shows as " retained".
        connect("c-retainer", retainer).publish("t/subscribe", "kept".getBytes(), 1, true);
        // Once acknowledged, the broker holds the retained message
        await(retainer.published, 1);
        Recorder recorder = new Recorder();
        // Subscribes directly rather than through the helper, whose "ready" message would add a
        // second entry.
        connect("c-subscribe", recorder).subscribe(new String[] {"t/subscribe"}, new int[] {1});
        await(recorder.arrived, 1);
        assertEquals("t/subscribe kept 1 retained", recorder.arrived.elementAt(0));
    }

    @Test
    public void unsubscribeStopsTheTopicOnly() throws Exception {
        Recorder recorder = new Recorder();
        ClientMQIsdp client = connect("c-unsubscribe", recorder);
        subscribe(client, recorder, "t/gone", 0);
        subscribe(client, recorder, "t/kept", 0);
        client.unsubscribe(new String[] {"t/gone"});
        client.publish("t/gone", "late".getBytes(), 0, false);
        client.publish("t/kept", "later".getBytes(), 0, false);
        // Three entries are two "ready" messages and "later"; had "late" arrived it would precede
        // "later" on the same connection and take index 2.
        await(recorder.arrived, 3);
        assertEquals("t/kept later 0", recorder.arrived.elementAt(2));
    }

    @Test
    public void disconnectIsSeenByTheBrokerAndIsNoLoss() throws Exception {
        Recorder recorder = new Recorder();
        connect("c-disconnect", recorder).disconnect();
        assertTrue(Broker.logged("Client c-disconnect disconnected."));
        // Gives the reader thread time to see its stream end; disconnect cleared connected first,
        // so connectionLost must not be called.
        Thread.sleep(200);
        assertTrue(recorder.lost.isEmpty());
    }

    @Test
    public void pingsKeepAnIdleConnectionAlive() throws Exception {
        Recorder recorder = new Recorder();
        // The broker drops a client that sends nothing for one and a half keepalive intervals,
        // checking every few seconds
        connect("c-idle", recorder, (short)1);
        // Keepalive 1 makes the timer send PINGREQ every 500 ms, so the seven seconds span several
        // of the broker's checks.
        Thread.sleep(7000);
        assertTrue(recorder.lost.isEmpty());
    }

    @Test
    public void aDroppedConnectionCallsConnectionLostWhichMayConnectAgain() throws Exception {
        // An array lets the anonymous handler reach the client, which exists only after the
        // handler is built.
        final ClientMQIsdp[] again = new ClientMQIsdp[1];
        Recorder recorder = new Recorder() {
            public void connectionLost() throws Exception {
                super.connectionLost();
                // Runs on the old reader thread; the new connection replaces in, so that thread's
                // stream no longer matches and it reports no second loss.
                again[0].connect("c-lost", true, (short)15);
            }
        };
        again[0] = connect("c-lost", recorder);
        // The broker drops a connection when another takes over its client id
        Recorder other = new Recorder();
        connect("c-lost", other);
        await(recorder.lost, 1);
        // The connect made inside connectionLost took the id back
        await(other.lost, 1);
        // The "ready" message coming back through recorder shows the reconnected client works.
        subscribe(again[0], recorder, "t/lost", 0);
    }

    @Test
    public void connectThrowsACheckedExceptionWhenNothingListensOrTheBrokerRefuses() throws Exception {
        // freePort found the port unbound, so opening the socket fails with a checked IOException.
        assertConnectFails(new ClientMQIsdp("127.0.0.1", Broker.freePort()), "c-nothing");
        // An empty client id is refused by MQIsdp version 3: identifier rejected
        assertEquals("Connection refused, CONNACK return code 2",
                     assertConnectFails(new ClientMQIsdp("127.0.0.1", Broker.port()), "").getMessage());
    }

    /**
     * Returns the checked exception; unchecked ones are rethrown so they fail the test, and fail's
     * AssertionError is an Error, caught by neither clause.
     */
    private static Exception assertConnectFails(ClientMQIsdp client, String clientId) {
        client.registerAdvancedHandler(new Recorder());
        try {
            client.connect(clientId, true, (short)15);
            fail("connected");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return e;
        }
        // Never reached, since fail always throws; the language needs a return here.
        return null;
    }
}
