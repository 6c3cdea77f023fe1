package com.calbedor.infra.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * 从下层流读出 Base64 文字并解码（忽略换行等非 Base64 字符）
 */
public class BASE64DecoderStream extends FilterInputStream {

	private InputStream m_decoded;

	public BASE64DecoderStream(InputStream _in) {
		super(_in);
	}

	/**
	 * The first read drains the whole underlying stream into memory and decodes it in one pass.
	 * Nothing is returned until the input ends.
	 */
	private InputStream decoded() throws IOException {
		if (m_decoded == null) {
			ByteArrayOutputStream encoded = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int nRead;
			while ((nRead = in.read(buffer)) > 0) {
				encoded.write(buffer, 0, nRead);
			}
			try {
				m_decoded = new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded.toByteArray()));
			} catch (IllegalArgumentException ex) {
				// Malformed Base64 surfaces as an IOException, as stream callers expect.
				throw new IOException("invalid base64 data", ex);
			}
		}
		return m_decoded;
	}

	public int read() throws IOException {
		return decoded().read();
	}

	public int read(byte[] _buffer, int _nOffset, int _nLength) throws IOException {
		return decoded().read(_buffer, _nOffset, _nLength);
	}

	public int available() throws IOException {
		return decoded().available();
	}

	public long skip(long _lCount) throws IOException {
		return decoded().skip(_lCount);
	}

	/**
	 * FilterInputStream would pass mark through to the raw Base64 text, not to the decoded bytes.
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * Base64 文字（可含换行）解码
	 */
	public static byte[] decode(String _sEncoded) {
		// Null decodes to an empty array.
		return Base64.getMimeDecoder().decode(_sEncoded == null ? "" : _sEncoded);
	}
}
