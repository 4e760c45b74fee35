package com.pribelio.starmagic.model;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * Appends bytes to a file starting at a fixed position.
 */
public class SeekableFileSink implements Serializable {

	private RandomAccessFile file;
	private long offset;

	public SeekableFileSink() throws IOException {
		this("", 0L);
	}

	/**
	 * Opens the file for reading and writing and moves the file pointer to the given offset, so
	 * the first write lands there.
	 */
	public SeekableFileSink(String path, long offset) throws IOException {
		this.file = new RandomAccessFile(path, "rw");
		this.offset = offset;
		file.seek(offset);
	}

	// Writes at the current file position; the offset only selects the slice of data.
	public synchronized int write(byte[] data, int offset, int length) throws IOException {
		file.write(data, offset, length);
		return length;
	}
}
