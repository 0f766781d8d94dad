package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for the push messaging library's {@code com.google.firebase.messaging.RemoteMessage}
 * (the old API the code uses is not served by any registry): one received push message, its
 * sender and its data.
 */
public class RemoteMessage {

	private final String from;
	private final Map<String, String> data;

	/**
	 * Builds a message for delivery to {@link FirebaseMessagingService#onMessageReceived}.
	 * @param from The sender.
	 * @param data The data of the message.
	 */
	public RemoteMessage(String from, Map<String, String> data) {
		this.from = from;
		this.data = data;
	}

	/**
	 * @return the data of the message.
	 */
	public Map<String, String> getData() {
		return data;
	}

	/**
	 * @return the sender.
	 */
	public String getFrom() {
		return from;
	}
}
