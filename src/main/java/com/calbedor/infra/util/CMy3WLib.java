package com.calbedor.infra.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import com.calbedor.infra.I18NMessage;

/**
 * 访问 Web 资源：取内容、下载文件、GET/POST 请求；可经由代理（系统配置中的代理设置）。
 */
public class CMy3WLib {

	private static final int TIMEOUT = 30000;

	/**
	 * One proxy setting is shared by all requests in the process. A null host means direct
	 * connections.
	 */
	private static String m_sProxyHost = null;

	private static int m_nProxyPort = 80;

	/**
	 * 一次请求的结果
	 */
	public static class HttpResult {

		private final int m_nStatusCode;

		private final byte[] m_body;

		private final String m_sCharset;

		HttpResult(int _nStatusCode, byte[] _body, String _sCharset) {
			m_nStatusCode = _nStatusCode;
			m_body = _body;
			m_sCharset = _sCharset;
		}

		public int getStatusCode() {
			return m_nStatusCode;
		}

		/**
		 * 按响应声明的字符集（没有时 UTF-8）解出的内容
		 */
		public String getBodyAsString() {
			Charset charset;
			try {
				// An unknown, malformed or null charset name falls back to the default instead of
				// throwing.
				charset = Charset.forName(m_sCharset);
			} catch (RuntimeException ex) {
				charset = Charset.forName(CMyString.ENCODING_DEFAULT);
			}
			return new String(m_body, charset);
		}
	}

	/**
	 * 代理设置（配置项名称中含 HOST 的为代理主机，含 PORT 的为端口）；主机为空时不用代理
	 */
	public static synchronized void setProxyInfo(String _sKey, String _sValue) {
		if (_sKey == null) {
			return;
		}
		String sKey = _sKey.toUpperCase();
		// Keys are matched by substring, and HOST is checked first. A key containing both HOST and
		// PORT therefore sets the host.
		if (sKey.indexOf("HOST") >= 0) {
			m_sProxyHost = CMyString.isEmpty(_sValue) ? null : _sValue.trim();
		} else if (sKey.indexOf("PORT") >= 0) {
			try {
				// A null, blank or non-numeric port falls back to 80; the NullPointerException
				// from null is also a RuntimeException.
				m_nProxyPort = Integer.parseInt(_sValue.trim());
			} catch (RuntimeException ex) {
				m_nProxyPort = 80;
			}
		}
	}

