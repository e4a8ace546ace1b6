package com.ibm.MQIsdp.midpapp;

import com.ibm.MQIsdp.ClientMQIsdp;
import com.ibm.MQIsdp.MQIsdpAdvancedCallback;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet Class to show how to use the facilities in
 * the ClientMQIsdp. The MIDlet will run when it is selected
 * from the mobile 'applications' screen and will display
 * some screens, which will display a UI for user interaction
 * with the object.
 */
public class AppMQIsdp extends MIDlet implements CommandListener, Runnable, MQIsdpAdvancedCallback {

	private ClientMQIsdp cm = null;
	private boolean running = true;
	private boolean connected = false;
	private boolean carryOn = false;
	private boolean deleteMsg = false;
	private Displayable currentDisplay = null;
	private Object lock = new Object();
	private Thread ourThread = null;
	private String clientId = null;
	private Vector inbox = new Vector();

	
	public AppMQIsdp() {
		running = true;
	}
	

	/**
	 * This method is called on exit of the MIDlet, and gives the MIDlet
	 * the opportunity to stop any threads and then terminate.
	 *
	 */
	public synchronized void destroyApp(boolean unconditional) {
		
		// Disconnects before stopping the loop.
		disconnect();
		running = false;
		ourThread = null;

	}

	/**
	 * This method is called to pause the MIDlet.
	 *
	 */
	public void pauseApp() {

	}

	/**
	 * This method is called to start the MIDlet running.
	 *
	 */
	public void startApp() {
		
		// Called again when the MIDlet resumes from a pause; the thread started first carries on.
		if (ourThread == null) {
			ourThread = new Thread(this);
			ourThread.start();
		}

	}

