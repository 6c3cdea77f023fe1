package com.calbedor.infra.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * 把写入的字节按 Base64 编码后写到下层流，每行不超过给定的字符数（缺省 76，行尾为 CRLF）。
 * flush() 时把尚不足 3 字节的部分也编码写出（带 = 补齐）。
 */
public class BASE64EncoderStream extends FilterOutputStream {

	private static final byte[] CRLF = { '\r', '\n' };

	private final int m_nLineLength;

	private final byte[] m_buffer = new byte[3];

	private int m_nBuffered = 0;

	private int m_nLineUsed = 0;

	public BASE64EncoderStream(OutputStream _out) {
		this(_out, 76);
	}

	/**
	 * @param _nLineLength 每行的字符数（不大于 0 时不分行）
	 */
	public BASE64EncoderStream(OutputStream _out, int _nLineLength) {
		super(_out);
		// The line length is rounded down to a multiple of 4, with a minimum of 4, so lines break
		// only between whole 4-character groups. 76 stays 76, 10 becomes 8, 3 becomes 4.
		m_nLineLength = _nLineLength <= 0 ? Integer.MAX_VALUE : Math.max(4, _nLineLength / 4 * 4);
	}

	public void write(int _nByte) throws IOException {
		// Bytes are held until three arrive, because only full groups encode without padding.
		m_buffer[m_nBuffered++] = (byte) _nByte;
		if (m_nBuffered == 3) {
			encodeBuffered();
		}
	}

	public void write(byte[] _data, int _nOffset, int _nLength) throws IOException {
		for (int i = 0; i < _nLength; i++) {
			// Each byte goes through write(int), so the three-byte grouping holds across calls.
			write(_data[_nOffset + i]);
		}
	}

	private void encodeBuffered() throws IOException {
		if (m_nBuffered == 0) {
			return;
		}
		byte[] encoded = Base64.getEncoder().encode(java.util.Arrays.copyOf(m_buffer, m_nBuffered));
		m_nBuffered = 0;
		// The break is written before a group that would not fit, so the output never ends with
		// CRLF.
		if (m_nLineUsed + encoded.length > m_nLineLength) {
			out.write(CRLF);
			m_nLineUsed = 0;
		}
		out.write(encoded);
		m_nLineUsed += encoded.length;
	}

	public void flush() throws IOException {
		// A flush in the middle of the data writes the partial group padded with '='.
		encodeBuffered();
		out.flush();
	}

	public void close() throws IOException {
		flush();
		out.close();
	}

	/**
	 * 字节的 Base64 编码（不分行）
	 */
	public static byte[] encode(byte[] _data) {
		return Base64.getEncoder().encode(_data);
	}
}
