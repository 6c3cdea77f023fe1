/*
 * Encodes and decodes primitives, strings and byte arrays into a caller-supplied byte array at a
 * given offset, most significant byte first, and each read_x undoes the write_x of the same type.
 * No method returns an advanced offset, so callers move the offset themselves: by 1, 2, 4 or 8
 * bytes, or by 4 plus the payload length for strings and byte arrays.
 */
package com.calbedor.infra.cluster.io;

import java.io.UnsupportedEncodingException;

public final class StreamDataUtil {

    public final boolean read_boolean( byte b[], int o )
    {
	return b[o] == 0 ? false : true;
    }

    public static final char read_char(byte b[], int o) {
	// The first byte is not masked, but its sign extension lands above bit 15, and the char cast
	// drops those bits.
	int l = b[o++];
	int c1 = (l << 8);
	l = b[o++] & 0xff;
	c1 += (l << 0);
	return (char) c1;
    }

    public static final short read_short(byte b[], int o) {
	// Sign extension of the first byte supplies the sign. For example, bytes 0xFF, 0xFE give -256
	// + 254 = -2.
	int l = b[o++];
	int c1 = (l << 8);
	l = b[o++] & 0xff;
	c1 += (l << 0);
	return (short) c1;
    }

    public static final int read_int(byte b[], int o) {
	// Only the later bytes are masked with 0xff, because the top byte's sign-extended bits are
	// shifted out by the shift of 24.
	int l = b[o++];
	int c1 = (l << 24);
	l = b[o++] & 0xff;
	c1 += (l << 16);
	l = b[o++] & 0xff;
	c1 += (l << 8);
	l = b[o++] & 0xff;
	c1 += (l << 0);
	return c1;
    }

    public static final long read_long(byte b[], int o) {
	long l = b[o++];
	long c1 = (l << 56);
	l = b[o++] & 0xff;
	c1 += (l << 48);
	l = b[o++] & 0xff;
	c1 += (l << 40);
	l = b[o++] & 0xff;
	c1 += (l << 32);
	l = b[o++] & 0xff;
	c1 += (l << 24);
	l = b[o++] & 0xff;
	c1 += (l << 16);
	l = b[o++] & 0xff;
	c1 += (l << 8);
	l = b[o++] & 0xff;
	c1 += (l << 0);
	return c1;
    }

    public static final float read_float(byte b[], int o) {
	return Float.intBitsToFloat(read_int(b, o));
    }

    public static final double read_double(byte b[], int o) {
	return Double.longBitsToDouble(read_long(b, o));
    }

    public static final String read_string(byte b[], int o) {
	String v = null;
	// A 4-byte length comes before the UTF-8 bytes. A length of zero or less yields null, so an
	// empty string written by write_string reads back as null.
	int l = read_int(b, o);
	if (l <= 0) {
	    return null;
	}
	try {
	    v = new String(b, 4 + o, l, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    v = new String(b, 4 + o, l);
	}
	return v;
    }

    public static final byte[] read_byte_array(byte b[], int o) {
	int l = read_int(b, o);
	// b must hold at least o + 4 + l bytes, or arraycopy throws.
	byte v[] = new byte[l];
	System.arraycopy(b, 4 + o, v, 0, l);
	return v;
    }

    public final static void write_boolean(byte b[], int o, final boolean v) {
	b[o] = (byte) (v ? 1 : 0);
    }
    
    public final static void write_char(byte b[], int o, final char v) {
	b[o++] = (byte) (v >>> 8);
	b[o++] = (byte) (v >>> 0);
    }

    public final static void write_short(byte b[], int o, final short v) {
	b[o++] = (byte) (v >>> 8);
	b[o++] = (byte) (v >>> 0);
    }

    public final static void write_int(byte b[], int o, final int v) {
	b[o++] = (byte) (v >>> 24);
	b[o++] = (byte) (v >>> 16);
	b[o++] = (byte) (v >>> 8);
	b[o++] = (byte) (v >>> 0);
    }

    public final static void write_long(byte b[], int o, final long v) {
	b[o++] = (byte) (v >>> 56);
	b[o++] = (byte) (v >>> 48);
	b[o++] = (byte) (v >>> 40);
	b[o++] = (byte) (v >>> 32);
	b[o++] = (byte) (v >>> 24);
	b[o++] = (byte) (v >>> 16);
	b[o++] = (byte) (v >>> 8);
	b[o++] = (byte) (v >>> 0);
    }

    public final static void write_float(byte b[], int o, final float v) {
	int i = Float.floatToIntBits(v);
	write_int(b, o, i);
    }

    public final static void write_double(byte b[], int o, final double v) {
	long l = Double.doubleToLongBits(v);
	write_long(b, o, l);
    }

    public final static void write_string(byte b[], int o, final String s) {
	byte buf[] = null;
	// Null and empty strings both become a bare zero length with no payload bytes.
	if (s == null || s.length() <= 0) {
	    write_int(b, o, 0);
	    return;
	}
	try {
	    buf = s.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    buf = s.getBytes();
	}
	write_byte_array(b, o, buf);
    }

    public final static void write_byte_array(byte b[], int o, byte array[]) {
	final int l = array.length;
	// The prefix goes in before the copy, so if b has room for the prefix but not the payload, the
	// prefix is already written when arraycopy throws.
	write_int(b, o, l);
	System.arraycopy(array, 0, b, o + 4, l);
    }
}
