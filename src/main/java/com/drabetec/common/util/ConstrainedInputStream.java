package com.drabetec.common.util;

import java.io.IOException;
import java.io.InputStream;

public class ConstrainedInputStream extends InputStream {

	private int length;
	private final InputStream decorated;

	public ConstrainedInputStream(InputStream is, int length, int bytesToSkip) throws IOException {
		this.decorated = is;
		this.length = length;
		is.skip(bytesToSkip);
	}

	@Override
	public int read() throws IOException {
		if (length-- <= 0) {
			return -1;
		}
		return decorated.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		if (length == -1) {
			return length;
		}
		if (length < b.length) {
			int rlen = length;
			length = -1;
			return decorated.read(b, 0, rlen);
		}
		length -= b.length;
		return decorated.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (length == -1) {
			return length;
		}
		if (length < len) {
			int rlen = length;
			length = -1;
			return decorated.read(b, off, rlen);
		}
		length -= len;
		return decorated.read(b, off, len);
	}

}
