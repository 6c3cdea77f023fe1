/*
 * Encodes primitives, strings, byte arrays and serialized objects big-endian straight into a
 * caller-supplied array, starting at a given offset. Every write advances offset and nothing grows
 * the array, so writing past its length throws an index exception. Strings and byte arrays carry a
 * 4-byte length prefix, with -1 for null and 0 for empty, and objects are bracketed by marker
 * bytes.
 */
package com.calbedor.infra.cluster.io;

import com.calbedor.infra.cluster.StreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class ByteArrayStreamWriter extends OutputStream implements StreamWriter {

	byte[] buffer;
	int markPos = 0;
	int end;
	int offset;

	public ByteArrayStreamWriter(byte buffer[]) {
		this(buffer, 0, buffer.length);
	}

	public ByteArrayStreamWriter(byte buffer[], int off) {
		this(buffer, off, buffer.length);
	}

	public ByteArrayStreamWriter(byte buffer[], int off, int len) {
		this.buffer = buffer;
		this.offset = off;
		this.markPos = off;
		this.end = Math.min(off + len, buffer.length);
	}

	/**
	 * Counts the bytes written since construction, because markPos stays at the starting offset.
	 */
	public final long size() {
		return this.offset - this.markPos;
	}

	public void flush() throws IOException {
		// nothing
	}

	public final void write(int ch) {
		this.buffer[this.offset++] = (byte) ch;
	}

	public final void write(byte buffer[]) {
		this.write(buffer, 0, buffer.length);
	}

	public final void write(byte buffer[], int offset, int length) {
		System.arraycopy(buffer, offset, this.buffer, this.offset, length);
		this.offset += length;
	}

	public final void write_boolean(boolean value) {
		this.buffer[this.offset++] = (byte) (value ? 1 : 0);
	}

	public final void write_byte(byte value) {
		this.buffer[this.offset++] = value;
	}

	public final void write_char(char value) {
		this.buffer[this.offset++] = (byte) (value >>> 8);
		this.buffer[this.offset++] = (byte) (value >>> 0);
	}

	public final void write_short(short value) {
		this.buffer[this.offset++] = (byte) (value >>> 8);
		this.buffer[this.offset++] = (byte) (value >>> 0);
	}

	/**
	 * Most significant byte first: 258 is written as 00 00 01 02.
	 */
	public final void write_int(int value) {
		this.buffer[this.offset++] = (byte) (value >>> 24);
		this.buffer[this.offset++] = (byte) (value >>> 16);
		this.buffer[this.offset++] = (byte) (value >>> 8);
		this.buffer[this.offset++] = (byte) (value >>> 0);
	}

	public final void write_long(long value) {
		this.buffer[this.offset++] = (byte) (value >>> 56);
		this.buffer[this.offset++] = (byte) (value >>> 48);
		this.buffer[this.offset++] = (byte) (value >>> 40);
		this.buffer[this.offset++] = (byte) (value >>> 32);
		this.buffer[this.offset++] = (byte) (value >>> 24);
		this.buffer[this.offset++] = (byte) (value >>> 16);
		this.buffer[this.offset++] = (byte) (value >>> 8);
		this.buffer[this.offset++] = (byte) (value >>> 0);
	}

	public final void write_float(float value) {
		this.write_int(Float.floatToIntBits(value));
	}

	public final void write_double(double value) {
		this.write_long(Double.doubleToLongBits(value));
	}

	public final void write_string(String value) {
		if (value == null) {
			this.write_int(-1);
			return;
		} else if (value.length() <= 0) {
			this.write_int(0);
			return;
		}
		byte[] stringBuffer = (byte[]) null;
		try {
			stringBuffer = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			stringBuffer = value.getBytes();
		}
		// The prefix counts UTF-8 bytes, not characters: "ab" becomes 00 00 00 02 61 62.
		this.write_byte_array(stringBuffer);
	}

	public final void write_object(Serializable value) throws IOException {
		if (value == null) {
			this.write_byte((byte) 0x00);
			return;
		}
		// 0x55 marks a present object and 0x00 a null one, so a reader can tell them apart from
		// the first byte.
		this.write_byte((byte) 0x55);

		// The ObjectOutputStream writes its header and data back through this writer, so they land
		// in the same array between the two markers.
		ObjectOutputStream oos = new ObjectOutputStream(this);
		oos.writeUnshared(value);
		// Flushing pushes the serializer's buffered block data into the array before the closing
		// marker; the stream is not closed, since that would also call close on this writer.
		oos.flush();

		this.write_byte((byte) 0x55);
	}

	public final void write_byte_array(byte[] buffer) {
		if (buffer == null) {
			this.write_int(-1);
			return;
		}

		int length = buffer.length;
		if (length == 0) {
			this.write_int(0);
			return;
		}

		this.write_int(length);
		this.write(buffer, 0, length);
	}
}