	/**
	 * The run method handles user interaction. It presents the
	 * connection screen, then the options list, and waits on the
	 * lock for user input before performing the selected option.
	 *
	 */
	public void run() {
	    
	    // A display state to indicate something is running
        Form progress = new Form("Progress Indicator", new Item[]{new Gauge("Executing...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE)});
        ((Gauge)progress.get(0)).setValue(Gauge.CONTINUOUS_RUNNING);
        
	    while (running) {
		    
	        while (!connected) {
	            
	            // Cleared before each wait, so only a command other than Cancel leaves it true.
	            carryOn = false;
	            connectDisplay();
	            try {
	                synchronized (lock) {
	                    // Blocks until commandAction() notifies the lock, which happens only after
	                    // it has set currentDisplay and carryOn for the pressed command.
	                    lock.wait();
	                }
	            }
	            catch (Exception ex) {}
	            
			    // Cancel on the connection form ends the MIDlet instead of retrying.
			    if (!carryOn) {
			        running = false;
			        break;
			    }
			    
			    Display.getDisplay(this).setCurrent(progress);
	            // On a checked failure connected stays false, so the connection form is shown
	            // again.
	            connect();
	            
	        }

	        // Present main options list
	        String[] options = new String[] {"Publish", "Subscribe", "Unsubscribe", "Inbox"};
	        List optionsList = new List("Options",List.IMPLICIT,options,null);
	        optionsList.setSelectCommand(new Command("Select", Command.ITEM, 1));
	        optionsList.addCommand(new Command("Cancel", Command.CANCEL, 1));
	        optionsList.setCommandListener(this);
	        carryOn = true;
		    
	        // Present the appropriate option 	        
			while (connected) {
			    
		        carryOn = false;
		        Display.getDisplay(this).setCurrent(optionsList);
		        try {
		            synchronized (lock) {
		                lock.wait();
		            }
		        }
		        catch (Exception ex) {}
		        
			    // After Cancel, disconnect() clears connected and carryOn stays false, so the
			    // option loop below is skipped and the outer loop returns to the connection form.
			    if (!carryOn) {
			        disconnect();
			    }
				int opNum = optionsList.getSelectedIndex();
			    Displayable optionDisplay = selectedOptionDisplay(opNum);			    
			    
			    // Perform the selected option 
			    while (carryOn) {
			        
			        carryOn = false;
			        deleteMsg = false;
			        Display.getDisplay(this).setCurrent(optionDisplay);
			        try {
			            synchronized (lock) {
			                lock.wait();
			            }
			        }
			        catch (Exception ex) {}
				    
			        Form currentForm = null;
			        TextField topic = null;
	                String[] topics = null;
				    if (carryOn) {

	                    // Option 3 shows the inbox list rather than a form; every other option's
	                    // form holds the topic field at item 0.
	                    if (opNum != 3) {
					        currentForm = (Form)currentDisplay;
		                    Display.getDisplay(this).setCurrent(progress);
			                topic = (TextField)currentForm.get(0);
			                topics = new String[1];
	                    }

		                try {
		                
				    		switch (opNum) {

		                    case 0:
		                        TextField data = (TextField)currentForm.get(1);
				    			// The QoS field is numeric with one character, so the value is 0
				    			// to 9 and is clamped to 0..2; for example "5" becomes 2. An empty
				    			// field makes parseInt throw, and the catch below skips the
				    			// publish.
				    			int qos = Integer.parseInt(((TextField)currentForm.get(2)).getString());
				    			if (qos > 2) qos = 2;
				    			else if ( qos < 0) qos = 0;
		                        // The lock is held from before the publish, so published() cannot
		                        // notify it before this thread waits.
		                        synchronized (lock) {
		                        cm.publish(topic.getString(),data.getString().getBytes(),qos,false);
		                        // For QoS 1 or 2 this waits until published() notifies the lock.
		                        if (qos > 0) {
			                        try {
			                            synchronized (lock) {
			                                lock.wait();
			                            }
			                        }
			                        catch (Exception ex) {}
		                        }
		                        }
		                        break;
		                        
		                    case 1:
			                    int[] qs = new int[1];
		                        topics[0] = topic.getString();
		                        // Subscriptions are always made at QoS 1.
		                        qs[0] = 1;
		                        cm.subscribe(topics,qs);
		                        break;
		                        
		                    case 2:
		                        topics[0] = topic.getString();
		                        cm.unsubscribe(topics);
		                        break;
		                        
		                    case 3:
		                        List inList = (List)currentDisplay;
		                        // The list's Delete command sets deleteMsg before the wait, so
		                        // deletion skips the read screen; otherwise the message is shown
		                        // until OK or Delete is pressed.
		                        if (!deleteMsg) {
		                            readMessageDisplay((MQIsdpMsg)inbox.elementAt(inList.getSelectedIndex()));
			                        try {
			                            synchronized (lock) {
			                                lock.wait();
			                            }
			                        }
			                        catch (Exception ex) {}		                            
		                        }		                        
		                        if (deleteMsg) {
		                            inbox.removeElementAt(inList.getSelectedIndex());
		                            // The list is rebuilt after removal so its indices keep
		                            // matching inbox positions.
		                            optionDisplay = selectedOptionDisplay(opNum);
		                        }
		                        break;


				    		}
			                Thread.sleep(100);		                	
		                }
		                catch (Exception ex) {
		                    System.out.println("Option exception caught");
		                }

				    }
			    }

				
			}

		}
		
		// Resources are released before the platform is told the MIDlet has finished.
		destroyApp(true);
		notifyDestroyed();
		
	}
	
	
	/**
	 * Presents the display to connect to a server
	 */
	public void connectDisplay() {

		TextField id = new TextField("Client Id", "MQISDP_MIDLET", 15, TextField.ANY);
		TextField ip = new TextField("IP address", "127.0.0.1", 15, TextField.ANY);
		TextField port = new TextField("IP port", "1883", 4, TextField.NUMERIC);

		Form connectForm = new Form("Connection", new Item[] {id,ip,port});
		Command connect = new Command("Connect", Command.OK, 1);
		Command cancel = new Command("Cancel", Command.CANCEL, 1);
		connectForm.addCommand(connect);
		connectForm.addCommand(cancel);
		connectForm.setCommandListener(this);	  
        Display.getDisplay(this).setCurrent(connectForm);

	}
	

	/**
	 * Presents the display associated with the selected option
	 * from the main options list.
	 */
	public Displayable selectedOptionDisplay(int opNum) {
	    
	    String title;
	    int size;

	    switch (opNum) {
	    
	    case 0:
	        // Publish needs topic, data and QoS fields; subscribe and unsubscribe need only the
	        // topic. The inbox is built separately.
	        size=3;
	        break;
        case 3:
            return buildInbox();
        default:
            size=1;
            break;
	    }
	    
	    Item[] form = new Item[size];
	    form[0] = new TextField("Topic", null, 15, TextField.ANY);

	    switch (opNum) {
	    
	    case 0:
	        TextField data = new TextField("Data", null, 15, TextField.ANY);
	        TextField qos = new TextField("QoS", "1", 1, TextField.NUMERIC);
	        form[1] = data;
	        form[2] = qos;
	    }
	    
	    title = null;
	    switch (opNum) {
	    
	    case 0:
	        title = "Publish";
	        break;
	    case 1:
	        title = "Subscribe";
	        break;
	    case 2:
	        title = "Unsubscribe";
	    }
	    Form optionForm = new Form(title, form);
	    optionForm.addCommand(new Command(title, Command.OK, 1));
	    optionForm.addCommand(new Command("Cancel", Command.CANCEL, 1));
	    optionForm.setCommandListener(this);	  
	    return optionForm;
	    
	}
	
	
	/**
	 * Presents a display containing a list of the
	 * messages in the InBox.
	 */
	public Displayable buildInbox() {
	    
	    int counter = 0;
	    List inboxList;
	    
	    if (inbox.size() > 0) {
	        // Topics are kept in inbox order, so a list index is also an inbox index.
	        String[] topics = new String[inbox.size()];
	        MQIsdpMsg msg = null;
	        Enumeration en = inbox.elements();
	        while (en.hasMoreElements()) {
	            msg = (MQIsdpMsg)en.nextElement();
	            topics[counter++] = msg.getTopic();
	        }
		    inboxList = new List("Topics received:",List.IMPLICIT,topics,null);
	        inboxList.setSelectCommand(new Command("Read", Command.ITEM, 1));
	        inboxList.addCommand(new Command("Delete", Command.ITEM, 2));
	        inboxList.addCommand(new Command("Cancel", Command.CANCEL, 3));
	        inboxList.setCommandListener(this);
	    }
	    else {
	        // An empty inbox offers only Cancel, so case 3 in run() is never reached with this
	        // form.
	        Form inboxForm = new Form("Topics received:", new Item[] {new StringItem("Inbox empty",null)});
		    inboxForm.addCommand(new Command("Cancel", Command.CANCEL, 1));
		    inboxForm.setCommandListener(this);	  
		    return inboxForm;
	    }
	    return inboxList;
	}
	

	/**
	 * Presents the contents of a MQIsdpMsg to the user
	 * @param msg the message to display
	 */
	public void readMessageDisplay(MQIsdpMsg msg) {
	    
	    Form readForm = new Form(msg.getTopic(), new Item[] {new StringItem(null,new String(msg.getData()))});
        readForm.addCommand(new Command("OK", Command.OK, 1));
        readForm.addCommand(new Command("Delete", Command.CANCEL, 1));
        readForm.setCommandListener(this);	  
        Display.getDisplay(this).setCurrent(readForm);
	    
	}
	

	/**
	 * Handler method to capture screen button actions from user.
	 * The relevant semaphore lock is notified to indicate the user
	 * has taken some action.
	 */
	public void commandAction(Command c, Displayable d) {
	    
	    // Kept so the UI thread reads its fields from the screen that issued the command.
	    currentDisplay = d;
        carryOn = true;
        // Commands are told apart by label, so the read form's Delete counts as a delete even
        // though its type is CANCEL.
        if (c.getLabel().equals("Cancel")) {
            carryOn = false;
        }
        else if (c.getLabel().equals("Delete")) {
            deleteMsg = true;
        }
	    synchronized (lock) {
            lock.notify();
        }
	    
	}
	
	
	/**
	 * MQIsdpAdvancedCallback
	 */
	
	public void published(int msgId) {
	    // Releases the publish wait in run() for QoS 1 or 2 messages.
	    synchronized (lock) {
            lock.notify();
        }
	}

	
	public void connectionLost() throws Exception {
	    try {
	        // Reconnects with the same client id and arguments as connect(); on failure the state
	        // is marked disconnected and the exception is passed on.
	        cm.connect(clientId, false, (short)15);
	    }
	    catch (Exception e) {
	        connected = false;
	        throw e;
	    }
	}

	
	public void publishArrived(String topic, byte[] data, int qos, boolean qos2) {
        MQIsdpMsg msg = new MQIsdpMsg(topic,data);
        // Messages are appended in arrival order; Vector methods are synchronized, so this
        // callback can add while the UI thread reads.
        inbox.addElement(msg);
	}	

	
	
	/**
	 * Connects to server using information taken
	 * from the connection form.
	 */
	public void connect() {

        Form currentForm = (Form)currentDisplay;
        TextField id = (TextField)currentForm.get(0);
        TextField ip = (TextField)currentForm.get(1);
        TextField port = (TextField)currentForm.get(2);
        clientId = id.getString();
        try {
            cm = new ClientMQIsdp(ip.getString(),Integer.parseInt(port.getString()));
            cm.registerAdvancedHandler(this);
            cm.connect(clientId, false, (short)15);
            connected = true;
        }
        catch (RuntimeException rx) {
            // A mistyped field, such as an empty port, fails like a refused connection, so the
            // connection form is shown again.
            System.out.println("Connect exception caught");
            connected = false;
        }
        catch (Exception ex) {
            System.out.println("Connect exception caught");
            connected = false;
        }
        
	}
	

	/**
	 * Disconnect from Server
	 */
	public void disconnect() {

	    try {
		    // The server is contacted only when a connection exists; connected ends false in every
		    // case, even if disconnecting throws.
		    if (cm != null && connected) {
		        cm.disconnect();
		        cm.terminate();
		        cm = null;
		    }
	    }
	    catch (Exception ex) {
	        System.out.println("Disconnect exception caught");
	    }
	    connected = false;

	}
  

}
