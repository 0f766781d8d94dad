/*
 * Part of the stand-in for the app's web services (stubs/server, see StubServer): the public
 * transport connection server (the app's PTA_SERVER_URL), answering from the data file
 * departures.txt.
 */
package com.garteren.navigation.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * connections/query?fromId=&toId=&date=<epoch ms>&departure=1: the next connections from one
 * station to another that leave at or after the date, earliest first, as the app's PTAService
 * reads them. The timetable (lines Z: time zone, S: station, D: a service running every N minutes
 * between a first and a last departure; the file's format is described in its head) is the same
 * every day. Stations without a service between them give an empty result.
 */
final class Timetable extends Handler {

	/** How many connections a reply lists at most (the app uses the first). */
	private static final int MAX_CONNECTIONS = 3;

	private static final class Station {
		final BigDecimal lat;
		final BigDecimal lon;
		final String name;

		Station(BigDecimal lat, BigDecimal lon, String name) {
			this.lat = lat;
			this.lon = lon;
			this.name = name;
		}
	}

	private static final class Service {
		final int from;
		final int to;
		final int firstMinute;
		final int lastMinute;
		final int every;
		final int travelMinutes;
		final BigDecimal price;
		final String currency;

		Service(String[] row) {
			from = Integer.parseInt(row[1]);
			to = Integer.parseInt(row[2]);
			firstMinute = minuteOfDay(row[3]);
			int last = minuteOfDay(row[4]);
			// A last departure before the first one lies after midnight.
			lastMinute = last < firstMinute ? last + 24 * 60 : last;
			every = Integer.parseInt(row[5]);
			travelMinutes = Integer.parseInt(row[6]);
			price = new BigDecimal(row[7]);
			currency = row[8];
		}

		private static int minuteOfDay(String hhmm) {
			String[] parts = hhmm.split(":");
			return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
		}
	}

	private ZoneId zone = ZoneId.of("UTC");
	private final Map<Integer, Station> stations = new HashMap<Integer, Station>();
	private final List<Service> services = new ArrayList<Service>();

	Timetable(String prefix, File file) throws IOException {
		super(prefix);
		for (String[] row : StubServer.readTable(file)) {
			if (row[0].equals("Z")) {
				zone = ZoneId.of(row[1]);
			} else if (row[0].equals("S")) {
				stations.put(Integer.parseInt(row[1]), new Station(new BigDecimal(row[2]), new BigDecimal(row[3]), row[4]));
			} else if (row[0].equals("D")) {
				Service service = new Service(row);
				if (!stations.containsKey(service.from) || !stations.containsKey(service.to) || service.every <= 0) {
					throw new IOException("departures.txt: bad service " + String.join("\t", row));
				}
				services.add(service);
			} else {
				throw new IOException("departures.txt: unexpected line " + String.join("\t", row));
			}
		}
	}

	@Override
	void serve(HttpExchange exchange, String path, Params params) throws IOException, BadRequest {
		if (!exchange.getRequestMethod().equals("GET")) {
			replyText(exchange, 405, "GET only");
			return;
		}
		if (!path.equals("connections/query")) {
			replyText(exchange, 404, "no such service: " + path);
			return;
		}
		int fromId = params.requiredInt("fromId");
		int toId = params.requiredInt("toId");
		long date = params.requiredLong("date");
		if (!"1".equals(params.get("departure"))) {
			throw new BadRequest("only departure=1 (connections leaving after the date) is served");
		}

		// Departures of the day before (services running past midnight) up to the day after.
		List<long[]> found = new ArrayList<long[]>(); // departure ms, arrival ms, service index
		LocalDate day = Instant.ofEpochMilli(date).atZone(zone).toLocalDate().minusDays(1);
		for (int d = 0; d < 3; d++, day = day.plusDays(1)) {
			long midnight = day.atStartOfDay(zone).toInstant().toEpochMilli();
			for (int i = 0; i < services.size(); i++) {
				Service service = services.get(i);
				if (service.from != fromId || service.to != toId) {
					continue;
				}
				for (int minute = service.firstMinute; minute <= service.lastMinute; minute += service.every) {
					long departure = midnight + minute * 60000L;
					if (departure >= date) {
						found.add(new long[] { departure, departure + service.travelMinutes * 60000L, i });
					}
				}
			}
		}
		Collections.sort(found, new Comparator<long[]>() {
			@Override
			public int compare(long[] a, long[] b) {
				return Long.compare(a[0], b[0]);
			}
		});

		List<Object> result = new ArrayList<Object>();
		for (long[] connection : found.subList(0, Math.min(MAX_CONNECTIONS, found.size()))) {
			Service service = services.get((int) connection[2]);
			Map<String, Object> json = Json.object();
			json.put("firstDepartureTime", connection[0]);
			json.put("lastArrivalTime", connection[1]);
			Map<String, Object> price = Json.object();
			price.put("price", service.price);
			price.put("currency", service.currency);
			List<Object> prices = new ArrayList<Object>();
			prices.add(price);
			json.put("price", prices);
			json.put("from", location(service.from));
			json.put("to", location(service.to));
			result.add(json);
		}
		Map<String, Object> reply = Json.object();
		reply.put("result", result);
		replyJson(exchange, reply);
	}

	private Map<String, Object> location(int stationId) {
		Station station = stations.get(stationId);
		Map<String, Object> geopoint = Json.object();
		geopoint.put("lat", station.lat);
		geopoint.put("lon", station.lon);
		Map<String, Object> rmlocation = Json.object();
		rmlocation.put("name", station.name);
		rmlocation.put("geopoint", geopoint);
		Map<String, Object> location = Json.object();
		location.put("rmlocation", rmlocation);
		return location;
	}
}
