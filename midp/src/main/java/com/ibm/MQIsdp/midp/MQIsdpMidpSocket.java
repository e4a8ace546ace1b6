/*
 * Adapts a MIDP socket connection to the MQIsdpSocket interface: setConnection opens the
 * connection, each stream getter opens its stream on first call and then returns the same one, and
 * close shuts both streams and then the connection. setConnection must run before either getter.
 */
package com.ibm.MQIsdp.midp;

import com.ibm.MQIsdp.MQIsdpSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class MQIsdpMidpSocket
  implements MQIsdpSocket
{
  private SocketConnection sc = null;
  private InputStream      is = null;
  private OutputStream     os = null;

  public MQIsdpMidpSocket() {
  }

  public void setConnection(String address, int port)
    throws IOException
  {
    sc = (SocketConnection)Connector.open("socket://" + address + ":" + port);
  }

  public InputStream getInputStream()
    throws IOException
  {
    // Opened at most once per connection, so repeated callers share one stream.
    if ( is == null ) {
      is = sc.openInputStream();
    }
    return is;
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    if ( os == null ) {
      os = sc.openOutputStream();
    }
    return os;
  }

  public void close()
    throws IOException
  {
    // Close everything, then rethrow the first failure
    IOException ie = null;
    try {
      if ( is != null ) is.close();
    } catch ( IOException e ) { ie = e; }
    try {
      if ( os != null ) os.close();
    } catch ( IOException e ) { if ( ie == null ) ie = e; }
    try {
      if ( sc != null ) sc.close();
    } catch ( IOException e ) { if ( ie == null ) ie = e; }
    is = null;
    os = null;
    sc = null;
    if ( ie != null ) {
      throw ie;
    }
  }
}
