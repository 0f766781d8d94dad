/*
 * Part of the stand-in for the app's web services (stubs/server, see StubServer): the features the
 * download service serves, read from the data file catalogue.txt.
 */
package com.garteren.navigation.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The features of catalogue.txt (lines F: feature, V: version of the feature above, D: file of
 * the version above; the file's format is described in its head). Sizes and hashes are computed
 * from the files whenever they are asked for, so they always match what is served.
 */
final class Catalogue {

	/** Size of a download block; the app expects blocks of exactly 1 MiB, the last one shorter. */
	static final int BLOCK_SIZE = 1048576;

	/** What the app hashes of a speaker (FeatureIntegrator.checkSpeakerHash): the first 64 KiB. */
	private static final int MASTER_HASH_BYTES = 65536;

	static final class Feature {
		final int id;
		final int type;
		final boolean essential;
		final String name;
		final String description;
		final List<Version> versions = new ArrayList<Version>();

		Feature(int id, int type, boolean essential, String name, String description) {
			this.id = id;
			this.type = type;
			this.essential = essential;
			this.name = name;
			this.description = description;
		}
	}

	static final class Version {
		final Feature feature;
		final int id;
		final int versionNumber;
		final int majorVersionNumber;
		final String versionName;
		final String releaseDate;
		final boolean packed;
		/** The icon (downloadMeta), or null. */
		final File icon;
		final List<FeatureFile> files = new ArrayList<FeatureFile>();

		Version(Feature feature, int id, int versionNumber, int majorVersionNumber, String versionName,
				String releaseDate, boolean packed, File icon) {
			this.feature = feature;
			this.id = id;
			this.versionNumber = versionNumber;
			this.majorVersionNumber = majorVersionNumber;
			this.versionName = versionName;
			this.releaseDate = releaseDate;
			this.packed = packed;
			this.icon = icon;
		}

		/** @return the file the app stores under that name, or null. */
		FeatureFile file(String name) {
			for (FeatureFile file : files) {
				if (file.name.equals(name)) {
					return file;
				}
			}
			return null;
		}
	}

	static final class FeatureFile {
		final int id;
		/** The name the app stores the file under in the version folder (may hold sub-folders). */
		final String name;
		final File file;

		FeatureFile(int id, String name, File file) {
			this.id = id;
			this.name = name;
			this.file = file;
		}
	}

	private final Map<Integer, Version> versions = new LinkedHashMap<Integer, Version>();

	Catalogue(File dataDir) throws IOException {
		Feature feature = null;
		Version version = null;
		for (String[] row : StubServer.readTable(new File(dataDir, "catalogue.txt"))) {
			if (row[0].equals("F")) {
				feature = new Feature(Integer.parseInt(row[1]), Integer.parseInt(row[2]),
						Boolean.parseBoolean(row[3]), row[4], row[5]);
				version = null;
			} else if (row[0].equals("V") && feature != null) {
				File icon = row[7].equals("-") ? null : new File(dataDir, row[7]);
				version = new Version(feature, Integer.parseInt(row[1]), Integer.parseInt(row[2]),
						Integer.parseInt(row[3]), row[4], row[5], Boolean.parseBoolean(row[6]), icon);
				feature.versions.add(version);
				versions.put(version.id, version);
			} else if (row[0].equals("D") && version != null) {
				version.files.add(new FeatureFile(Integer.parseInt(row[1]), row[2], new File(dataDir, row[3])));
			} else {
				throw new IOException("catalogue.txt: unexpected line " + String.join("\t", row));
			}
		}
	}

	/** @return the version with that feature_version_id, or null. */
	Version version(int id) {
		return versions.get(id);
	}

	/** @return the size of a file; the app keeps sizes as int. */
	static int size(FeatureFile file) throws IOException {
		long length = Files.size(file.file.toPath());
		if (length > Integer.MAX_VALUE) {
			throw new IOException(file.file + " is too large for the app (2 GiB at most)");
		}
		return (int) length;
	}

	/** @return the number of bytes the app downloads for the version: the sum of its file sizes. */
	static int size(Version version) throws IOException {
		long sum = 0;
		for (FeatureFile file : version.files) {
			sum += size(file);
		}
		if (sum > Integer.MAX_VALUE) {
			throw new IOException("feature version " + version.id + " is too large for the app");
		}
		return (int) sum;
	}

	/** @return the lower-case hex MD5 of the whole file. */
	static String md5(FeatureFile file) throws IOException {
		return hex(digest("MD5").digest(Files.readAllBytes(file.file.toPath())));
	}

	/**
	 * @return the bytes of block {@code block} of the file (1 MiB each, the last one shorter), or
	 *         null if the file has no such block.
	 */
	static byte[] block(FeatureFile file, int block) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file.file, "r");
		try {
			long offset = (long) block * BLOCK_SIZE;
			if (block < 0 || offset >= raf.length()) {
				return null;
			}
			byte[] data = new byte[(int) Math.min(BLOCK_SIZE, raf.length() - offset)];
			raf.seek(offset);
			raf.readFully(data);
			return data;
		} finally {
			raf.close();
		}
	}

	/** @return the lower-case hex MD5 of the bytes (the block's "hash" header). */
	static String md5(byte[] data) {
		return hex(digest("MD5").digest(data));
	}

	/**
	 * The version's master hash, as the app checks it for speakers (FeatureIntegrator
	 * .checkSpeakerHash): the lower-case hex SHA-256 of the first 64 KiB of the hashed file,
	 * zero-padded to 64 KiB, followed by the file's length as 8 bytes little-endian. The hashed file
	 * is the speaker's "...circ10.ogg" (recorded voice) or "...0.pil" (TTS voice), else the first
	 * file; in a packed version it is looked up inside packedFeatureVersion.zip, as it lies on the
	 * device after unpacking.
	 */
	static String masterHash(Version version) throws IOException {
		if (version.files.isEmpty()) {
			return "";
		}
		byte[] content = null;
		FeatureFile first = version.files.get(0);
		if (version.packed) {
			content = hashedZipEntry(first.file);
		} else {
			for (FeatureFile file : version.files) {
				if (isHashedName(file.name)) {
					content = Files.readAllBytes(file.file.toPath());
					break;
				}
			}
		}
		if (content == null) {
			content = Files.readAllBytes(first.file.toPath());
		}
		MessageDigest sha = digest("SHA-256");
		byte[] head = new byte[MASTER_HASH_BYTES];
		System.arraycopy(content, 0, head, 0, Math.min(content.length, MASTER_HASH_BYTES));
		sha.update(head);
		sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(content.length).array());
		return hex(sha.digest());
	}

	private static boolean isHashedName(String name) {
		return name.endsWith("circ10.ogg") || name.endsWith("0.pil");
	}

	/** @return the content of the zip's hashed entry, else of its first file entry, or null. */
	private static byte[] hashedZipEntry(File zip) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			ZipEntry chosen = null;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				if (chosen == null || isHashedName(entry.getName())) {
					chosen = entry;
				}
				if (isHashedName(entry.getName())) {
					break;
				}
			}
			if (chosen == null) {
				return null;
			}
			InputStream in = zipFile.getInputStream(chosen);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			zipFile.close();
		}
	}

	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
