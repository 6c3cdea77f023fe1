package com.calbedor.weblet.util.verfiycode;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 位图文件的输出流：按位图格式的低字节在前写出2字节、4字节无符号数及行数据
 * （与BitMapInputStream的读取对应）
 */
class BitMapOutputStream extends FilterOutputStream {
	/**
	 * Writes little-endian values for the bitmap format and matches BitMapInputStream.
	 */
	protected BitMapOutputStream(OutputStream os) {
		super(os);
	}

	/**
	 * Low byte first, and bits above 16 are dropped: 0x1234 writes 0x34 then 0x12.
	 */
	public void writeUnsignedByte2(int v) throws IOException {
		write(v & 255);
		write((v >> 8) & 255);
	}

	/**
	 * 0x12345678 writes 0x78, 0x56, 0x34, 0x12.
	 */
	public void writeUnsignedByte4(int v) throws IOException {
		write(v & 255);
		write((v >> 8) & 255);
		write((v >> 16) & 255);
		write((v >> 24) & 255);
	}

	public void writeLine(byte[] line, int offset, int len) throws IOException {
		// Written straight to the wrapped stream rather than byte by byte through
		// FilterOutputStream.
		out.write(line, offset, len);
	}

	public void write(byte[] b) throws IOException {
		out.write(b, 0, b.length);
	}
}
