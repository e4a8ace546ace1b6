/*
 * Drives AppMQIsdp in MicroEmulator's headless runner by reading the current Displayable and
 * calling the MIDlet's commandAction with a command of the wanted label, as a user's key press
 * would. The MIDlet's own thread waits in run() while it shows a screen; screen() polls thread
 * stacks until that thread waits and the wanted title is current, keeping every press in step with
 * the MIDlet. Separate ClientMQIsdp instances with Recorders publish or subscribe through the
 * shared broker to check what the MIDlet sends and receives. After each test, end() cancels the
 * MIDlet until its thread is gone and terminates those clients.
 */
package com.ibm.MQIsdp.midpapp;

import static com.ibm.MQIsdp.Recorder.await;
import static com.ibm.MQIsdp.Recorder.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.MQIsdp.Broker;
import com.ibm.MQIsdp.ClientMQIsdp;
import com.ibm.MQIsdp.Recorder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs AppMQIsdp in MicroEmulator, as its user does, against a real mosquitto; a second client
 * checks what the broker sees.
 */
public class AppMQIsdpTest {

    private AppMQIsdp midlet;
    /**
     * Clients made by client(), terminated in end().
     */
    private final Vector clients = new Vector();

    @Before
    public void start() throws Exception {
        // Lets the emulator run without a display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", AppMQIsdp.class.getName()});
        // The MIDlet instance the runner started, used for its Display and its commandAction.
        midlet = (AppMQIsdp)MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the MIDlet: Cancel, on whatever it shows, until its thread is gone. */
    @After
    public void end() throws Exception {
        // Up to 100 rounds of 100 ms; each Cancel steps back one screen, Options to Connection and
        // Connection to exit, as cancelDisconnectsThenEndsTheMIDlet shows, so repeated presses end
        // the thread from any screen.
        for (int i = 0; i < 100 && uiThread() != null; i++) {
            if (waiting()) press("Cancel", Display.getDisplay(midlet).getCurrent());
            Thread.sleep(100);
        }
        // Terminated whether or not they ever connected.
        for (int i = 0; i < clients.size(); i++) {
            ((ClientMQIsdp)clients.elementAt(i)).terminate();
        }
    }

    /** The threads running the MIDlet's run(). */
    private static Vector uiThreads() {
        Vector threads = new Vector();
        // A thread counts when any frame of its stack is AppMQIsdp.run, so also while run has
        // called deeper methods.
        for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            StackTraceElement[] stack = (StackTraceElement[])entry.getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(AppMQIsdp.class.getName()) && stack[i].getMethodName().equals("run")) {
                    threads.addElement(entry.getKey());
                    // Adds each thread once however many matching frames it has.
                    break;
                }
            }
        }
        return threads;
    }

    private static Thread uiThread() {
        Vector threads = uiThreads();
        // The first one found; startShowsTheConnectionForm checks that there is only one.
        return threads.isEmpty() ? null : (Thread)threads.elementAt(0);
    }

    /** Whether the MIDlet's thread waits on its lock in run(). */
    private static boolean waiting() {
        Thread ui = uiThread();
        // WAITING covers an untimed Object.wait; a running, blocked or timed-waiting thread gives
        // false.
        if (ui == null || ui.getState() != Thread.State.WAITING) return false;
        StackTraceElement[] stack = ui.getStackTrace();
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) i++;
        return i > 0 && i < stack.length && stack[i].getMethodName().equals("run");
    }

    /** The screen with this title, once the MIDlet waits for the user on it. */
    private Displayable screen(String title) throws Exception {
        Displayable shown = null;
        // Each round sleeps 50 ms, plus 100 ms when the thread waits, so this gives up after about
        // 5 to 15 seconds.
        for (int i = 0; i < 100; i++) {
            if (waiting()) {
                // Display.setCurrent is carried out by the emulator's event thread
                Thread.sleep(100);
                shown = Display.getDisplay(midlet).getCurrent();
                // Checks waiting again after the pause, so the MIDlet has not moved on from the
                // screen read.
                if (waiting() && shown != null && title.equals(shown.getTitle())) return shown;
            }
            Thread.sleep(50);
        }
        // Names the last screen seen, or null if the MIDlet never waited.
        fail("showing " + (shown == null ? null : shown.getTitle()) + ", not " + title);
        return null;
    }

    private void press(String label, Displayable screen) {
        // Every press uses the same type and priority, so only the label tells the commands apart.
        midlet.commandAction(new Command(label, Command.OK, 1), screen);
    }

    private static void fill(Displayable form, int item, String text) {
        ((TextField)((Form)form).get(item)).setString(text);
    }

    private void connect(String clientId, int port) throws Exception {
        Displayable form = screen("Connection");
        fill(form, 0, clientId);
        fill(form, 2, String.valueOf(port));
        press("Connect", form);
    }

    private void option(int index) throws Exception {
        // Options lists 0 Publish, 1 Subscribe, 2 Unsubscribe, 3 Inbox, as
        // connectShowsOptionsOrTheConnectionFormAgainWhenNothingListens checks.
        List options = (List)screen("Options");
        options.setSelectedIndex(index, true);
        press("Select", options);
    }

    /** Fills the Publish, Subscribe or Unsubscribe form, presses its command and waits for its return. */
    private void submit(String title, String[] fields) throws Exception {
        Displayable form = screen(title);
        for (int i = 0; i < fields.length; i++) {
            fill(form, i, fields[i]);
        }
        // Each form's command has the form's title as its label; waiting for that title again
        // returns once the MIDlet shows the form anew.
        press(title, form);
        screen(title);
    }

    private Recorder subscriber(String topic) throws Exception {
        Recorder recorder = new Recorder();
        // Subscribes at QoS 2 under the id "s-" plus the topic and waits for its own "ready"
        // message, so the subscription is active when this returns.
        subscribe(client("s-" + topic, recorder), recorder, topic, 2);
        return recorder;
    }

    private ClientMQIsdp client(String clientId, Recorder recorder) throws Exception {
        ClientMQIsdp client = new ClientMQIsdp("127.0.0.1", Broker.port());
        client.registerAdvancedHandler(recorder);
        clients.addElement(client);
        // The return code is not checked here; a refused connect still throws.
        client.connect(clientId, true, (short)15);
        return client;
    }

    /** Opens the inbox from Options until it lists this many topics, and returns them. */
    private List inbox(int count) throws Exception {
        // Messages reach the inbox from the MIDlet's reader thread, so the count may lag: Cancel
        // back to Options and reopen, up to 50 times. An empty inbox is a Form, not a List, hence
        // the instanceof check.
        for (int i = 0; i < 50; i++) {
            option(3);
            Displayable inbox = screen("Topics received:");
            if (inbox instanceof List && ((List)inbox).size() == count) return (List)inbox;
            press("Cancel", inbox);
            Thread.sleep(100);
        }
        fail("the inbox holds no " + count + " topics");
        return null;
    }

    private static String[] topics(List list) {
        // Entries in list order.
        String[] topics = new String[list.size()];
        for (int i = 0; i < topics.length; i++) {
            topics[i] = list.getString(i);
        }
        return topics;
    }

    @Test
    public void startShowsTheConnectionForm() throws Exception {
        Form form = (Form)screen("Connection");
        // The Connection form's defaults: client id, host and port.
        assertEquals("MQISDP_MIDLET", ((TextField)form.get(0)).getString());
        assertEquals("127.0.0.1", ((TextField)form.get(1)).getString());
        assertEquals("1883", ((TextField)form.get(2)).getString());

        // Minimizing and restoring the window pauses and resumes the MIDlet
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pause then start again, as when the window is restored.
        access.pauseApp();
        access.startApp();
        screen("Connection");
        // Resuming must not start a second thread in run().
        assertEquals(1, uiThreads().size());
    }

    @Test
    public void connectShowsOptionsOrTheConnectionFormAgainWhenNothingListens() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the MIDlet prints, flushing each line, to find its connect failure
        // message.
        System.setOut(new PrintStream(printed, true));
        try {
            // Nothing listens on a free port, so the MIDlet returns to the Connection form.
            connect("m-nothing", Broker.freePort());
            Displayable form = screen("Connection");
            // An empty port field also fails back to the Connection form.
            fill(form, 2, "");
            press("Connect", form);
            screen("Connection");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Connect exception caught"));

        connect("m-connect", Broker.port());
        List options = (List)screen("Options");
        assertEquals(Arrays.asList(new String[] {"Publish", "Subscribe", "Unsubscribe", "Inbox"}),
                     Arrays.asList(topics(options)));
        // The MIDlet connects with cleanStart false, c0 in the log, and keepalive 15.
        assertTrue(Broker.logged("as m-connect (p1, c0, k15)"));
    }

    @Test
    public void publishReachesASubscriberAtEachQosAndAnEmptyQosPublishesNothing() throws Exception {
        // Subscribed at QoS 2, so each message arrives at the QoS it was published with.
        Recorder subscriber = subscriber("m/publish");
        connect("m-publish", Broker.port());
        option(0);
        // Each form returns only once its flow is acknowledged
        submit("Publish", new String[] {"m/publish", "zero", "0"});
        submit("Publish", new String[] {"m/publish", "one", "1"});
        submit("Publish", new String[] {"m/publish", "two", "2"});
        // An empty QoS field publishes nothing; the QoS 1 publish after it shows the form still
        // works.
        submit("Publish", new String[] {"m/publish", "none", ""});
        submit("Publish", new String[] {"m/publish", "after", "1"});
        // Five entries: "ready" and the four messages that were published.
        await(subscriber.arrived, 5);
        assertEquals(Arrays.asList(new String[] {"m/publish ready 0", "m/publish zero 0", "m/publish one 1",
                                                 "m/publish two 2", "m/publish after 1"}),
                     subscriber.arrived);
    }

    @Test
    public void subscribeBringsOthersMessagesToTheInbox() throws Exception {
        connect("m-subscribe", Broker.port());
        option(1);
        submit("Subscribe", new String[] {"m/subscribe"});
        // Published while the MIDlet shows the Subscribe form; inbox() retries until it has
        // arrived.
        client("m-other", new Recorder()).publish("m/subscribe", "hello".getBytes(), 2, false);
        press("Cancel", screen("Subscribe"));
        assertEquals("m/subscribe", inbox(1).getString(0));
    }

    @Test
    public void unsubscribeStopsLaterMessages() throws Exception {
        connect("m-unsubscribe", Broker.port());
        option(1);
        submit("Subscribe", new String[] {"m/gone"});
        submit("Subscribe", new String[] {"m/kept"});
        press("Cancel", screen("Subscribe"));
        option(2);
        submit("Unsubscribe", new String[] {"m/gone"});
        ClientMQIsdp other = client("m-other", new Recorder());
        // Both at QoS 1 from one connection, so a "late" that arrived would come before "later".
        other.publish("m/gone", "late".getBytes(), 1, false);
        other.publish("m/kept", "later".getBytes(), 1, false);
        press("Cancel", screen("Unsubscribe"));
        // Only m/kept reaches the inbox after unsubscribing from m/gone.
        assertEquals("m/kept", inbox(1).getString(0));
    }

    @Test
    public void inboxReadsAndDeletesMessages() throws Exception {
        connect("m-inbox", Broker.port());
        option(1);
        // The # wildcard covers m/inbox/a, b and c.
        submit("Subscribe", new String[] {"m/inbox/#"});
        ClientMQIsdp other = client("m-other", new Recorder());
        other.publish("m/inbox/a", "data a".getBytes(), 1, false);
        other.publish("m/inbox/b", "data b".getBytes(), 1, false);
        other.publish("m/inbox/c", "data c".getBytes(), 1, false);
        press("Cancel", screen("Subscribe"));

        List inbox = inbox(3);
        assertEquals(Arrays.asList(new String[] {"m/inbox/a", "m/inbox/b", "m/inbox/c"}), Arrays.asList(topics(inbox)));
        inbox.setSelectedIndex(1, true);
        // Read opens a form titled by the topic, showing the data in a StringItem.
        press("Read", inbox);
        Form read = (Form)screen("m/inbox/b");
        assertEquals("data b", ((StringItem)read.get(0)).getText());
        // OK on the read form returns to the inbox list.
        press("OK", read);

        inbox = (List)screen("Topics received:");
        inbox.setSelectedIndex(0, true);
        // Delete on the list removes the selected message, here m/inbox/a.
        press("Delete", inbox);
        inbox = (List)screen("Topics received:");
        assertEquals(Arrays.asList(new String[] {"m/inbox/b", "m/inbox/c"}), Arrays.asList(topics(inbox)));
        inbox.setSelectedIndex(1, true);
        press("Read", inbox);
        // Delete on a read form also removes that message and returns to the list.
        press("Delete", screen("m/inbox/c"));
        inbox = (List)screen("Topics received:");
        assertEquals(Arrays.asList(new String[] {"m/inbox/b"}), Arrays.asList(topics(inbox)));
        // Deletes the one message left.
        press("Delete", inbox);

        Form empty = (Form)screen("Topics received:");
        // With no messages the inbox is a Form holding an "Inbox empty" item.
        assertEquals("Inbox empty", ((StringItem)empty.get(0)).getLabel());
        press("Cancel", empty);
        // Cancel on the empty inbox returns to Options.
        screen("Options");
    }

    @Test
    public void cancelDisconnectsThenEndsTheMIDlet() throws Exception {
        connect("m-exit", Broker.port());
        // Cancel on Options disconnects, which the broker logs, and returns to the Connection
        // form.
        press("Cancel", screen("Options"));
        assertTrue(Broker.logged("Client m-exit disconnected."));
        press("Cancel", screen("Connection"));
        // Cancel on the Connection form ends the MIDlet; waits up to five seconds for its thread
        // to finish.
        for (int i = 0; i < 50 && uiThread() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(uiThread());
    }

    @Test
    public void aLostConnectionIsConnectedAgain() throws Exception {
        Recorder subscriber = subscriber("m/lost");
        connect("m-lost", Broker.port());
        // Waits until the MIDlet is connected before another client takes its id.
        screen("Options");
        // The broker drops the MIDlet's connection when another takes over its client id; the
        // MIDlet's connect again takes it back
        Recorder other = new Recorder();
        client("m-lost", other);
        // The other client losing the id shows the MIDlet connected again and took it back.
        await(other.lost, 1);

        option(0);
        submit("Publish", new String[] {"m/lost", "back", "1"});
        // Two entries: the subscriber's "ready" and "back", sent over the new connection.
        await(subscriber.arrived, 2);
        press("Cancel", screen("Publish"));
        option(1);
        submit("Subscribe", new String[] {"m/lost"});
        client("m-other", new Recorder()).publish("m/lost", "again".getBytes(), 1, false);
        press("Cancel", screen("Subscribe"));
        // A subscription made after reconnecting also delivers to the inbox.
        assertEquals("m/lost", inbox(1).getString(0));
    }
}
