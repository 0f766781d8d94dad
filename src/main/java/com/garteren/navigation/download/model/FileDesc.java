/*
 * Describes one file of a feature version, parsed from JSON, with its name, size, hash, owning
 * version id and a download status. fromJSONArray turns each array element into a FileDesc tied to
 * the given version, and each one's status stays null until setStatus is called. The file size
 * also fixes how many BLOCKSIZE blocks the file spans.
 */
package com.garteren.navigation.download.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDesc {
	
	private int id = 0;
	private String name = ""; //$NON-NLS-1$
	private int size = 0;
	private String hash = ""; //$NON-NLS-1$
	
	private int featureVersionId = 0;
	/**
	 * Null until setStatus is called; fromJSON never sets it.
	 */
	private Status status = null;
	
	public FileDesc(int id, String name, int size, String hash, int dataSetVersionId, Status status) {
		super();
		this.id = id;
		this.name = name;
		this.size = size;
		this.hash = hash;
		this.featureVersionId = dataSetVersionId;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public String getHash() {
		return hash;
	}

	public int getFeatureVersionId() {
		return featureVersionId;
	}

	/**
	 * Ceiling division by the block size. For example, 2,500,000 bytes is 2 full blocks plus a
	 * remainder, giving 3; exactly 1,048,576 gives 1; 0 gives 0.
	 */
	public int getBlockCount() {
		return getSize() % FileBlock.BLOCKSIZE == 0 ? getSize() / FileBlock.BLOCKSIZE : getSize() / FileBlock.BLOCKSIZE + 1; 
	}
	
	public Status getStatus() {
		return status;
	}

	
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * All four keys are required, so a missing one throws JSONException. The version id comes from
	 * the passed version, not from the JSON.
	 */
	public static FileDesc fromJSON(JSONObject json, FeatureVersion dataSetVersion) throws JSONException {
		int id = json.getInt("id"); //$NON-NLS-1$
		String name = json.getString("fileName"); //$NON-NLS-1$
		int size = json.getInt("fileSize"); //$NON-NLS-1$
		String hash = json.getString("fileHash"); //$NON-NLS-1$
		
		return new FileDesc(id, name, size, hash, dataSetVersion.getFeatureVersionId(), null);
	}
	
	/**
	 * The first element that fails to parse throws its JSONException out of this method, and no
	 * list is returned. An empty array yields an empty list.
	 */
	public static List<FileDesc> fromJSONArray(JSONArray jsonArray, FeatureVersion dataSetVersion) throws JSONException {	
		List<FileDesc> filesDescs = new ArrayList<>(jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {
			filesDescs.add(fromJSON(jsonArray.getJSONObject(i), dataSetVersion));
		}
		return filesDescs;
	}
	
	public enum Status {
		Missing(0),
		FileInProgress(1),
		Verified(2);
		
		
		static SparseArray<Status> byIdMap = new SparseArray<>();
		static {
			for (Status status : Status.values()) {
				byIdMap.append(status.getId(), status);
			}
		}
		private int id = 0;
		   
		Status(int id) {
			this.id = id;
		}
		   
		public int getId() { 
			return id; 
		}
		
		/**
		 * An id not in the table throws IllegalArgumentException; unlike
		 * FeatureVersion.DownloadStatus.fromInt, it does not fall back to a default.
		 */
		public static Status fromInt(int id) throws IllegalArgumentException {
			Status status = byIdMap.get(id);
			if(status != null){
				return status;
			}
			else {
				throw new IllegalArgumentException("No such status");
			}
		}
		
		@Override
		public String toString() {
			return String.valueOf(this.getId());
		}
	};
}
