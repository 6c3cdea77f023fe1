/*
 * Collects written bytes in a growable array: offset counts the bytes written and length tracks
 * the capacity, which both write methods enlarge by copying into a new array. toByteArray,
 * toString and writeTo expose only the first offset bytes.
 */
package com.calbedor.infra.cluster.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteArrayOutputStream extends OutputStream {

	byte[] buffer;
	int length;
	int offset;

	public ByteArrayOutputStream() {
		this(4096);
	}

	public ByteArrayOutputStream(byte[] buf) {
		setBuffer(buf);
	}

	public ByteArrayOutputStream(int size) {
		this(new byte[size]);
	}

	public final void close() throws IOException {
		// nothing
	}

	public final byte[] getBuffer() {
		return this.buffer;
	}

	/**
	 * Any bytes already in buf are treated as free space, since offset restarts at 0.
	 */
	public final void setBuffer(byte[] buf) {
		if (buf == null)
			throw new NullPointerException("init buffer is null");
		this.buffer = buf;
		this.offset = 0;
		this.length = buf.length;
	}

	/**
	 * Keeps the current array and capacity; later writes overwrite from the start.
	 */
	public final void reset() {
		this.offset = 0;
	}

	/**
	 * Get write data size
	 */
	public final int size() {
		return this.offset;
	}

	public final byte[] toByteArray() {
		byte[] newbuf = new byte[this.offset];
		System.arraycopy(this.buffer, 0, newbuf, 0, this.offset);
		return newbuf;
	}

	public final String toString() {
		// Decodes with the platform default charset.
		return new String(this.buffer, 0, this.offset);
	}

	public final String toString(String enc) throws UnsupportedEncodingException {
		return new String(this.buffer, 0, this.offset, enc);
	}

	public final void write(byte b[], int off, int len) {
		if (b == null)
			throw new NullPointerException("data buffer is null");
		int off2 = off + len;
		int len2 = b.length;
		if ((off < 0) || (off > len2) || (len < 0) || (off2 > len2) || (off2 < 0))
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return;
		int newlen = this.offset + len;
		/*
		 * The buffer grows to twice its length; if the data to write still does not fit, it grows to exactly the needed length.
		 */
		if (newlen > this.buffer.length) {
			// With capacity 4096, offset 4000 and len 5000, newlen is 9000; doubling gives 8192,
			// which is too small, so the array becomes 9000.
			this.length = this.length << 1;
			length = newlen > length ? newlen : length;

			byte[] temp = new byte[length];
			System.arraycopy(this.buffer, 0, temp, 0, this.offset);
			this.buffer = temp;
		}
		System.arraycopy(b, off, this.buffer, this.offset, len);
		this.offset = newlen;
	}

	public final void write(int b) {
		if (this.offset >= this.length) {
			// A single byte quadruples the capacity; an empty starting array stays at 0 after the
			// shift, so the check below makes it offset + 1.
			this.length = this.length << 2;
			if (this.length <= this.offset)
				this.length = this.offset + 1;
			byte[] temp = new byte[length];
			System.arraycopy(this.buffer, 0, temp, 0, this.offset);
			this.buffer = temp;
		}
		this.buffer[this.offset++] = (byte) b;
	}

	public final void writeTo(OutputStream out) throws java.io.IOException {
		out.write(this.buffer, 0, this.offset);
	}
}
