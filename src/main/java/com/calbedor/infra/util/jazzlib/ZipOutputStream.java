package com.calbedor.infra.util.jazzlib;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 写压缩包。项名按 setEncoding 给出的编码写入（缺省 UTF-8；为其他编码时按该编码写入、不带 UTF-8 标志），
 * 编码须在第一项之前设置。
 */
public class ZipOutputStream extends OutputStream {

	public static final int DEFLATED = java.util.zip.ZipOutputStream.DEFLATED;

	public static final int STORED = java.util.zip.ZipOutputStream.STORED;

	private final OutputStream m_out;

	private String m_sEncoding = "UTF-8";

	private int m_nMethod = DEFLATED;

	private java.util.zip.ZipOutputStream m_zip;

	public ZipOutputStream(OutputStream _out) {
		m_out = _out;
	}

	public void setEncoding(String _sEncoding) {
		// The charset is fixed when the wrapped stream is created on first use.
		if (m_zip != null) {
			throw new IllegalStateException("encoding must be set before the first entry");
		}
		if (_sEncoding != null && _sEncoding.trim().length() > 0) {
			m_sEncoding = _sEncoding.trim();
		}
	}

	/**
	 * For STORED, java.util.zip requires each entry's size and CRC to be set before putNextEntry.
	 */
	public void setMethod(int _nMethod) {
		m_nMethod = _nMethod;
		if (m_zip != null) {
			m_zip.setMethod(_nMethod);
		}
	}

	/**
	 * Created on the first call of any entry, write, flush or close method.
	 */
	private java.util.zip.ZipOutputStream zip() {
		if (m_zip == null) {
			m_zip = new java.util.zip.ZipOutputStream(m_out, Charset.forName(m_sEncoding));
			m_zip.setMethod(m_nMethod);
		}
		return m_zip;
	}

	public void putNextEntry(ZipEntry _entry) throws IOException {
		zip().putNextEntry(_entry);
	}

	public void closeEntry() throws IOException {
		zip().closeEntry();
	}

	public void write(int _nByte) throws IOException {
		zip().write(_nByte);
	}

	public void write(byte[] _buffer, int _nOffset, int _nLength) throws IOException {
		zip().write(_buffer, _nOffset, _nLength);
	}

	public void finish() throws IOException {
		zip().finish();
	}

	public void flush() throws IOException {
		zip().flush();
	}

	public void close() throws IOException {
		// Closing without any entry still creates the wrapped stream and writes an empty archive.
		zip().close();
	}
}
