package com.garteren.navigation.debug;

/**
 * Receives the text lines that arrive on the debug socket of {@link SocketHandler}.
 */
public interface SocketHandlerListener {

	/**
	 * Called on the socket thread for each received line.
	 * @param message The received line, with "\r\n" appended.
	 */
	void onReceiveMessage(String message);
}
