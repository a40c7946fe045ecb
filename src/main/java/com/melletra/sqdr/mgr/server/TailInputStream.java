/*
 * Wraps a stream whose data may still be growing: single-byte reads poll every 9 ms until a byte
 * arrives, while array reads take at most the cached available count.
 */
package com.melletra.sqdr.mgr.server;

import java.io.IOException;
import java.io.InputStream;

public class TailInputStream extends InputStream {
	
	InputStream in;
	/**
	 * Cached in.available() result, counted down per byte read and refreshed only once it is zero
	 * or less.
	 */
	int savedAvailable;
	
	public TailInputStream(InputStream in) {
		this.in = in;
		savedAvailable = 0;
	}
	
	@Override
	public int available() throws IOException {
		if (savedAvailable > 0)
			return savedAvailable;
		savedAvailable = in.available();
		return savedAvailable;
	}
	
	public int read() throws IOException {
		int b = -1;
		do {
			if (in.available() > 0) {
				b = in.read();
				if (b != -1) {
					savedAvailable--;
					return b;
				}
			}
			try {
				Thread.sleep(9);
			} catch (InterruptedException ie) {
			}
		}
		while (b == -1);
		return b;
	}
	
	public int read(byte b[], int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		
		if (len < savedAvailable) {
			len = in.read(b, off, len);
			savedAvailable -= len;
			return len;
		}
		if (savedAvailable < 1) {
			available();
		}
		// Caps the read at the reported count, e.g. len 20 with 10 available reads at most 10;
		// with nothing reported, -1 is returned instead of blocking.
		if (savedAvailable > 0) {
			if (len > savedAvailable) {
				len = savedAvailable;
			}
			len = in.read(b, off, len);
			savedAvailable -= len;
			return len;
		}
		return -1;
	}
	
	public void close() throws IOException {
		in.close();
	}
	
}
