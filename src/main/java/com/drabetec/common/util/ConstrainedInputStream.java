/*
 * Exposes a window of an underlying stream. The constructor skips bytesToSkip bytes; reads then
 * return at most length bytes before reporting end of stream with -1.
 */
package com.drabetec.common.util;

import java.io.IOException;
import java.io.InputStream;

public class ConstrainedInputStream extends InputStream {

	private int length;
	private final InputStream decorated;

	public ConstrainedInputStream(InputStream is, int length, int bytesToSkip) throws IOException {
		this.decorated = is;
		this.length = length;
		long skipped;
		// skip may move fewer bytes than asked, so it is repeated until the count reaches zero or
		// skip returns 0.
		while (bytesToSkip > 0 && (skipped = is.skip(bytesToSkip)) > 0) {
			bytesToSkip -= skipped;
		}
	}

	@Override
	public int read() throws IOException {
		if (length <= 0) {
			return -1;
		}
		length--;
		return decorated.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (length <= 0) {
			return -1;
		}
		// Caps the request at the remaining budget: with 10 bytes left, a 64-byte read asks for
		// only 10.
		if (length < len) {
			len = length;
		}
		int read = decorated.read(b, off, len);
		if (read > 0) {
			length -= read;
		}
		return read;
	}

}