	private static HttpURLConnection open(String _sURL) throws IOException {
		URL url = new URL(_sURL);
		// The host is read once, so it cannot change between the null check and its use.
		String sHost = m_sProxyHost;
		HttpURLConnection connection = (HttpURLConnection) (sHost == null ? url.openConnection()
				: url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sHost, m_nProxyPort))));
		// 30 seconds for connecting and for each read.
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setInstanceFollowRedirects(true);
		return connection;
	}

	private static HttpResult read(HttpURLConnection _connection) throws IOException {
		int nStatus = _connection.getResponseCode();
		// 4xx and 5xx bodies come from the error stream, because getInputStream throws for those
		// statuses. The error stream may be null when there is no body.
		InputStream in = nStatus >= 400 ? _connection.getErrorStream() : _connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			try {
				copy(in, body);
			} finally {
				in.close();
			}
		}
		// Without a charset in Content-Type, CMyString.ENCODING_DEFAULT is used.
		String sCharset = CMyString.ENCODING_DEFAULT;
		String sContentType = _connection.getContentType();
		if (sContentType != null) {
			int nPos = sContentType.toLowerCase().indexOf("charset=");
			if (nPos >= 0) {
				// Takes the text after "charset=" up to the next ';', with quotes removed. For
				// example, "text/html; charset=\"ISO-8859-1\"; x=1" gives ISO-8859-1.
				sCharset = sContentType.substring(nPos + 8).replace("\"", "").split(";")[0].trim();
			}
		}
		return new HttpResult(nStatus, body.toByteArray(), sCharset);
	}

	private static void copy(InputStream _in, OutputStream _out) throws IOException {
		byte[] buffer = new byte[8192];
		int nRead;
		while ((nRead = _in.read(buffer)) > 0) {
			_out.write(buffer, 0, nRead);
		}
	}

	private static CMyException fail(String _sURL, Exception _ex) {
		return new CMyException(1100, I18NMessage.get(CMy3WLib.class, "CMy3WLib.label1", "访问URL失败：") + _sURL, _ex);
	}

	/**
	 * 以 GET 请求，_sParams 为查询串（可为空）
	 */
	public static HttpResult doGet(String _sBaseURL, String _sParams) throws CMyException {
		// Joins with '&' when the base URL already has a query, otherwise with '?'. The params are
		// appended as given, without encoding.
		String sURL = CMyString.isEmpty(_sParams) ? _sBaseURL : _sBaseURL + (_sBaseURL.indexOf('?') >= 0 ? "&" : "?") + _sParams;
		try {
			HttpURLConnection connection = open(sURL);
			try {
				return read(connection);
			} finally {
				// disconnect runs even when reading the response fails.
				connection.disconnect();
			}
		} catch (IOException ex) {
			throw fail(sURL, ex);
		}
	}

	/**
	 * 以表单（application/x-www-form-urlencoded，参数按给定编码）POST 请求
	 */
	public static HttpResult doPost(String _sURL, Map<String, String> _mParams, String _sEncoding) throws CMyException {
		String sEncoding = CMyString.isEmpty(_sEncoding) ? CMyString.ENCODING_DEFAULT : _sEncoding;
		try {
			StringBuffer sbBody = new StringBuffer();
			if (_mParams != null) {
				for (Iterator it = _mParams.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					if (sbBody.length() > 0) {
						sbBody.append('&');
					}
					// Keys and values are URL-encoded in the chosen encoding. Values pass through
					// CMyString.showObjNull first.
					sbBody.append(URLEncoder.encode(String.valueOf(entry.getKey()), sEncoding)).append('=')
							.append(URLEncoder.encode(CMyString.showObjNull(entry.getValue()), sEncoding));
				}
			}
			HttpURLConnection connection = open(_sURL);
			try {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + sEncoding);
				OutputStream out = connection.getOutputStream();
				try {
					// After URL encoding the body holds only ASCII, so ISO-8859-1 writes it byte
					// for byte.
					out.write(sbBody.toString().getBytes("ISO-8859-1"));
				} finally {
					out.close();
				}
				return read(connection);
			} finally {
				connection.disconnect();
			}
		} catch (UnsupportedEncodingException ex) {
			throw fail(_sURL, ex);
		} catch (IOException ex) {
			throw fail(_sURL, ex);
		}
	}

	/**
	 * URL 的内容；响应不是 2xx 时出错
	 */
	public static String getURLContent(String _sURL) throws CMyException {
		HttpResult result = doGet(_sURL, null);
		// Redirects are followed, so any status outside 200-299 left here is an error.
		if (result.getStatusCode() / 100 != 2) {
			throw fail(_sURL + " [HTTP " + result.getStatusCode() + "]", null);
		}
		return result.getBodyAsString();
	}

	/**
	 * 下载 URL 到文件；响应不是 2xx 时出错，下载完成时返回true
	 */
	public static boolean getFile(String _sURL, String _sFileName) throws CMyException {
		try {
			HttpURLConnection connection = open(_sURL);
			try {
				// The status is checked before the file is created, so a failed request leaves no
				// empty file.
				int nStatus = connection.getResponseCode();
				if (nStatus / 100 != 2) {
					throw fail(_sURL + " [HTTP " + nStatus + "]", null);
				}
				// Creates the missing parent directories before the file is opened.
				String sPath = CMyFile.extractFilePath(_sFileName);
				if (sPath.length() > 0) {
					CMyFile.makeDir(sPath, true);
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(_sFileName);
				try {
					copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException ex) {
			throw fail(_sURL, ex);
		}
		// Returns true only after the copy finishes; every failure throws.
		return true;
	}
}
