/*
 * Part of the stand-in for the app's web services (stubs/server, see StubServer): the push backend
 * (the app's NAVIGATION_BACKEND_SERVICE_URL), which takes the messaging token and the results of
 * remote jobs, and serves the tour files its pushed jobs name.
 */
package com.garteren.navigation.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Map;

/**
 * POST token (JSON deviceId, packageName, token, imei) and POST saveResult (JSON params,
 * errorTypeId, requestId), as the app's BackendService and NavigatorFirebaseMessagingService send
 * them. The app reads only the status: 200 for a well-formed request, 400 otherwise. GET
 * tours/&lt;file&gt;: a tour file (.bcr) of the tours folder, the bcrUrl of a pushed job
 * (message type 307).
 */
final class PushBackend extends Handler {

	private final File tours;

	PushBackend(String prefix, File tours) {
		super(prefix);
		this.tours = tours;
	}

	@Override
	void serve(HttpExchange exchange, String path, Params params) throws IOException, BadRequest {
		if (path.startsWith("tours/") && exchange.getRequestMethod().equals("GET")) {
			File tour = new File(tours, path.substring("tours/".length()));
			if (!tour.isFile() || !tour.getParentFile().equals(tours)) {
				replyText(exchange, 404, "no such tour: " + path);
				return;
			}
			reply(exchange, 200, "application/octet-stream", Files.readAllBytes(tour.toPath()));
			return;
		}
		if (!path.equals("token") && !path.equals("saveResult")) {
			replyText(exchange, 404, "no such service: " + path);
			return;
		}
		if (!exchange.getRequestMethod().equals("POST")) {
			replyText(exchange, 405, "POST only");
			return;
		}
		Map<?, ?> json;
		try {
			Object value = Json.read(body(exchange));
			if (!(value instanceof Map)) {
				throw new BadRequest("a JSON object is expected");
			}
			json = (Map<?, ?>) value;
		} catch (IllegalArgumentException e) {
			throw new BadRequest(e.getMessage());
		}
		if (path.equals("token")) {
			// The token of the device's messaging install; imei is left out when the app has none.
			for (String key : new String[] { "deviceId", "packageName", "token" }) {
				Object value = json.get(key);
				if (!(value instanceof String) || ((String) value).isEmpty()) {
					throw new BadRequest(key + " missing");
				}
			}
			if (json.containsKey("imei") && !(json.get("imei") instanceof String)) {
				throw new BadRequest("imei is not a string");
			}
		} else {
			// One reply of the remote interface to a pushed job; requestId is left out when the
			// job had none.
			if (!(json.get("params") instanceof Map)) {
				throw new BadRequest("params missing");
			}
			Object errorTypeId = json.get("errorTypeId");
			if (!(errorTypeId instanceof BigDecimal) || ((BigDecimal) errorTypeId).scale() > 0) {
				throw new BadRequest("errorTypeId missing");
			}
			if (json.containsKey("requestId") && !(json.get("requestId") instanceof String)) {
				throw new BadRequest("requestId is not a string");
			}
		}
		replyText(exchange, 200, "");
	}
}
