// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.oauthv2;

import com.tencent.weibo.api.RequestAPI;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.QArrayList;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Sends OAuth 2 requests. The path of the given URL is sent to the configured base URL
 * (tencent.properties, key baseURL, default a loopback stand-in); the credentials go as the
 * oauth_consumer_key, access_token, openid, clientip, oauth_version and scope parameters.
 */
public class OAuthV2Request implements RequestAPI {

	private static String s_sBaseURL = null;

	public String getResource(String _sUrl, QArrayList _oParams, OAuth _oAuth) throws Exception {
		String sQuery = encode(withAuth(_oParams, _oAuth));
		return send(target(_sUrl) + (sQuery.length() > 0 ? "?" + sQuery : ""), "GET", null, null);
	}

	public String postContent(String _sUrl, QArrayList _oParams, OAuth _oAuth) throws Exception {
		return send(target(_sUrl), "POST", "application/x-www-form-urlencoded",
				encode(withAuth(_oParams, _oAuth)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Multipart POST; a file entry whose value names a readable file sends the file's bytes.
	 */
	public String postFile(String _sUrl, QArrayList _oParams, QArrayList _oFiles, OAuth _oAuth) throws Exception {
		String sBoundary = "----qweibo" + System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (NameValuePair oPair : withAuth(_oParams, _oAuth)) {
			out.write(("--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"" + oPair.getName()
					+ "\"\r\n\r\n" + (oPair.getValue() == null ? "" : oPair.getValue()) + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		if (_oFiles != null) {
			for (NameValuePair oPair : _oFiles) {
				File oFile = oPair.getValue() == null ? null : new File(oPair.getValue());
				byte[] content = oFile != null && oFile.isFile() ? Files.readAllBytes(oFile.toPath())
						: (oPair.getValue() == null ? new byte[0] : oPair.getValue().getBytes(StandardCharsets.UTF_8));
				out.write(("--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"" + oPair.getName()
						+ "\"; filename=\"" + (oFile == null ? oPair.getName() : oFile.getName())
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(content);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		out.write(("--" + sBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(target(_sUrl), "POST", "multipart/form-data; boundary=" + sBoundary, out.toByteArray());
	}

	private static QArrayList withAuth(QArrayList _oParams, OAuth _oAuth) {
		QArrayList oAll = new QArrayList();
		if (_oParams != null) oAll.addAll(_oParams);
		if (_oAuth instanceof OAuthV2) {
			OAuthV2 oAuth = (OAuthV2) _oAuth;
			oAll.add(new org.apache.http.message.BasicNameValuePair("oauth_consumer_key", oAuth.getClientId()));
			oAll.add(new org.apache.http.message.BasicNameValuePair("access_token", oAuth.getAccessToken()));
		}
		if (_oAuth != null) {
			oAll.add(new org.apache.http.message.BasicNameValuePair("openid", _oAuth.getOpenid()));
			oAll.add(new org.apache.http.message.BasicNameValuePair("clientip", _oAuth.getClientIP()));
		}
		oAll.add(new org.apache.http.message.BasicNameValuePair("oauth_version", "2.a"));
		oAll.add(new org.apache.http.message.BasicNameValuePair("scope", "all"));
		return oAll;
	}

	private static synchronized String baseURL() {
		if (s_sBaseURL == null) {
			Properties oProps = new Properties();
			try (InputStream in = OAuthV2Request.class.getClassLoader().getResourceAsStream("tencent.properties")) {
				if (in != null) oProps.load(in);
			} catch (Exception e) {
				// keep the default
			}
			String sBase = oProps.getProperty("baseURL", "http://127.0.0.1:8093/");
			s_sBaseURL = sBase.endsWith("/") ? sBase.substring(0, sBase.length() - 1) : sBase;
		}
		return s_sBaseURL;
	}

	/**
	 * Only the path of the given URL is kept and sent to the base URL from tencent.properties,
	 * with a leading slash added if missing, unlike the library, which sends the request to the
	 * URL as given.
	 */
	private static String target(String _sUrl) throws Exception {
		String sPath = _sUrl.startsWith("http") ? new URL(_sUrl).getPath() : _sUrl;
		return baseURL() + (sPath.startsWith("/") ? sPath : "/" + sPath);
	}

	private static String encode(QArrayList _oParams) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair oPair : _oParams) {
			if (oPair.getValue() == null) continue;
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(oPair.getName(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(oPair.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private static String send(String _sUrl, String _sMethod, String _sContentType, byte[] _body) throws Exception {
		HttpURLConnection oConn = (HttpURLConnection) new URL(_sUrl).openConnection();
		try {
			oConn.setRequestMethod(_sMethod);
			oConn.setConnectTimeout(30000);
			oConn.setReadTimeout(30000);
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
				throw new Exception("HTTP " + nStatus + ": " + sBody);
			}
			return sBody;
		} finally {
			oConn.disconnect();
		}
	}
}
