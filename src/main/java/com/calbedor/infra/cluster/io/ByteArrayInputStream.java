/*
 * Reads bytes from a range of a caller-supplied array without copying it: offset is the read
 * cursor, end is the exclusive limit, and markPos is both the position reset returns to and the
 * lowest point a negative skip can reach.
 */
package com.calbedor.infra.cluster.io;

import java.io.IOException;
import java.io.InputStream;

public class ByteArrayInputStream extends InputStream {

	byte[] buffer;
	int markPos = 0;
	int end;
	int offset;

	public ByteArrayInputStream(byte[] buf) {
		this(buf, 0, buf.length);
	}

	public ByteArrayInputStream(byte[] buf, int off, int len) {
		this.buffer = buf;
		this.offset = off;
		this.markPos = off;
		// The limit is clamped to the array, so off 2 and len 10 on an 8-byte array give end 8.
		this.end = Math.min(off + len, buf.length);
	}

	public final byte[] getBuffer() {
		return this.buffer;
	}

	public final int getOffset() {
		return this.offset;
	}

	public final int available() {
		return this.end - this.offset;
	}

	public final void close() throws IOException {
		// nothing
	}

	public final void mark(int readAheadLimit) {
		this.markPos = this.offset;
	}

	public final boolean markSupported() {
		return true;
	}

	public final int read() {
		// Masking with 0xFF keeps a stored byte of -1 from being returned as the end-of-stream -1;
		// it comes back as 255.
		return this.offset >= this.end ? (-1) : this.buffer[this.offset++] & 0xFF;
	}

	public final int read(byte buf[], int off, int len) {
		if (buf == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > buf.length) || (len < 0) || ((off + len) > buf.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (this.offset >= this.end) {
			return -1;
		}
		if (this.offset + len > this.end) {
			len = this.end - this.offset;
		}
		if (len <= 0) {
			return 0;
		}
		System.arraycopy(this.buffer, this.offset, buf, off, len);
		this.offset += len;
		return len;
	}

	public final void reset() {
		this.offset = this.markPos;
	}

	public final long skip(long n) {
		if ((n > 0) && (this.offset + n > this.end)) {
			n = this.end - this.offset;
		}
		// A negative skip stops at the mark: with offset 5 and markPos 2, skip(-10) moves back 3
		// and returns -3.
		if ((n < 0) && (this.offset + n < this.markPos)) {
			n = this.markPos - this.offset;
		}
		this.offset += n;
		return n;
	}
}
