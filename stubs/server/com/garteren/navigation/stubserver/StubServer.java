/*
 * Stand-in for the app's web services, which can't be had: the download / licence /
 * management / shop service (DownloadApi), the push backend (PushBackend) and the public
 * transport connection server (Timetable), on the JDK's HTTP server, bound to the loopback
 * address. Endpoints that issue, create or list licences or licence keys always refuse (a
 * product's licences are listed as none).
 */
package com.garteren.navigation.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The web services' stand-in. It serves, from a data folder (stubs/data/download: catalogue.txt,
 * accounts.txt, shop.txt, departures.txt, the tours folder and the files they name):
 * <ul>
 * <li>{@link #DOWNLOAD_SERVICE_PATH}: the download, licence, management and shop service;</li>
 * <li>{@link #BACKEND_SERVICE_PATH}: the push backend;</li>
 * <li>{@link #PTA_SERVICE_PATH}: the public transport connection server.</li>
 * </ul>
 * A run or test points the app's settings at {@link #getDownloadServerUrl()},
 * {@link #getNavigationBackendServiceUrl()} and {@link #getPtaServerUrl()}.
 */
public class StubServer {

	/** Path of the download / licence / shop service (the app's setting ends with it). */
	public static final String DOWNLOAD_SERVICE_PATH = "/DownloadServer/rest/";

	/** Path of the push backend (the app appends "/token" and "/saveResult"). */
	public static final String BACKEND_SERVICE_PATH = "/navigationBackendService";

	/** Path of the public transport connection server (the app appends "connections/query"). */
	public static final String PTA_SERVICE_PATH = "/pta/";

	private final HttpServer server;
	private final ExecutorService executor;
	private final AtomicInteger blocksToCorrupt = new AtomicInteger();
	private final AtomicInteger blocksServed = new AtomicInteger();

	/**
	 * Reads the data and binds the loopback address; {@link #start()} starts serving.
	 *
	 * @param dataDir the data folder (stubs/data/download).
	 * @param port the port, or 0 for any free port.
	 * @throws IOException if a data file can't be read or the port can't be bound.
	 */
	public StubServer(File dataDir, int port) throws IOException {
		Catalogue catalogue = new Catalogue(dataDir);
		Accounts accounts = new Accounts(new File(dataDir, "accounts.txt"));
		Shop shop = new Shop(new File(dataDir, "shop.txt"));
		Timetable timetable = new Timetable(PTA_SERVICE_PATH, new File(dataDir, "departures.txt"));

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(DOWNLOAD_SERVICE_PATH,
				new DownloadApi(DOWNLOAD_SERVICE_PATH, catalogue, accounts, shop, blocksToCorrupt, blocksServed));
		server.createContext(BACKEND_SERVICE_PATH + "/", new PushBackend(BACKEND_SERVICE_PATH + "/", new File(dataDir, "tours")));
		server.createContext(PTA_SERVICE_PATH, timetable);
		// The app downloads several features at once.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
	}

	/** Starts serving. */
	public void start() {
		server.start();
	}

	/** Stops serving and frees the port. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Serves the next download blocks changed in their first byte, as a faulty transfer delivers
	 * them; their "hash" header still names the true data. Tests use it to check the app's block
	 * check.
	 *
	 * @param count how many of the next blocks to change.
	 */
	public void corruptNextBlocks(int count) {
		blocksToCorrupt.set(count);
	}

	/** @return how many download blocks the server has served since it started. */
	public int blocksServed() {
		return blocksServed.get();
	}

	/** @return the server's address, e.g. "http://127.0.0.1:8080/". */
	public String getBaseUrl() {
		InetSocketAddress address = server.getAddress();
		String host = address.getAddress().getHostAddress();
		if (address.getAddress() instanceof Inet6Address) {
			host = "[" + host + "]";
		}
		return "http://" + host + ":" + address.getPort() + "/";
	}

	/** @return the value for the app's setting download_server_url (ends with "/"). */
	public String getDownloadServerUrl() {
		return getBaseUrl() + DOWNLOAD_SERVICE_PATH.substring(1);
	}

	/** @return the value for the app's setting navigation_backend_service_url (no "/" at the end). */
	public String getNavigationBackendServiceUrl() {
		return getBaseUrl() + BACKEND_SERVICE_PATH.substring(1);
	}

	/** @return the value for the app's setting pta_server_url (ends with "/"). */
	public String getPtaServerUrl() {
		return getBaseUrl() + PTA_SERVICE_PATH.substring(1);
	}

	/**
	 * @return the rows of a tab-separated data file; blank lines and lines starting with "#" are
	 *         left out.
	 */
	static List<String[]> readTable(File file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			rows.add(line.split("\t", -1));
		}
		return rows;
	}

	/**
	 * Starts the server by hand and serves until the process ends.
	 *
	 * @param args the data folder and the port (0 = any free port).
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java -cp target/test-classes " + StubServer.class.getName()
					+ " <data folder, e.g. stubs/data/download> <port, 0 = any free port>");
			System.exit(2);
		}
		StubServer stubServer = new StubServer(new File(args[0]), Integer.parseInt(args[1]));
		stubServer.start();
		System.out.println("download_server_url=" + stubServer.getDownloadServerUrl());
		System.out.println("navigation_backend_service_url=" + stubServer.getNavigationBackendServiceUrl());
		System.out.println("pta_server_url=" + stubServer.getPtaServerUrl());
	}
}
