// Stands in for the t4j client library of the 163 micro-blog web API (called members only; talks HTTP to the baseURL of t4j.properties).
package t4j;

import org.json.JSONArray;
import org.json.JSONObject;

import t4j.data.Paging;
import t4j.data.Status;
import t4j.data.User;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The API calls of one account (token and secret): timelines, statuses, replies and comments.
 * An answer with an HTTP status other than 200 becomes a TBlogException (error code = HTTP status,
 * message code = the "error_code" of the body).
 */
public class TBlog {

	private static String s_sBaseURL = null;

	private String m_sToken;
	private String m_sTokenSecret;

	public void setToken(String _sToken, String _sTokenSecret) {
		m_sToken = _sToken;
		m_sTokenSecret = _sTokenSecret;
	}

	public List<Status> getHomeTimeline(Paging _oPaging) throws TBlogException {
		return statuses(get("statuses/home_timeline.json", paging(_oPaging)));
	}

	public List<Status> getUserTimeline(long _lUserId, int _nType, Paging _oPaging) throws TBlogException {
		Map<String, String> oParams = paging(_oPaging);
		oParams.put("user_id", String.valueOf(_lUserId));
		oParams.put("type", String.valueOf(_nType));
		return statuses(get("statuses/user_timeline.json", oParams));
	}

	public List<Status> getMentions(Paging _oPaging) throws TBlogException {
		return statuses(get("statuses/mentions.json", paging(_oPaging)));
	}

	public List<Status> getComments(long _lId, Paging _oPaging) throws TBlogException {
		return statuses(get("statuses/comments/" + _lId + ".json", paging(_oPaging)));
	}

	public List<Status> getCommentsByMe(Paging _oPaging) throws TBlogException {
		return statuses(get("statuses/comments_by_me.json", paging(_oPaging)));
	}

	public List<Status> getCommentsToMe(Paging _oPaging) throws TBlogException {
		return statuses(get("statuses/comments_to_me.json", paging(_oPaging)));
	}

	public Status showStatus(long _lId) throws TBlogException {
		return new Status(new JSONObject(get("statuses/show/" + _lId + ".json", new LinkedHashMap<String, String>())));
	}

	public Status updateStatus(String _sStatus) throws TBlogException {
		Map<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("status", _sStatus);
		return new Status(new JSONObject(post("statuses/update.json", oParams)));
	}

	public Status updateImage(String _sStatus, File _oImage) throws TBlogException {
		Map<String, String> oParams = new LinkedHashMap<String, String>();
		try {
			oParams.put("pic", java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(_oImage.toPath())));
		} catch (java.io.IOException e) {
			throw new TBlogException(e);
		}
		oParams.put("status", _sStatus);
		return new Status(new JSONObject(post("statuses/upload.json", oParams)));
	}

	public Status destroy(long _lId) throws TBlogException {
		return new Status(new JSONObject(post("statuses/destroy/" + _lId + ".json", new LinkedHashMap<String, String>())));
	}

	public Status retweet(long _lId, String _sStatus) throws TBlogException {
		Map<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("status", _sStatus);
		return new Status(new JSONObject(post("statuses/retweet/" + _lId + ".json", oParams)));
	}

	public Status reply(long _lId, String _sStatus) throws TBlogException {
		return reply(_lId, _sStatus, false, false);
	}

	public Status reply(long _lId, String _sStatus, boolean _bIsRetweet, boolean _bIsComment) throws TBlogException {
		Map<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("id", String.valueOf(_lId));
		oParams.put("status", _sStatus);
		oParams.put("is_retweet", _bIsRetweet ? "1" : "0");
		oParams.put("is_comment", _bIsComment ? "1" : "0");
		return new Status(new JSONObject(post("statuses/reply.json", oParams)));
	}

	public User verifyCredentials() throws TBlogException {
		return new User(new JSONObject(get("account/verify_credentials.json", new LinkedHashMap<String, String>())));
	}

	private static Map<String, String> paging(Paging _oPaging) {
		Map<String, String> oParams = new LinkedHashMap<String, String>();
		if (_oPaging != null) {
			if (_oPaging.getCount() > 0) oParams.put("count", String.valueOf(_oPaging.getCount()));
			if (_oPaging.getSinceId() != null && _oPaging.getSinceId().length() > 0) oParams.put("since_id", _oPaging.getSinceId());
			if (_oPaging.getMaxId() != null && _oPaging.getMaxId().length() > 0) oParams.put("max_id", _oPaging.getMaxId());
		}
		return oParams;
	}

	private static List<Status> statuses(String _sBody) throws TBlogException {
		List<Status> oList = new ArrayList<Status>();
		try {
			JSONArray oArr = new JSONArray(_sBody);
			for (int i = 0; i < oArr.length(); i++) {
				oList.add(new Status(oArr.getJSONObject(i)));
			}
		} catch (org.json.JSONException e) {
			throw new TBlogException(e);
		}
		return oList;
	}

	private static synchronized String baseURL() {
		if (s_sBaseURL == null) {
			Properties oProps = new Properties();
			try (InputStream in = TBlog.class.getClassLoader().getResourceAsStream("t4j.properties")) {
				if (in != null) oProps.load(in);
			} catch (Exception e) {
				// keep the default
			}
			s_sBaseURL = oProps.getProperty("baseURL", "http://127.0.0.1:8092/");
		}
		return s_sBaseURL;
	}

	private String get(String _sPath, Map<String, String> _oParams) throws TBlogException {
		String sQuery = encode(_oParams);
		return send(baseURL() + _sPath + (sQuery.length() > 0 ? "?" + sQuery : ""), "GET", null);
	}

	private String post(String _sPath, Map<String, String> _oParams) throws TBlogException {
		return send(baseURL() + _sPath, "POST", encode(_oParams).getBytes(StandardCharsets.UTF_8));
	}

	private static String encode(Map<String, String> _oParams) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> oEntry : _oParams.entrySet()) {
			if (oEntry.getValue() == null) continue;
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(oEntry.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(oEntry.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private String send(String _sUrl, String _sMethod, byte[] _body) throws TBlogException {
		HttpURLConnection oConn = null;
		try {
			oConn = (HttpURLConnection) new URL(_sUrl).openConnection();
			oConn.setRequestMethod(_sMethod);
			oConn.setConnectTimeout(30000);
			oConn.setReadTimeout(30000);
			// Only the token goes into this header, unsigned, and the token secret from setToken
			// is never used here. Under OAuth 1.0, which a token-and-secret pair implies, each
			// request carries an oauth_signature computed with that secret.
			oConn.setRequestProperty("Authorization", "OAuth oauth_token=\"" + URLEncoder.encode(
					m_sToken == null ? "" : m_sToken, StandardCharsets.UTF_8) + "\"");
			if (_body != null) {
				oConn.setDoOutput(true);
				oConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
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
				int nMessageCode = -1;
				String sError = sBody;
				try {
					JSONObject oJson = new JSONObject(sBody);
					nMessageCode = oJson.optInt("error_code", -1);
					sError = oJson.optString("error", sBody);
				} catch (Exception e) {
					// not a JSON error body
				}
				throw new TBlogException(sError, nStatus, nMessageCode);
			}
			return sBody;
		} catch (TBlogException e) {
			throw e;
		} catch (Exception e) {
			throw new TBlogException(e);
		} finally {
			if (oConn != null) oConn.disconnect();
		}
	}
}
