package com.calbedor.support;

import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 简单的HTTP客户端：向外部接口（微信中间件、日志检索服务等）发送GET/POST请求并以字符串返回响应内容（UTF-8）。
 */
public class CMyHttpClient {
	private static Logger logger = Logger.getLogger(CMyHttpClient.class);

	/** 连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 10000;

	/** 读取超时（毫秒） */
	private static final int READ_TIMEOUT = 60000;

	private static final String ENCODING = "UTF-8";

	/**
	 * 以表单参数请求URL
	 * 
	 * @param _sUrl 请求地址
	 * @param _sMethod "get"或"post"（不区分大小写）；get时参数拼在URL后，post时作为表单内容提交
	 * @param _mParams 参数，可以为空
	 * @return 响应内容
	 * @throws WCMException 请求失败或响应码不是2xx时
	 */
	public static String getRequestURLContent(String _sUrl, String _sMethod,
			Map<String, String> _mParams) throws WCMException {
		String sQuery = toQueryString(_mParams);
		if (isPost(_sMethod)) {
			return request(_sUrl, "POST", sQuery,
					"application/x-www-form-urlencoded; charset=UTF-8");
		}
		String sUrl = _sUrl;
		if (sQuery.length() > 0) {
			sUrl += (_sUrl.indexOf('?') >= 0 ? "&" : "?") + sQuery;
		}
		return request(sUrl, "GET", null, null);
	}

	/**
	 * 以请求体请求URL（如提交JSON查询）
	 * 
	 * @param _sUrl 请求地址
	 * @param _sMethod "get"或"post"；post时_sBody作为请求体（application/json）提交
	 * @param _sBody 请求体
	 * @return 响应内容
	 * @throws WCMException 请求失败或响应码不是2xx时
	 */
	public static String getRequestURLContent(String _sUrl, String _sMethod,
			String _sBody) throws WCMException {
		// For GET the body is ignored entirely. For POST a null body is sent as an empty one.
		if (isPost(_sMethod)) {
			return request(_sUrl, "POST", _sBody == null ? "" : _sBody,
					"application/json; charset=UTF-8");
		}
		return request(_sUrl, "GET", null, null);
	}

	private static boolean isPost(String _sMethod) {
		return _sMethod != null && "post".equalsIgnoreCase(_sMethod.trim());
	}

	private static String toQueryString(Map<String, String> _mParams)
			throws WCMException {
		StringBuilder sb = new StringBuilder();
		if (_mParams == null) {
			return "";
		}
		try {
			for (Iterator<Map.Entry<String, String>> it = _mParams.entrySet()
					.iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				if (entry.getKey() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), ENCODING)).append('=');
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue(), ENCODING));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(
					CMyHttpClient.class, "CMyHttpClient.label1", "参数编码失败"), e);
		}
		return sb.toString();
	}

	/**
	 * Only a non-null body turns on output. The GET paths pass null, so nothing is written.
	 * Connecting times out after 10 s and reading after 60 s.
	 */
	private static String request(String _sUrl, String _sMethod, String _sBody,
			String _sContentType) throws WCMException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(_sUrl).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(_sMethod);
			conn.setRequestProperty("Accept-Charset", ENCODING);
			if (_sBody != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", _sContentType);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(_sBody.getBytes(ENCODING));
				} finally {
					out.close();
				}
			}
			int nCode = conn.getResponseCode();
			// HttpURLConnection's getInputStream throws for codes of 400 and above, so the error
			// stream is read instead and its text goes into the exception. A null error stream
			// yields "".
			InputStream in = nCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String sContent = readAll(in);
			// 1xx and 3xx codes that reach here are failures too, not only 4xx and 5xx.
			if (nCode < 200 || nCode >= 300) {
				throw new WCMException(ExceptionNumber.ERR_UNKNOWN, I18NMessage.get(
						CMyHttpClient.class, "CMyHttpClient.label2", "请求失败")
						+ "[" + _sUrl + "][HTTP " + nCode + "]" + sContent);
			}
			return sContent;
		} catch (WCMException e) {
			throw e;
		} catch (Exception e) {
			logger.error("request [" + _sUrl + "] failed", e);
			throw new WCMException(ExceptionNumber.ERR_UNKNOWN, I18NMessage.get(
					CMyHttpClient.class, "CMyHttpClient.label2", "请求失败")
					+ "[" + _sUrl + "]", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * A null stream gives "". The stream is closed on every path.
	 */
	private static String readAll(InputStream _in) throws java.io.IOException {
		if (_in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int n;
			while ((n = _in.read(bytes)) > 0) {
				buf.write(bytes, 0, n);
			}
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return new String(buf.toByteArray(), ENCODING);
		} finally {
			_in.close();
		}
	}
}
