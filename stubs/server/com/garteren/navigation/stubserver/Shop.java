/*
 * Part of the stand-in for the app's web services (stubs/server, see StubServer): the shop items
 * of the download service, read from the data file shop.txt.
 */
package com.garteren.navigation.stubserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shop items (lines P: product, I: item; the file's format is described in its head) as the app's
 * ShopItem.fromJSON reads them. A product's list of licences is empty: the stand-in holds none.
 */
final class Shop {

	private static final class Item {
		final int resellerId;
		final Map<String, Object> json;

		Item(int resellerId, Map<String, Object> json) {
			this.resellerId = resellerId;
			this.json = json;
		}
	}

	private final List<Item> items = new ArrayList<Item>();

	Shop(File file) throws IOException {
		Map<Integer, Map<String, Object>> products = new HashMap<Integer, Map<String, Object>>();
		for (String[] row : StubServer.readTable(file)) {
			if (row[0].equals("P")) {
				Map<String, Object> product = Json.object();
				product.put("id", Integer.parseInt(row[1]));
				product.put("name", row[2]);
				product.put("description", row[3]);
				// The account's licences of the product: none (the stand-in holds no licences).
				product.put("licenses", new ArrayList<Object>());
				products.put(Integer.parseInt(row[1]), product);
			} else if (row[0].equals("I")) {
				Map<String, Object> product = products.get(Integer.parseInt(row[3]));
				if (product == null) {
					throw new IOException("shop.txt: item " + row[1] + " names an unknown product " + row[3]);
				}
				int resellerId = Integer.parseInt(row[2]);
				Map<String, Object> item = Json.object();
				item.put("id", Integer.parseInt(row[1]));
				item.put("name", row[7]);
				item.put("description", row[8]);
				item.put("amount", Integer.parseInt(row[4]));
				int duration = Integer.parseInt(row[5]);
				if (duration != -1) {
					item.put("duration", duration);
				}
				item.put("token", row[6]);
				item.put("resellerId", resellerId);
				item.put("product", product);
				items.add(new Item(resellerId, item));
			} else {
				throw new IOException("shop.txt: unexpected line " + String.join("\t", row));
			}
		}
	}

	/** @return the JSON objects of the reseller's items, in file order. */
	List<Object> itemsOf(int resellerId) {
		List<Object> list = new ArrayList<Object>();
		for (Item item : items) {
			if (item.resellerId == resellerId) {
				list.add(item.json);
			}
		}
		return list;
	}
}
