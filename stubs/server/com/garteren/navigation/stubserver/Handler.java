/*
 * Part of the stand-in for the app's web services (stubs/server, see StubServer): what every
 * endpoint group shares (query parameters, replies, errors).
 */
package com.garteren.navigation.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the requests below one path prefix: {@link #serve} gets the rest of the path and the
 * query parameters. A {@link BadRequest} becomes status 400, any other failure status 500, so a
 * client never waits for a reply that does not come.
 */
abstract class Handler implements HttpHandler {

	private final String prefix;

	/** @param prefix the path this handler serves, ending with "/". */
	Handler(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Answers one request.
	 *
	 * @param exchange the request and its reply.
	 * @param path the request path after the prefix, e.g. "base/checkUser".
	 * @param params the query parameters.
	 */
	abstract void serve(HttpExchange exchange, String path, Params params) throws IOException, BadRequest;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			path = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
			serve(exchange, path, new Params(exchange.getRequestURI().getRawQuery()));
		} catch (BadRequest e) {
			replyText(exchange, 400, e.getMessage());
		} catch (IOException | RuntimeException e) {
			if (exchange.getResponseCode() == -1) {
				replyText(exchange, 500, String.valueOf(e));
			}
		} finally {
			exchange.close();
		}
	}

	/** Replies with the body and its exact length. */
	static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** Replies with plain text as it is (no newline is added: the app compares "ok" exactly). */
	static void replyText(HttpExchange exchange, int status, String text) throws IOException {
		reply(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Replies 200 with the JSON text of the value. */
	static void replyJson(HttpExchange exchange, Object value) throws IOException {
		reply(exchange, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	/** Replies 200 with the service's error object, which the app turns into an exception by its id. */
	static void replyError(HttpExchange exchange, int errorId, String errorMessage) throws IOException {
		Map<String, Object> error = Json.object();
		error.put("errorId", errorId);
		error.put("errorMessage", errorMessage);
		replyJson(exchange, error);
	}

	/** @return the request body as UTF-8 text. */
	static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A request the server can't answer as asked (a parameter missing or malformed): status 400. */
	static class BadRequest extends Exception {
		private static final long serialVersionUID = 1L;

		BadRequest(String message) {
			super(message);
		}
	}

	/** The query parameters of a request; a name may come more than once. */
	static class Params {
		private final Map<String, List<String>> values = new HashMap<String, List<String>>();

		Params(String rawQuery) {
			if (rawQuery == null || rawQuery.isEmpty()) {
				return;
			}
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				List<String> list = values.get(name);
				if (list == null) {
					list = new ArrayList<String>();
					values.put(name, list);
				}
				list.add(value);
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		/** @return the first value of the parameter, or null. */
		String get(String name) {
			List<String> list = values.get(name);
			return list == null ? null : list.get(0);
		}

		/** @return every value of the parameter, in request order (empty if none). */
		List<String> all(String name) {
			List<String> list = values.get(name);
			return list == null ? Collections.<String>emptyList() : list;
		}

		/** @return the first value of the parameter; it must be present and not empty. */
		String required(String name) throws BadRequest {
			String value = get(name);
			if (value == null || value.isEmpty()) {
				throw new BadRequest("parameter " + name + " missing");
			}
			return value;
		}

		/** @return the first value of the parameter as an int; it must be present. */
		int requiredInt(String name) throws BadRequest {
			return toInt(name, required(name));
		}

		/** @return the first value of the parameter as a long; it must be present. */
		long requiredLong(String name) throws BadRequest {
			String value = required(name);
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				throw new BadRequest("parameter " + name + " is not a number: " + value);
			}
		}

		static int toInt(String name, String value) throws BadRequest {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new BadRequest("parameter " + name + " is not a number: " + value);
			}
		}
	}
}
