package com.ibm.MQIsdp;

/**
 * What ClientMQIsdp tells its handler, from its reader thread.
 */
public interface MQIsdpAdvancedCallback
{
  /** The QoS 1 or 2 flow of the message with this id has ended. */
  public void published(int msgId);

  /** The connection broke without a disconnect being asked for. */
  public void connectionLost() throws Exception;

  /** A message arrived on a subscribed topic. */
  public void publishArrived(String topic, byte[] data, int qos, boolean retained);
}
