package com.calbedor.infra.util.jazzlib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * 逐项读取压缩包。项名按 getNextEntry 给出的编码解出（项带 UTF-8 标志时按 UTF-8），
 * 以便读取用 GBK 等编码写入文件名的压缩包。
 */
public class ZipInputStream extends InputStream {

	private final InputStream m_in;

	private java.util.zip.ZipInputStream m_zip;

	public ZipInputStream(InputStream _in) {
		m_in = _in;
	}

	/**
	 * 下一项，没有时为 null；读取第一项时决定项名的编码（为空时为 UTF-8）
	 */
	public ZipEntry getNextEntry(String _sEncoding) throws IOException {
		// The charset is fixed on the first call; the encoding given to later calls is ignored.
		if (m_zip == null) {
			// Charset.forName throws for an unknown encoding name.
			Charset charset = (_sEncoding == null || _sEncoding.trim().length() == 0) ? Charset.forName("UTF-8")
					: Charset.forName(_sEncoding.trim());
			m_zip = new java.util.zip.ZipInputStream(m_in, charset);
		}
		java.util.zip.ZipEntry entry = m_zip.getNextEntry();
		return entry == null ? null : new ZipEntry(entry.getName(), entry);
	}

	public ZipEntry getNextEntry() throws IOException {
		return getNextEntry(null);
	}

	public int read() throws IOException {
		// Before the first getNextEntry there is no data, so reads return -1.
		return m_zip == null ? -1 : m_zip.read();
	}

	public int read(byte[] _buffer, int _nOffset, int _nLength) throws IOException {
		return m_zip == null ? -1 : m_zip.read(_buffer, _nOffset, _nLength);
	}

	public void close() throws IOException {
		if (m_zip != null) {
			m_zip.close();
		} else {
			// When no entry was ever read, the wrapped stream does not exist, so the underlying
			// stream is closed directly.
			m_in.close();
		}
	}
}
