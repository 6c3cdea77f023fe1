/*
 * Encodes the same big-endian format as ByteArrayStreamWriter onto any wrapped output stream,
 * counting every byte written and optionally copying each one into a bypass buffer. All typed
 * writes funnel into the two write methods, which send data to the wrapped stream first, then
 * update the count, then copy to the bypass. close resets the count and drops the bypass.
 */
package com.calbedor.infra.cluster.io;

import com.calbedor.infra.cluster.StreamWriter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class FilterStreamWriter extends FilterOutputStream implements StreamWriter {

	/**
	 * The byte count is split: intCount accumulates in an int and is folded into the long fullSize
	 * when adding to it would stop giving a positive value.
	 */
	private long fullSize = 0;
	private int intCount = 0;

	/**
	 * When set, receives a copy of every byte after the wrapped stream accepts it; a write that
	 * throws is not copied.
	 */
	private ByteArrayOutputStream bypass;

	public FilterStreamWriter(OutputStream out) {
		super(out);
	}

	private final void incCount(int p) {
		int temp = this.intCount + p;
		if (temp > 0) {
			this.intCount = temp;
			return;
		}
		// intCount 2,147,483,000 plus p 1000 overflows to a negative temp, so fullSize grows by
		// 2,147,484,000, summed as long because fullSize comes first.
		this.fullSize = this.fullSize + this.intCount + p;
		this.intCount = 0;
	}

	public final ByteArrayOutputStream getBypass() {
		return this.bypass;
	}

	public final void setBypass(ByteArrayOutputStream bypass) {
		this.bypass = bypass;
	}

	public final long size() {
		return this.fullSize + this.intCount;
	}

	public void flush() throws IOException {
		this.out.flush();
	}

	public void close() throws IOException {
		super.close();

		this.fullSize = 0;
		this.intCount = 0;
		this.bypass = null;
	}

	public final void write(int value) throws IOException {
		this.out.write(value);
		this.incCount(1);
		// Copy to bypass
		ByteArrayOutputStream bypass = this.bypass;
		if (bypass != null)
			bypass.write(value);
	}

	public final void write(byte[] buffer) throws IOException {
		this.write(buffer, 0, buffer.length);
	}

	public final void write(byte[] buffer, int offset, int length) throws IOException {
		this.out.write(buffer, offset, length);
		this.incCount(length);
		// Copy to bypass
		ByteArrayOutputStream bypass = this.bypass;
		if (bypass != null)
			bypass.write(buffer, offset, length);
	}

	public final void write_boolean(boolean value) throws IOException {
		this.write(value ? 1 : 0);
	}

	public final void write_byte(byte value) throws IOException {
		// The byte is widened to int with sign extension, but write(int) on the wrapped stream and
		// on the bypass both keep only the low 8 bits.
		this.write(value);
	}

	public final void write_char(char value) throws IOException {
		this.write((value >>> 8) & 0xff);
		this.write((value >>> 0) & 0xff);
	}

	public final void write_short(short value) throws IOException {
		this.write((value >>> 8) & 0xff);
		this.write((value >>> 0) & 0xff);
	}

	/**
	 * One scratch array per instance, reused by write_int and write_long; its contents are only
	 * meaningful until the next such call.
	 */
	private final byte[] numberBuffer = new byte[8];

	public final void write_int(int value) throws IOException {
		// Use temp buffer to write data
		this.numberBuffer[0] = (byte) (value >>> 24);
		this.numberBuffer[1] = (byte) (value >>> 16);
		this.numberBuffer[2] = (byte) (value >>> 8);
		this.numberBuffer[3] = (byte) (value >>> 0);
		// Output buffer
		this.write(this.numberBuffer, 0, 4);
	}

	public final void write_long(long value) throws IOException {
		// Use temp buffer to write data
		this.numberBuffer[0] = (byte) (value >>> 56);
		this.numberBuffer[1] = (byte) (value >>> 48);
		this.numberBuffer[2] = (byte) (value >>> 40);
		this.numberBuffer[3] = (byte) (value >>> 32);
		this.numberBuffer[4] = (byte) (value >>> 24);
		this.numberBuffer[5] = (byte) (value >>> 16);
		this.numberBuffer[6] = (byte) (value >>> 8);
		this.numberBuffer[7] = (byte) (value >>> 0);
		// Output buffer
		this.write(this.numberBuffer, 0, 8);
	}

	public final void write_float(float value) throws IOException {
		this.write_int(Float.floatToIntBits(value));
	}

	public final void write_double(double value) throws IOException {
		this.write_long(Double.doubleToLongBits(value));
	}

	public final void write_string(String value) throws IOException {
		if (value == null) {
			this.write_int(-1);
			return;
		} else if (value.length() <= 0) {
			this.write_int(0);
			return;
		}
		// Unlike ByteArrayStreamWriter there is no default-charset fallback; an
		// UnsupportedEncodingException propagates as an IOException.
		byte[] stringBuffer = value.getBytes("UTF-8");
		this.write_byte_array(stringBuffer);
	}

	public final void write_object(Serializable value) throws IOException {
		if (value == null) {
			this.write_byte((byte) 0x00);
			return;
		}
		this.write_byte((byte) 0x55);

		// The serialized bytes pass through this writer's write methods, so they are counted and
		// copied to the bypass like any other data.
		ObjectOutputStream oos = new ObjectOutputStream(this);
		oos.writeUnshared(value);
		oos.flush();

		this.write_byte((byte) 0x55);
	}

	public final void write_byte_array(byte[] buffer) throws IOException {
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
