package com.ibm.MQIsdp.midpapp;

/**
 * A message kept in AppMQIsdp's inbox: the topic it arrived on and its data.
 */
public class MQIsdpMsg {

	private String topic;
	private byte[] data;

	public MQIsdpMsg(String topic, byte[] data) {
		this.topic = topic;
		this.data = data;
	}

	public String getTopic() {
		return topic;
	}

	public byte[] getData() {
		return data;
	}
}
