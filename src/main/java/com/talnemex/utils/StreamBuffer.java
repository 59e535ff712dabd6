package com.talnemex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes the internal buf so callers can use it without copying; only the first count bytes are
 * valid.
 */
public class StreamBuffer extends ByteArrayOutputStream {
	private static final int CB_CHUNK = 4096;
	private static final int CB_MAXALLOC = CB_CHUNK * 64;

	public StreamBuffer(final int initialCapacity) {
		super(initialCapacity <= 0 ? CB_CHUNK : initialCapacity);
	}

	/**
	 * Reads to end of stream, growing the buffer so at least one byte is free before each read.
	 */
	public int Read(final InputStream stream) throws IOException {
		int cbReadTotal = 0;
		while (true) {
			CheckBufferSpace(1);
			final int cbRead = stream.read(buf, count, buf.length - count);
			if (cbRead < 0) {
				break;
			}
			cbReadTotal += cbRead;
			count += cbRead;
		}
		return cbReadTotal;
	}

	public void writeASCII(final String src) throws IOException {
		// String.getBytes() doesn't work here - does UTF-8 conversion for
		// every character in src.
		final int srcLength = src.length();
		CheckBufferSpace(srcLength);
		// The deprecated getBytes keeps only the low byte of each char, so it suits ASCII only.
		src.getBytes(0, srcLength, buf, count);
		count += srcLength;
	}

	public byte[] getBuffer() {
		return buf;
	}

	// Ensure there is space for cbRequired bytes, adding space in case future
	// adds could
	// be avoided if we allocate enough
	private void CheckBufferSpace(final int cbRequired) {
		// Is the number of spare bytes at the end less than what we require?
		int cbExtra = buf.length - count - cbRequired;
		if (cbExtra < 0) {
			// If so, we need to reallocate. Make sure the amount we add at
			// least doubles our total allocation size, but keep within range
			cbExtra = -cbExtra;
			// Grows by the current size, kept within 4096..262144, or by the shortfall if larger.
			// E.g. a 1000-byte buffer grows by 4096.
			int cbAdd = buf.length;
			if (cbAdd < CB_CHUNK) {
				cbAdd = CB_CHUNK;
			} else if (cbAdd > CB_MAXALLOC) {
				cbAdd = CB_MAXALLOC;
			}
			if (cbAdd < cbExtra) {
				cbAdd = cbExtra;
			}
			final byte[] newData = new byte[buf.length + cbAdd];
			System.arraycopy(buf, 0, newData, 0, buf.length);
			buf = newData;
		}
	}
}
