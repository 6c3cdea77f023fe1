// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.http;

import weibo4j.model.Paging;
import weibo4j.model.PostParameter;
import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends GET, form POST and multipart POST requests with the OAuth2 access token; an answer with
 * an HTTP status other than 200 becomes a WeiboException carrying the API's error_code.
 */
public class HttpClient {

	private String m_sToken;

	public void setToken(String _sToken) {
		m_sToken = _sToken;
	}

	public String getToken() {
		return m_sToken;
	}

	public Response get(String _sUrl, PostParameter[] _params) throws WeiboException {
		return get(_sUrl, _params, null);
	}

	public Response get(String _sUrl, PostParameter[] _params, Paging _oPaging) throws WeiboException {
		List<PostParameter> oParams = new ArrayList<PostParameter>();
		if (_params != null) {
			oParams.addAll(Arrays.asList(_params));
		}
		if (_oPaging != null) {
			oParams.addAll(_oPaging.toParameters());
		}
		String sQuery = encode(oParams);
		String sUrl = sQuery.length() == 0 ? _sUrl : _sUrl + (_sUrl.indexOf('?') < 0 ? "?" : "&") + sQuery;
		return send(sUrl, "GET", null, null);
	}

	public Response post(String _sUrl, PostParameter[] _params) throws WeiboException {
		byte[] body = encode(_params == null ? new ArrayList<PostParameter>() : Arrays.asList(_params))
				.getBytes(StandardCharsets.UTF_8);
		return send(_sUrl, "POST", "application/x-www-form-urlencoded", body);
	}

	public Response multPartURL(String _sUrl, PostParameter[] _params, ImageItem _oItem) throws WeiboException {
		String sBoundary = "----weibo4j" + System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (_params != null) {
				for (PostParameter oParam : _params) {
					out.write(("--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"" + oParam.getName()
							+ "\"\r\n\r\n" + oParam.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			if (_oItem != null) {
				out.write(("--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"" + _oItem.getName()
						+ "\"; filename=\"" + _oItem.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				out.write(_oItem.getContent());
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + sBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new WeiboException(e);
		}
		return send(_sUrl, "POST", "multipart/form-data; boundary=" + sBoundary, out.toByteArray());
	}

	private Response send(String _sUrl, String _sMethod, String _sContentType, byte[] _body) throws WeiboException {
		HttpURLConnection oConn = null;
		try {
			oConn = (HttpURLConnection) new URL(_sUrl).openConnection();
			oConn.setRequestMethod(_sMethod);
			oConn.setConnectTimeout(30000);
			oConn.setReadTimeout(30000);
			if (m_sToken != null) {
				oConn.setRequestProperty("Authorization", "OAuth2 " + m_sToken);
			}
			if (_body != null) {
				oConn.setDoOutput(true);
				oConn.setRequestProperty("Content-Type", _sContentType);
				try (OutputStream os = oConn.getOutputStream()) {
					os.write(_body);
				}
			}
			int nStatus = oConn.getResponseCode();
			InputStream in = nStatus < 400 ? oConn.getInputStream() : oConn.getErrorStream();
			String sBody = "";
			if (in != null) {
				try (InputStream is = in) {
					sBody = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			if (nStatus != 200) {
				int nErrorCode = -1;
				String sError = sBody;
				try {
					JSONObject oJson = new JSONObject(sBody);
					if (oJson.has("error_code")) nErrorCode = oJson.getInt("error_code");
					if (oJson.has("error")) sError = oJson.getString("error");
				} catch (Exception e) {
					// not a JSON error body
				}
				throw new WeiboException(sError, nStatus, nErrorCode);
			}
			return new Response(nStatus, sBody);
		} catch (WeiboException e) {
			throw e;
		} catch (Exception e) {
			throw new WeiboException(e);
		} finally {
			if (oConn != null) oConn.disconnect();
		}
	}

	private static String encode(List<PostParameter> _oParams) {
		StringBuilder sb = new StringBuilder();
		for (PostParameter oParam : _oParams) {
			if (oParam.getValue() == null) continue;
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(oParam.getName(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(oParam.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
