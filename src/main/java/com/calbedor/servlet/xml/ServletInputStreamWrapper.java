package com.calbedor.servlet.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * 把一个已读入内存的请求体（InputStream）包装成ServletInputStream，供CMyXXEHttpServletRequest重复提供请求体。
 */
public class ServletInputStreamWrapper extends ServletInputStream {
	private final InputStream m_oInputStream;

	/**
	 * This becomes true only after a read returns -1. It stays false while bytes remain, even if
	 * none are left to read.
	 */
	private boolean m_bFinished = false;

	public ServletInputStreamWrapper(InputStream _oInputStream) {
		m_oInputStream = _oInputStream;
	}

	@Override
	public int read() throws IOException {
		int nByte = m_oInputStream.read();
		if (nByte < 0) {
			m_bFinished = true;
		}
		return nByte;
	}

	@Override
	public int read(byte[] _buff, int _nOff, int _nLen) throws IOException {
		int nRead = m_oInputStream.read(_buff, _nOff, _nLen);
		if (nRead < 0) {
			m_bFinished = true;
		}
		return nRead;
	}

	@Override
	public int available() throws IOException {
		return m_oInputStream.available();
	}

	@Override
	public void close() throws IOException {
		m_oInputStream.close();
	}

	@Override
	public boolean isFinished() {
		return m_bFinished;
	}

	/**
	 * This always returns true because reads come from the wrapped stream and no listener is
	 * supported.
	 */
	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener _oReadListener) {
		// Non-blocking reading is refused. Callers must use the blocking read methods.
		throw new IllegalStateException("ServletInputStreamWrapper: the body is already in memory, no asynchronous reading");
	}
}
