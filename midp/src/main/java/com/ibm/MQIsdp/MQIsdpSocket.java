package com.ibm.MQIsdp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection that ClientMQIsdp talks to the broker through.
 */
public interface MQIsdpSocket
{
  public void setConnection(String address, int port) throws IOException;

  public InputStream getInputStream() throws IOException;

  public OutputStream getOutputStream() throws IOException;

  public void close() throws IOException;
}
