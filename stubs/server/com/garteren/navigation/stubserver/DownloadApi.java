/*
 * Part of the stand-in for the app's web services (stubs/server, see StubServer): the download,
 * licence, management and shop service (the app's DOWNLOAD_SERVER_URL).
 */
package com.garteren.navigation.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The endpoints below the download service's base path, as the app's webInterface tasks call
 * them (all GET, parameters in the query). Catalogue, file lists, blocks, icons, the shop and the
 * account check serve real data; every endpoint that issues, creates or lists licences or
 * licence keys refuses, in a way the app's task turns into an error, except the list of a
 * product's licences, which is empty (the app's "not licensed"). Signatures are accepted as
 * they come (the app's signer is a native stand-in).
 */
final class DownloadApi extends Handler {

	/** errorId of the service: generic error. */
	private static final int ERROR_GENERIC = 1;
	/** errorId of the service: no licence found. */
	private static final int ERROR_NO_LICENSE = 2;
	/** errorId of the service: exists already (the app takes it as success where it creates). */
	private static final int ERROR_ALREADY_EXISTS = 4;
	/** errorId of the service: customer not found (wrong reseller). */
	private static final int ERROR_CUSTOMER_NOT_FOUND = 5;
	/** errorId of the service: signature invalid. */
	private static final int ERROR_SIGNATURE_INVALID = 6;

	private final Catalogue catalogue;
	private final Accounts accounts;
	private final Shop shop;
	/** How many of the next blocks are served corrupted (see StubServer.corruptNextBlocks). */
	private final AtomicInteger blocksToCorrupt;
	/** How many blocks were served. */
	private final AtomicInteger blocksServed;

	DownloadApi(String prefix, Catalogue catalogue, Accounts accounts, Shop shop, AtomicInteger blocksToCorrupt,
			AtomicInteger blocksServed) {
		super(prefix);
		this.catalogue = catalogue;
		this.accounts = accounts;
		this.shop = shop;
		this.blocksToCorrupt = blocksToCorrupt;
		this.blocksServed = blocksServed;
	}

	@Override
	void serve(HttpExchange exchange, String path, Params params) throws IOException, BadRequest {
		if (!exchange.getRequestMethod().equals("GET")) {
			replyText(exchange, 405, "GET only");
			return;
		}
		switch (path) {
		case "base/checkUser":
			// Any 200 body confirms the account; 403 makes the app report "user not found".
			if (isKnownAccount(params)) {
				replyText(exchange, 200, "ok");
			} else {
				replyText(exchange, 403, "unknown account");
			}
			return;
		case "base/getAllLicensesForDeviceAndCustomer":
			// Lists licences: refused. The app waits for ever on any 200 reply that is not an
			// array, so the refusal is a status, which it takes as an error (and keeps its key
			// ring).
			replyText(exchange, 403, "licences are not listed");
			return;
		case "base/getLicensesForProduct":
			// The account's licences of the product: the stand-in holds none, so the list is
			// empty (the app's answer to "not licensed": it offers the purchase). An error reply
			// would stop the app's upgrade and shop checks before they reach the store.
			if (isKnownAccount(params)) {
				replyJson(exchange, new ArrayList<Object>());
			} else {
				replyText(exchange, 403, "unknown account");
			}
			return;
		case "base/getLicensedProducts":
		case "base/registerFeatureVersionForDevice":
			// List licences or issue a licence key: refused.
			if (isKnownAccount(params)) {
				replyError(exchange, ERROR_NO_LICENSE, "No licence found");
			} else {
				replyText(exchange, 403, "unknown account");
			}
			return;
		case "managementService/createLicense":
			// Creates a licence: refused (not with errorId 4, which the app takes as success).
			replyError(exchange, ERROR_GENERIC, "Licences are not created");
			return;
		case "base/getFeatureVersionInfo":
			featureVersionInfo(exchange, params);
			return;
		case "base/getFilesOfFeatureVersion":
			filesOfFeatureVersion(exchange, params);
			return;
		case "downloadService/download":
			block(exchange, params);
			return;
		case "downloadService/downloadMeta":
			icon(exchange, params);
			return;
		case "base/getDeviceAttributes":
			deviceAttributes(exchange, params);
			return;
		case "base/replaceAllDeviceIds":
			replaceAllDeviceIds(exchange, params);
			return;
		case "base/updateDeviceEntriesWithImei":
			if (!isKnownAccount(params)) {
				replyText(exchange, 403, "unknown account");
				return;
			}
			params.required("device_id");
			params.required("imei");
			replyText(exchange, 200, "ok");
			return;
		case "managementService/createCustomer":
			createCustomer(exchange, params);
			return;
		case "managementService/createGoogleAccount":
			createGoogleAccount(exchange, params);
			return;
		case "managementService/createContact":
			createContact(exchange, params);
			return;
		case "managementService/contactExists":
			replyText(exchange, 200, String.valueOf(accounts.hasContact(params.requiredInt("reseller_id"),
					params.required("customer_name"), params.required("email"))));
			return;
		case "shopService/getShopItemsByReseller":
			if (!isKnownAccount(params)) {
				replyText(exchange, 403, "unknown account");
				return;
			}
			replyJson(exchange, shop.itemsOf(params.requiredInt("reseller_id")));
			return;
		default:
			replyText(exchange, 404, "no such service: " + path);
		}
	}

	/** @return whether google_account, reseller_id and password name a known account. */
	private boolean isKnownAccount(Params params) throws BadRequest {
		return accounts.isKnown(params.required("reseller_id"), params.required("google_account"),
				params.get("password"));
	}

	/** Feature entries for the feature_versions asked for (unknown ids are left out). */
	private void featureVersionInfo(HttpExchange exchange, Params params) throws IOException, BadRequest {
		List<Object> entries = new ArrayList<Object>();
		for (String id : params.all("feature_versions")) {
			Catalogue.Version version = catalogue.version(Params.toInt("feature_versions", id));
			if (version == null) {
				continue;
			}
			Map<String, Object> entry = Json.object();
			entry.put("id", version.feature.id);
			entry.put("name", version.feature.name);
			entry.put("description", version.feature.description);
			entry.put("type", version.feature.type);
			entry.put("isEssential", version.feature.essential);
			Map<String, Object> json = Json.object();
			json.put("id", version.id);
			json.put("size", Catalogue.size(version));
			json.put("masterHash", Catalogue.masterHash(version));
			json.put("versionNumber", version.versionNumber);
			json.put("versionName", version.versionName);
			json.put("majorVersionNumber", version.majorVersionNumber);
			json.put("releaseDate", version.releaseDate);
			entry.put("version", json);
			entries.add(entry);
		}
		replyJson(exchange, entries);
	}

	/**
	 * The files of a version with their sizes and MD5 hashes. The app asks packed=true for the
	 * feature types it unpacks; a packed version is served as its one packedFeatureVersion.zip, so
	 * a request whose packed flag differs from the version's finds no such version (404).
	 */
	private void filesOfFeatureVersion(HttpExchange exchange, Params params) throws IOException, BadRequest {
		Catalogue.Version version = catalogue.version(params.requiredInt("feature_version_id"));
		boolean packed = Boolean.parseBoolean(params.required("packed"));
		if (version == null || version.packed != packed) {
			replyText(exchange, 404, "no such feature version");
			return;
		}
		List<Object> files = new ArrayList<Object>();
		for (Catalogue.FeatureFile file : version.files) {
			Map<String, Object> json = Json.object();
			json.put("id", file.id);
			json.put("fileName", file.name);
			json.put("fileSize", Catalogue.size(file));
			json.put("fileHash", Catalogue.md5(file));
			files.add(json);
		}
		replyJson(exchange, files);
	}

	/**
	 * One block of a file, uncompressed, with its MD5 in the "hash" header; corrupted while
	 * blocksToCorrupt is above 0.
	 */
	private void block(HttpExchange exchange, Params params) throws IOException, BadRequest {
		Catalogue.Version version = catalogue.version(params.requiredInt("feature_version_id"));
		Catalogue.FeatureFile file = version == null ? null : version.file(params.required("filename"));
		byte[] data = file == null ? null : Catalogue.block(file, params.requiredInt("block"));
		if (data == null) {
			replyText(exchange, 404, "no such block");
			return;
		}
		exchange.getResponseHeaders().set("hash", Catalogue.md5(data));
		if (blocksToCorrupt.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
			// A transfer error: the block arrives changed, its header still names the true hash.
			data = data.clone();
			data[0] ^= 1;
		}
		blocksServed.incrementAndGet();
		reply(exchange, 200, "application/octet-stream", data);
	}

	/** The version's icon (meta file 1) for any of the app's resolutions 0 to 4; never gzipped. */
	private void icon(HttpExchange exchange, Params params) throws IOException, BadRequest {
		Catalogue.Version version = catalogue.version(params.requiredInt("feature_version_id"));
		int metaFileId = params.requiredInt("meta_file_id");
		int resolution = params.requiredInt("resolution");
		if (version == null || version.icon == null || metaFileId != 1 || resolution < 0 || resolution > 4) {
			replyText(exchange, 404, "no such icon");
			return;
		}
		reply(exchange, 200, "image/png", Files.readAllBytes(version.icon.toPath()));
	}

	/**
	 * The device's state. The stand-in registers no device and holds no licence, so no device or
	 * licence of the account is retracted or expired.
	 */
	private void deviceAttributes(HttpExchange exchange, Params params) throws IOException, BadRequest {
		if (!isKnownAccount(params)) {
			replyText(exchange, 403, "unknown account");
			return;
		}
		params.required("device_id");
		Map<String, Object> json = Json.object();
		json.put("deviceRetracted", false);
		json.put("licenseExpired", false);
		json.put("licenseRetracted", false);
		replyJson(exchange, json);
	}

	/**
	 * Moves the key-ring entries of the account from the old device id to the new one. The stand-in
	 * holds no entries, so there is nothing to move; the request is checked and confirmed.
	 */
	private void replaceAllDeviceIds(HttpExchange exchange, Params params) throws IOException, BadRequest {
		if (!isKnownAccount(params)) {
			replyText(exchange, 403, "unknown account");
			return;
		}
		for (String name : new String[] { "new_device_id", "customer_id", "feature_version_id", "license_id",
				"device_id", "expire_date", "feature_type", "hash", "signature" }) {
			params.required(name);
		}
		replyText(exchange, 200, "ok");
	}

	private void createCustomer(HttpExchange exchange, Params params) throws IOException, BadRequest {
		int reseller = params.requiredInt("reseller_id");
		String customer = params.required("customer_name");
		if (params.get("signature") == null) {
			replyError(exchange, ERROR_SIGNATURE_INVALID, "Signature missing");
		} else if (accounts.addCustomer(reseller, customer)) {
			replyText(exchange, 200, "ok");
		} else {
			replyError(exchange, ERROR_ALREADY_EXISTS, "Customer exists already");
		}
	}

	private void createGoogleAccount(HttpExchange exchange, Params params) throws IOException, BadRequest {
		int reseller = params.requiredInt("reseller_id");
		String customer = params.required("customer_name");
		String googleAccount = params.required("google_account");
		if (params.get("signature") == null) {
			replyError(exchange, ERROR_SIGNATURE_INVALID, "Signature missing");
		} else if (!accounts.hasCustomer(reseller, customer)) {
			replyError(exchange, ERROR_CUSTOMER_NOT_FOUND, "Customer not found");
		} else if (accounts.addGoogleAccount(reseller, googleAccount)) {
			replyText(exchange, 200, "ok");
		} else {
			replyError(exchange, ERROR_ALREADY_EXISTS, "Account exists already");
		}
	}

	private void createContact(HttpExchange exchange, Params params) throws IOException, BadRequest {
		int reseller = params.requiredInt("reseller_id");
		String customer = params.required("customer_name");
		String email = params.required("email");
		if (params.get("signature") == null) {
			replyError(exchange, ERROR_SIGNATURE_INVALID, "Signature missing");
		} else if (!accounts.hasCustomer(reseller, customer)) {
			replyError(exchange, ERROR_CUSTOMER_NOT_FOUND, "Customer not found");
		} else if (accounts.addContact(reseller, customer, email)) {
			replyText(exchange, 200, "ok");
		} else {
			replyError(exchange, ERROR_ALREADY_EXISTS, "Contact exists already");
		}
	}
}
