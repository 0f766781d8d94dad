/*
 * Runs a lazily created singleton that listens on the loopback interface on a background thread
 * and forwards what clients send to registered listeners. Each accepted connection is split into
 * whitespace-separated tokens, and every non-blank token, with CRLF appended, goes to each
 * listener in turn. openConnection starts a new listener thread unless one is marked connected and
 * its server socket is open. closeConnection closes the socket and raises the shouldClose flag
 * that the thread's loops poll. Only the current listener thread may change the connected flag.
 */
package com.garteren.navigation.debug;

import com.garteren.navigation.segin.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SocketHandler {

	/**
	 * Milliseconds that accept waits; when it expires, a SocketTimeoutException caught inside the
	 * loop sends the thread back to recheck shouldClose about once a second while idle.
	 */
	private static final int SOCKET_TIMEOUT = 1000;
	
	private static final int PORT = 38300;

	private static SocketHandler instance = null;

	/**
	 * Published from the listener thread so that closeConnection can close it and unblock accept
	 * from another thread.
	 */
	ServerSocket server = null;

	private final List<SocketHandlerListener> listeners = new ArrayList<SocketHandlerListener>();

	boolean connected = false;

	boolean shouldClose = false;

	Thread initializeConnection = null;

	public static synchronized SocketHandler getInstance() {
		if (SocketHandler.instance == null) {
			SocketHandler.instance = new SocketHandler();
		}
		return SocketHandler.instance;
	}

	private SocketHandler() {
	}

	void initThread() {

		// A new Thread object is built for each call, since a finished Java thread cannot be
		// started again.
		this.initializeConnection = new Thread(new Runnable() {

			public void run() {
				Log.d("", "BEG thread run");

				ServerSocket serverSocket = null;
				try {
					// InetAddress.getByName(null) gives the loopback address, so only local
					// clients can connect; a backlog of 0 lets the implementation choose its
					// default.
					serverSocket = new ServerSocket(PORT, 0, InetAddress.getByName(null));
					server = serverSocket;
					// Set once the bind succeeds, before any client has connected.
					setConnected(true);
					serverSocket.setReuseAddress(true);
					serverSocket.setSoTimeout(SOCKET_TIMEOUT);

					while (!shouldClose()) {
						try {

							Socket sock = serverSocket.accept();

							Scanner sc = new Scanner(sock.getInputStream());
							Log.d("", "Accepting, shouldClose=" + shouldClose());

							// Clients are handled one at a time: the next accept waits until this
							// client ends its stream or a close is requested.
							while (sc.hasNext() && !shouldClose()) {

								String next = sc.next();

								if (next != null && next.trim().length() > 0) {

									// For example, the token "go" reaches listeners as "go\r\n".
									String nextWithEncoding = next + "\r\n";

									Log.d("", nextWithEncoding);
									for (SocketHandlerListener listener : SocketHandler.this.listeners) {
										listener.onReceiveMessage(nextWithEncoding);
									}								
								}
							}
						} catch (SocketTimeoutException e) {
							Log.d("", "Catched timeout exception");
						}
					}


					Log.i("", "Socket Connection ended");

					setConnected(false);
				} catch (SocketTimeoutException e) {
					setConnected(false);
					Log.e("", "Connection has timed out! Please try again", e);
				} catch (SocketException e) {
					setConnected(false);
					if (!shouldClose()) {
						Log.e("", "Socket closed", e);
					} else {
						Log.i("", "Socket closed (like intended)");
					}
				} catch (IOException e) {
					setConnected(false);
					Log.e("", "Read / Write Problems", e);
				} finally {

					try {
						if (serverSocket != null) {
							serverSocket.close();
						}
						setConnected(false);
					} catch (IOException e) {
						setConnected(false);
						Log.e("", "Cannot close server socket" + e);
					}
				}
				Log.i("", "END thread run");
			}
		});
	}

	public synchronized void openConnection() {
		Log.d("", "BEG openConnection");

		// Cleared before the new thread starts, or its loop would exit at once after a previous
		// close.
		shouldClose = false;
		if (!this.connected || server == null || server.isClosed()) {
			// Replacing the reference means setConnected calls from any earlier thread are ignored
			// from now on.
			this.initializeConnection = null;
			this.initThread();
			this.initializeConnection.start();
		}
		Log.d("", "END openConnection");
	}

	public synchronized void closeConnection() {
		Log.d("", "BEG closeConnection");
		try {
			if (server != null && !server.isClosed()) {
				server.close();
			}
		} catch (IOException e) {
			Log.e("", "IOException thrown during socket close.", e);
		}
		shouldClose = true;
		Log.d("", "END closeConnection");
	}

	public synchronized boolean isOpened() {
		Log.d("", "BEG isOpened");
		Log.i("", "Opened=" + connected);
		Log.d("", "END isOpened");
		return this.connected;
	}

	public synchronized boolean shouldClose() {
		return shouldClose;
	}

	/**
	 * Compares with equals through List.contains.
	 */
	public synchronized boolean isListener(final SocketHandlerListener listener) {
		Log.d("", "BEG addListener");
		Log.d("", "END addListener");
		return this.listeners.contains(listener);
	}

	public synchronized void addListener(final SocketHandlerListener listener) {
		Log.d("", "BEG addListener");
		this.listeners.add(listener);
		Log.d("", "END addListener");
	}

	public synchronized void removeListener(final SocketHandlerListener listener) {

		Log.d("", "BEG removeListener");
		this.listeners.remove(listener);
		Log.d("", "END removeListener");
	}

	public synchronized int listenerCount() {
		Log.d("", "BEG listenerCount");
		int retVal = 0;
		if (this.listeners != null) {
			retVal = this.listeners.size();
		}
		Log.d("", "END listenerCount");
		return retVal;
	}

	/**
	 * Ignores calls from any thread other than the current listener thread, so a superseded thread
	 * that is still finishing cannot clear the flag of its replacement.
	 */
	private synchronized void setConnected(boolean parConnected) {
		if (Thread.currentThread() == initializeConnection) {
			connected = parConnected;
		}
	}
}
