/*
 * Wraps an InputStream and decodes the same value formats as the array-based reader, pulling every
 * byte through read() or read(byte[], int, int). Those two methods turn end of stream into
 * EOFException, add what they consumed to a running total that size() reports, and pass the
 * consumed bytes to the optional bypass stream. The bypass therefore receives exactly the bytes
 * decoded, including those read inside ObjectInputStream. skip() goes straight to the wrapped
 * stream, so skipped bytes are neither counted nor passed on. close() resets the count and
 * detaches the bypass.
 */
package com.calbedor.infra.cluster.io;

import com.calbedor.infra.cluster.StreamReader;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class FilterStreamReader extends FilterInputStream implements StreamReader {

	/**
	 * Shared zero-length results are returned for a length of 0, so nothing is allocated for empty
	 * values.
	 */
	final static byte[] BLANK_BYTE_ARRAY = new byte[0];
	final static String BLANK_STRING = "";
	// What the cluster sends (message arguments, session and member attributes, ACK results) is made of JDK and
	// application classes; an object of any other class is refused.
	final static ObjectInputFilter CLASS_FILTER = ObjectInputFilter.Config.createFilter("java.**;com.calbedor.**;!*");

	private long fullSize; // 当前读取数据的字节长度
	private int intCount; // 单次读取数据的字节长度

	private ByteArrayOutputStream bypass;

	public FilterStreamReader(InputStream in) {
		super(in);
	}

	/**
	 * Counts in the int field until an addition would make it zero or negative, then folds it into
	 * the long total. E.g. with intCount at Integer.MAX_VALUE - 10 and c = 20 the int sum wraps,
	 * so fullSize gains MAX_VALUE + 10, computed in long arithmetic, and intCount restarts at 0.
	 */
	private final void incCount(int c) {
		int temp = this.intCount + c;
		if (temp > 0) {
			this.intCount = temp;
			return;
		}
		this.fullSize = this.fullSize + this.intCount + c;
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

	/**
	 * in.skip may skip fewer bytes than asked, so this loops until n bytes are skipped or the
	 * wrapped stream skips none.
	 */
	public long skip(long n) throws IOException {
		int m = 0;
		int len = 0;
		while ((m < n) && ((len = (int) in.skip(n - m)) > 0))
			m += len;
		return m;
	}

	public void close() throws IOException {
		super.close();

		this.fullSize = 0;
		this.intCount = 0;
		this.bypass = null;
	}

	public final int read() throws IOException {
		int c = this.in.read();
		if (c >= 0) {
			this.incCount(1);

			// Copy to bypass
			ByteArrayOutputStream bypass = this.bypass;
			if (bypass != null)
				bypass.write(c);
		} else {
			// Throwing here instead of returning -1 means the multi-byte decoders never combine a
			// -1 into a value.
			throw new EOFException();
		}
		return c;
	}

	public final int read(byte b[]) throws IOException {
		return this.read(b, 0, b.length);
	}

	public final int read(byte b[], int off, int len) throws IOException {
		// read real stream data
		int c = this.in.read(b, off, len);
		if (c >= 0) {
			this.incCount(c);

			// Copy to bypass
			ByteArrayOutputStream bypass = this.bypass;
			if (bypass != null)
				bypass.write(b, off, c);
		} else {
			throw new EOFException();
		}
		return c;
	}

	public final void readFully(byte buffer[]) throws IOException {
		this.readFully(buffer, 0, buffer.length);
	}

	public final void readFully(byte buffer[], int offset, int length) throws IOException {
		// Loops because one read may return fewer bytes than asked; a stream that ends early
		// surfaces as EOFException from read.
		if (length < 0)
			throw new IndexOutOfBoundsException();
		int current = 0;
		while (current < length) {
			current += this.read(buffer, offset + current, length - current);
		}
	}

	public final boolean read_boolean() throws IOException {
		int ch = this.read();
		if (ch != 0) {
			return true;
		}
		return false;
	}

	public final byte read_byte() throws IOException {
		return (byte) (this.read() & 0xff);
	}

	public final char read_char() throws IOException {
		int ch1 = this.read();
		int ch2 = this.read();
		// read() yields 0..255, so the cast alone sets the sign: bytes 0xFF 0xFE give 65534 here
		// and -2 in read_short.
		return (char) ((ch1 << 8) + (ch2 << 0));
	}

	public final short read_short() throws IOException {
		int ch1 = this.read();
		int ch2 = this.read();
		return (short) ((ch1 << 8) + (ch2 << 0));
	}

	public final int read_int() throws IOException {
		int ch1 = this.read();
		int ch2 = this.read();
		int ch3 = this.read();
		int ch4 = this.read();
		// A first byte of 0xFF shifts into the int sign bit, so 0xFF 0xFF 0xFF 0xFE still yields
		// -2.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	/**
	 * Reused by every read_long, so no array is allocated per call.
	 */
	private final byte[] numberBuffer = new byte[8];

	public final long read_long() throws IOException {
		this.readFully(numberBuffer, 0, 8);
		return StreamDataUtil.read_long(numberBuffer, 0);
	}

	public final float read_float() throws IOException {
		return Float.intBitsToFloat(this.read_int());
	}

	public final double read_double() throws IOException {
		return Double.longBitsToDouble(this.read_long());
	}

	/**
	 * Kept and grown to the largest string seen, never shrunk; decoding copies the bytes into a
	 * new String, so returned strings do not share this buffer.
	 */
	private byte[] stringBuffer = new byte[256];

	public final String read_string() throws IOException {
		int length = this.read_int();

		// 非法长度
		if (length < -1)
			throw new StreamException("Invalide string length");
		// 双端都显式标记为空
		if (length == -1)
			return null;
		// 双端都显式标记为空白
		if (length == 0)
			return BLANK_STRING;
		// Use temp buffer to read string data
		if (length > this.stringBuffer.length)
			this.stringBuffer = new byte[length];
		// Read temp buffer
		this.readFully(this.stringBuffer, 0, length);
		// Covert to string
		return new String(this.stringBuffer, 0, length, "UTF-8");
	}

	public final Object read_object() throws IOException, ClassNotFoundException {
		byte flag = this.read_byte();
		if (flag == 0x00)
			return null;

		// The ObjectInputStream reads through this wrapper, so the object bytes are counted and
		// copied to the bypass like any others; the filter refuses classes outside the allowed
		// packages.
		ObjectInputStream ois = new ObjectInputStream(this);
		ois.setObjectInputFilter(CLASS_FILTER);
		Object value = ois.readUnshared();

		// Reads and drops the byte that follows the object, leaving the stream positioned after
		// it.
		flag = this.read_byte();
		return value;
	}

	public final byte[] read_byte_array() throws IOException {
		// -1 maps to null and 0 to the shared empty array; any other length gets a fresh array
		// that readFully fills completely.
		int length = this.read_int();
		if (length == -1)
			return null;
		if (length == 0)
			return BLANK_BYTE_ARRAY;
		byte[] buffer = new byte[length];
		this.readFully(buffer, 0, length);
		return buffer;
	}
}
