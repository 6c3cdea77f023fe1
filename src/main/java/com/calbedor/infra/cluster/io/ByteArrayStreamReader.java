/*
 * Decodes big-endian primitives, length-prefixed strings and byte arrays, and flag-framed
 * serialized objects straight from an in-memory byte array, moving a single cursor (offset)
 * forward with each call. Because the reader is also an InputStream, read_object hands the reader
 * itself to ObjectInputStream, so the cursor keeps moving through the object bytes. Each call
 * expects the cursor to sit at the start of a value of its type, so values must be read in the
 * order they were written.
 */
package com.calbedor.infra.cluster.io;

import com.calbedor.infra.cluster.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;

public final class ByteArrayStreamReader extends InputStream implements StreamReader {

	byte[] buffer;
	/**
	 * Holds the starting offset, so size() can report how many bytes have been consumed since
	 * construction.
	 */
	int markPos = 0;
	int end;
	int offset;

	public ByteArrayStreamReader(byte[] buf) {
		this(buf, 0, buf.length);
	}

	/**
	 * Passes buf.length as the length, which the three-argument constructor caps to the array end;
	 * e.g. a 10-byte array at offset 4 gives end = min(14, 10) = 10.
	 */
	public ByteArrayStreamReader(byte[] buf, int off) {
		this(buf, off, buf.length);
	}

	public ByteArrayStreamReader(byte[] buf, int off, int len) {
		this.buffer = buf;
		this.offset = off;
		this.markPos = off;
		this.end = Math.min(off + len, buf.length);
	}

	public final long size() {
		return this.offset - this.markPos;
	}

	public long skip(long target) {
		this.offset += target;
		return target;
	}

	public final int read() {
		// Masking with 0xff returns 0..255, as InputStream.read requires; read_object's
		// ObjectInputStream pulls its bytes through these read methods.
		return this.buffer[this.offset++] & 0xff;
	}

	public final int read(byte buffer[]) {
		return this.read(buffer, 0, buffer.length);
	}

	public final int read(byte buffer[], int offset, int length) {
		System.arraycopy(this.buffer, this.offset, buffer, offset, length);
		this.offset += length;
		return length;
	}

	public final void readFully(byte buffer[]) {
		this.readFully(buffer, 0, buffer.length);
	}

	public final void readFully(byte buffer[], int offset, int length) {
		System.arraycopy(this.buffer, this.offset, buffer, offset, length);
		this.offset += length;
	}

	public final boolean read_boolean() {
		int ch = this.buffer[this.offset++];
		if (ch != 0) {
			return true;
		}
		return false;
	}

	public final byte read_byte() {
		return this.buffer[this.offset++];
	}

	public final char read_char() {
		int ch1 = this.buffer[this.offset++];
		int ch2 = this.buffer[this.offset++] & 0xff;
		// The first byte stays signed and the second is masked; the char cast keeps the low 16
		// bits, so bytes 0x12 0x34 give 0x1234.
		return (char) ((ch1 << 8) + (ch2 << 0));
	}

	public final short read_short() {
		int ch1 = this.buffer[this.offset++];
		int ch2 = this.buffer[this.offset++] & 0xff;
		// For bytes 0xFF 0xFE, ch1 = -1 and ch2 = 254, so -256 + 254 = -2.
		return (short) ((ch1 << 8) + (ch2 << 0));
	}

	public final int read_int() {
		int ch1 = this.buffer[this.offset++];
		int ch2 = this.buffer[this.offset++] & 0xff;
		int ch3 = this.buffer[this.offset++] & 0xff;
		int ch4 = this.buffer[this.offset++] & 0xff;
		// The signed first byte supplies the sign: 0xFF 0xFF 0xFF 0xFE gives -16777216 + 16711680
		// + 65280 + 254 = -2.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	public final long read_long() {
		long l = StreamDataUtil.read_long(this.buffer, this.offset);
		this.offset += 8;
		return l;
	}

	public final float read_float() {
		return Float.intBitsToFloat(this.read_int());
	}

	public final double read_double() {
		return Double.longBitsToDouble(this.read_long());
	}

	public final String read_string() {
		// A length of -1 means null and 0 means the shared empty string; any other length is
		// decoded as UTF-8 in place from the backing array, and the cursor then moves past those
		// bytes.
		int length = this.read_int();
		if (length == -1)
			return null;
		if (length == 0)
			return FilterStreamReader.BLANK_STRING;
		String s = null;
		try {
			s = new String(this.buffer, this.offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			s = new String(this.buffer, this.offset, length);
		}
		this.offset += length;
		return s;
	}

	public final Object read_object() throws IOException, ClassNotFoundException {
		// A zero flag means null with no object bytes after it; any other flag is followed by a
		// serialized object and one more byte, which is read and dropped so the cursor ends past
		// it.
		byte flag = this.read_byte();
		if (flag == 0x00)
			return null;

		ObjectInputStream ois = new ObjectInputStream(this);
		ois.setObjectInputFilter(FilterStreamReader.CLASS_FILTER);
		Object value = ois.readUnshared();

		flag = this.read_byte();
		return value;
	}

	public final byte[] read_byte_array() {
		// Unlike read_string, the bytes are copied into a fresh array, so the result does not
		// share the backing buffer.
		int length = this.read_int();
		if (length == -1)
			return null;
		if (length == 0)
			return FilterStreamReader.BLANK_BYTE_ARRAY;
		byte[] buffer = new byte[length];
		this.readFully(buffer, 0, length);
		return buffer;
	}
}
