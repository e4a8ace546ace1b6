package com.ibm.MQIsdp;

import com.ibm.MQIsdp.midp.MQIsdpMidpSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A client that speaks the MQIsdp protocol (protocol name "MQIsdp", version 3) to a broker through
 * an MQIsdpMidpSocket. Once connected, a reader thread handles all that the broker sends and calls
 * the registered handler; a timer sends PINGREQ within the keepalive interval.
 */
public class ClientMQIsdp
  implements Runnable
{
  private static final int CONNECT     = 0x10;
  private static final int CONNACK     = 0x20;
  private static final int PUBLISH     = 0x30;
  private static final int PUBACK      = 0x40;
  private static final int PUBREC      = 0x50;
  private static final int PUBREL      = 0x60;
  private static final int PUBCOMP     = 0x70;
  private static final int SUBSCRIBE   = 0x80;
  private static final int UNSUBSCRIBE = 0xA0;
  private static final int PINGREQ     = 0xC0;
  private static final int DISCONNECT  = 0xE0;
  // Set on PUBREL, SUBSCRIBE and UNSUBSCRIBE: QoS 1
  private static final int QOS_1       = 0x02;

  private String                 host;
  private int                    port;
  private MQIsdpSocket           socket    = null;
  private DataInputStream        in        = null;
  private OutputStream           out       = null;
  private MQIsdpAdvancedCallback handler   = null;
  private volatile boolean       connected = false;
  private int                    msgId     = 0;
  private Timer                  pinger    = null;

  public ClientMQIsdp(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public void registerAdvancedHandler(MQIsdpAdvancedCallback handler) {
    this.handler = handler;
  }

  /**
   * Opens a new socket, sends CONNECT and reads CONNACK on the calling thread, so that it also
   * works from connectionLost() on the reader thread. Throws when the broker cannot be reached or
   * answers with a return code other than 0.
   */
  public int connect(String clientId, boolean cleanStart, short keepAlive)
    throws Exception
  {
    closeSocket();
    socket = new MQIsdpMidpSocket();
    socket.setConnection(host, port);
    in = new DataInputStream(socket.getInputStream());
    out = socket.getOutputStream();

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(body);
    d.writeUTF("MQIsdp");
    d.writeByte(3);
    d.writeByte(cleanStart ? 0x02 : 0);
    d.writeShort(keepAlive);
    d.writeUTF(clientId);
    send(CONNECT, body.toByteArray());

    int header = in.readUnsignedByte();
    byte[] ack = readBody(in);
    int rc = ack.length == 2 ? ack[1] : -1;
    if ( header != CONNACK || rc != 0 ) {
      closeSocket();
      throw new IOException("Connection refused, CONNACK return code " + rc);
    }
    connected = true;
    new Thread(this).start();
    if ( pinger == null && keepAlive > 0 ) {
      pinger = new Timer();
      pinger.schedule(new TimerTask() {
        public void run() {
          try {
            if ( connected ) send(PINGREQ, new byte[0]);
          } catch ( IOException e ) {
            // The reader thread sees the broken connection
          }
        }
      }, keepAlive * 500L, keepAlive * 500L);
    }
    return rc;
  }

  /**
   * Returns the message id, 0 at QoS 0. At QoS 1 and 2 the handler's published(msgId) is called
   * when the flow ends.
   */
  public int publish(String topic, byte[] data, int qos, boolean retained)
    throws Exception
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(body);
    d.writeUTF(topic);
    int id = 0;
    if ( qos > 0 ) {
      id = nextMsgId();
      d.writeShort(id);
    }
    d.write(data);
    send(PUBLISH | qos << 1 | (retained ? 1 : 0), body.toByteArray());
    return id;
  }

  public int subscribe(String[] topics, int[] qos)
    throws Exception
  {
    return sendTopics(SUBSCRIBE | QOS_1, topics, qos);
  }

  public int unsubscribe(String[] topics)
    throws Exception
  {
    return sendTopics(UNSUBSCRIBE | QOS_1, topics, null);
  }

  /**
   * Sends DISCONNECT and closes the socket. A disconnect that was asked for is not a lost
   * connection.
   */
  public int disconnect()
    throws Exception
  {
    connected = false;
    try {
      send(DISCONNECT, new byte[0]);
    } finally {
      closeSocket();
    }
    return 0;
  }

  /**
   * Stops the keepalive timer and, by closing the socket, the reader thread.
   */
  public void terminate() {
    connected = false;
    if ( pinger != null ) pinger.cancel();
    pinger = null;
    closeSocket();
  }

  /**
   * The reader thread: handles what the broker sends on the stream that was current when it
   * started, until that stream ends.
   */
  public void run() {
    DataInputStream is = in;
    try {
      while ( true ) {
        int header = is.readUnsignedByte();
        receive(header, readBody(is));
      }
    } catch ( Exception e ) {
      // Neither a disconnect nor a newer connect ended this stream, so the connection was lost
      if ( connected && is == in ) {
        connected = false;
        try {
          handler.connectionLost();
        } catch ( Exception ex ) {
          // The handler has given up on the connection
        }
      }
    }
  }

  private void receive(int header, byte[] body)
    throws IOException
  {
    DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
    switch ( header & 0xF0 ) {
    case PUBLISH:
      int qos = (header >> 1) & 3;
      String topic = d.readUTF();
      int id = qos > 0 ? d.readUnsignedShort() : 0;
      byte[] data = new byte[d.available()];
      d.readFully(data);
      handler.publishArrived(topic, data, qos, (header & 1) != 0);
      if ( qos == 1 ) sendId(PUBACK, id);
      else if ( qos == 2 ) sendId(PUBREC, id);
      break;
    case PUBREL:
      sendId(PUBCOMP, d.readUnsignedShort());
      break;
    case PUBREC:
      sendId(PUBREL | QOS_1, d.readUnsignedShort());
      break;
    case PUBACK:
    case PUBCOMP:
      handler.published(d.readUnsignedShort());
      break;
    default:
      // SUBACK, UNSUBACK and PINGRESP need no answer
    }
  }

  private int sendTopics(int header, String[] topics, int[] qos)
    throws IOException
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(body);
    int id = nextMsgId();
    d.writeShort(id);
    for ( int i = 0; i < topics.length; i++ ) {
      d.writeUTF(topics[i]);
      if ( qos != null ) d.writeByte(qos[i]);
    }
    send(header, body.toByteArray());
    return id;
  }

  private void sendId(int header, int id)
    throws IOException
  {
    send(header, new byte[] { (byte)(id >> 8), (byte)id });
  }

  /**
   * Writes one packet: the fixed header, the remaining length, seven bits a byte, then the body.
   */
  private synchronized void send(int header, byte[] body)
    throws IOException
  {
    ByteArrayOutputStream packet = new ByteArrayOutputStream();
    packet.write(header);
    int length = body.length;
    do {
      int digit = length % 128;
      length /= 128;
      packet.write(length > 0 ? digit | 0x80 : digit);
    } while ( length > 0 );
    packet.write(body, 0, body.length);
    out.write(packet.toByteArray());
    out.flush();
  }

  private static byte[] readBody(DataInputStream is)
    throws IOException
  {
    int length = 0;
    int multiplier = 1;
    int digit;
    do {
      digit = is.readUnsignedByte();
      length += (digit & 0x7F) * multiplier;
      multiplier *= 128;
    } while ( (digit & 0x80) != 0 );
    byte[] body = new byte[length];
    is.readFully(body);
    return body;
  }

  private synchronized int nextMsgId() {
    msgId = msgId % 65535 + 1;
    return msgId;
  }

  private void closeSocket() {
    try {
      if ( socket != null ) socket.close();
    } catch ( IOException e ) {
      // Already broken
    }
    socket = null;
  }
}
