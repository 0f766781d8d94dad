/*
 * Describes one block of a file being downloaded: its id, owning file id, hash, verification
 * status, size and an optional stream of its data. A size of -1 means the block is a full
 * BLOCKSIZE block.
 */
package com.garteren.navigation.download.model;

import java.io.InputStream;

public class FileBlock {
	
	/**
	 * FileDesc also divides a file's size by this value to count its blocks.
	 */
	public static final int BLOCKSIZE = 1024 * 1024; // 1 MB
	
	private int id;
	private int fileId;
	private String hash;
	private int size = -1;
	private Status status;
	private InputStream dataStream = null;
	
	
	
	public FileBlock(int id, int fileId, String hash, Status status, int size) {
		this.id = id;
		this.fileId = fileId;
		this.hash = hash;
		this.status = status;
		this.size = size;
	}
	
	
	public int getId() {
		return id;
	}
	public int getFileId() {
		return fileId;
	}
	
	public String getHash() {
		return hash;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public int getSize() {
		// A stored -1 reports the full 1,048,576 bytes. Any other value, such as a shorter last
		// block, is returned as is.
		return size == -1 ? BLOCKSIZE : size;
	}

	
	public InputStream getDataStream() {
		return dataStream;
	}

	
	public void setDataStream(InputStream inputStream) {
		this.dataStream = inputStream;
	}

	public enum Status {
		Missing(0),
		Verified(1);
		
		private int id = 0;
		   
		Status(int id) {
			this.id = id;
		}
		   
		public int getId() { return id; }
		/**
		 * Every id other than 1, including unknown ids, maps to Missing.
		 */
		public static Status fromInt(int id) {
			switch (id){
				case 1:
					return Verified;
				default:
					return Missing;
			}
		}
		   
		@Override
		public String toString() {
			return String.valueOf(this.getId());
		}
	}

	

}
