package com.garteren.navigation.download;

import com.garteren.navigation.download.model.FileBlock;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class RandomAccessBlockFile {
	
	private RandomAccessFile file;
	private String fileName;
	
	public RandomAccessBlockFile(String fileName) throws FileNotFoundException {
		this.fileName = fileName;
		this.file = new RandomAccessFile(this.fileName, "rw");
	}
	
	public void close() throws IOException {
		file.close();
	}
	
	/**
	 * Writes the given FileBlock into the opened file.
	 * Closes the input stream of FileBlock at the end of the write.
	 * 
	 * @param fileBlock block to write
	 * @throws IOException if an I/O error occurs
	 * @throws IllegalArgumentException if the given input stream is null.
	 */
	public void write(FileBlock fileBlock, Interruptible interruptible) throws IOException, InterruptedException {
		if (fileBlock.getDataStream() == null) {
			throw new IllegalArgumentException("Given input stream is null");
		}
		
		// blocks are 1 MiB each
		int offset = fileBlock.getId() * 1048576;
		int endPos = (fileBlock.getId() + 1) * 1048576;
		byte[] buffer = new byte[65536];
		int len = 0;
		
		// The read happens before the bounds check, so a stream longer than the block is written
		// past endPos by up to one buffer of 64 KiB.
		while (((len = fileBlock.getDataStream().read(buffer)) != -1) && (offset < endPos)) {
			if (interruptible.isInterrupted()) {
				throw new InterruptedException();
			}
			
			file.seek(offset);
			file.write(buffer, 0, len);
			
			offset += len;
		}
		
		// sync forces the block to disk before the stream is closed, so a verified block survives
		// a crash.
		file.getFD().sync();
		fileBlock.getDataStream().close();
	}
	
	
	public String getBlockHash(FileBlock fileBlock) throws IOException {
		int offset = fileBlock.getId() * 1048576;
		byte[] buffer = new byte[fileBlock.getSize()];
		
		file.seek(offset);
		// A single read may return fewer bytes than the block size, which leaves the tail of the
		// buffer as zeros in the hash.
		file.read(buffer);
		
		return getHash(buffer);
	}
	
	private String getHash(byte[] byteMessage) {
		byte[] hashedBytes = DigestUtils.md5(byteMessage);
		return new String(Hex.encodeHex(hashedBytes));
	}
	
	/**
	 * Hashes the whole file as stored on disk, independent of the open handle.
	 */
	public String getHash() throws IOException {
		String MD5 = null;
		InputStream is = null;
		try {
			is = new FileInputStream(fileName);
			MD5 = new String(Hex.encodeHex(DigestUtils.md5(is)));
		}
		finally {
			if (is != null) { is.close(); }
		}
		return MD5;
	}
}
