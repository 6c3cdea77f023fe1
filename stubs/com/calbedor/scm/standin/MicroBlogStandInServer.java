// Stands in for the micro-blog platform's web API (the Sina-style API that the weibo4j client of stubs/ calls at the
// baseURL of config.properties), on loopback only: it keeps users (one per access token), the statuses posted, their
// comments and favourites in memory, and answers timelines, comments and mentions from what it keeps.
package com.calbedor.scm.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform: GET/POST requests under /2/ with the token in "Authorization: OAuth2 token". A token seen for the
 * first time becomes a new user (uid from a counter, screen name "user-" + token).
 * Start: {@code new MicroBlogStandInServer(port).start()}; or {@code main(port)}.
 */
public class MicroBlogStandInServer {

	private final HttpServer m_oServer;

	private long m_lNextId = 1000;

	private final Map<String, JSONObject> m_oUsersByToken = new HashMap<String, JSONObject>();

	private final Map<String, JSONObject> m_oStatuses = new LinkedHashMap<String, JSONObject>();

	private final Map<String, JSONObject> m_oComments = new LinkedHashMap<String, JSONObject>();

	public MicroBlogStandInServer(int _nPort) throws IOException {
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _nPort), 0);
		m_oServer.createContext("/2/", this::handle);
	}

	public void start() {
		m_oServer.start();
	}

	public void stop() {
		m_oServer.stop(0);
	}

	public static void main(String[] _args) throws IOException {
		new MicroBlogStandInServer(_args.length > 0 ? Integer.parseInt(_args[0]) : 8091).start();
	}

	private synchronized void handle(HttpExchange _oEx) throws IOException {
		Map<String, String> oParams = new HashMap<String, String>();
		parse(_oEx.getRequestURI().getRawQuery(), oParams);
		if ("POST".equals(_oEx.getRequestMethod())) {
			parse(new String(_oEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), oParams);
		}
		String sAuth = _oEx.getRequestHeaders().getFirst("Authorization");
		String sPath = _oEx.getRequestURI().getPath().substring("/2/".length());
		int nStatus = 200;
		Object oAnswer;
		try {
			// Without an Authorization header, calls that need the user fail with error 10008 and
			// the others succeed. Sina refuses every call that has no token.
			JSONObject oMe = sAuth == null ? null : user(sAuth.substring(sAuth.indexOf(' ') + 1));
			oAnswer = answer(sPath, oParams, oMe);
			if (oAnswer == null) {
				nStatus = 400;
				oAnswer = new JSONObject().put("error", "target not found").put("error_code", 20101);
			}
		} catch (RuntimeException e) {
			nStatus = 400;
			oAnswer = new JSONObject().put("error", String.valueOf(e.getMessage())).put("error_code", 10008);
		}
		byte[] body = oAnswer.toString().getBytes(StandardCharsets.UTF_8);
		_oEx.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		_oEx.sendResponseHeaders(nStatus, body.length);
		try (OutputStream os = _oEx.getResponseBody()) {
			os.write(body);
		}
	}

	private Object answer(String _sPath, Map<String, String> _oParams, JSONObject _oMe) {
		String sId = _oParams.get("id");
		switch (_sPath) {
		case "account/get_uid.json":
			return new JSONObject().put("uid", _oMe.getString("idstr"));
		case "users/show.json":
			for (JSONObject oUser : m_oUsersByToken.values()) {
				if (oUser.getString("idstr").equals(_oParams.get("uid"))
						|| oUser.getString("screen_name").equals(_oParams.get("screen_name")))
					return oUser;
			}
			// An unknown user gives error 20101 here, where Sina answers 20003.
			return null;
		case "statuses/update.json":
			return post(_oParams.get("status"), _oMe, null);
		case "statuses/repost.json":
			return m_oStatuses.containsKey(sId) ? post(_oParams.get("status"), _oMe, m_oStatuses.get(sId)) : null;
		case "statuses/show.json":
			return m_oStatuses.get(sId);
		case "statuses/destroy.json":
			return m_oStatuses.remove(sId);
		case "statuses/user_timeline.json":
			return list("statuses", m_oStatuses.values(), "user", _oParams.containsKey("uid") ? _oParams.get("uid") : _oMe.getString("idstr"), null);
		case "statuses/home_timeline.json":
			// This returns every status kept, of any user, with no paging. On Sina the home
			// timeline holds only the statuses of the user and of those followed, a page at a
			// time.
			return list("statuses", m_oStatuses.values(), null, null, null);
		case "statuses/mentions.json":
			return list("statuses", m_oStatuses.values(), null, null, "@" + _oMe.getString("screen_name"));
		case "comments/create.json":
		case "comments/reply.json":
			if (!m_oStatuses.containsKey(sId))
				return null;
			JSONObject oComment = item(_oParams.get("comment"), _oMe).put("status", m_oStatuses.get(sId));
			if (_oParams.containsKey("cid") && m_oComments.containsKey(_oParams.get("cid")))
				oComment.put("reply_comment", m_oComments.get(_oParams.get("cid")));
			m_oComments.put(oComment.getString("idstr"), oComment);
			JSONObject oStatus = m_oStatuses.get(sId);
			oStatus.put("comments_count", oStatus.optInt("comments_count") + 1);
			return oComment;
		case "comments/destroy.json":
			return m_oComments.remove(_oParams.get("cid"));
		case "comments/show.json":
			List<JSONObject> oOfStatus = new ArrayList<JSONObject>();
			for (JSONObject o : m_oComments.values()) {
				if (o.getJSONObject("status").getString("idstr").equals(sId))
					oOfStatus.add(o);
			}
			return list("comments", oOfStatus, null, null, null);
		case "comments/by_me.json":
			return list("comments", m_oComments.values(), "user", _oMe.getString("idstr"), null);
		case "comments/to_me.json":
			List<JSONObject> oToMe = new ArrayList<JSONObject>();
			for (JSONObject o : m_oComments.values()) {
				if (o.getJSONObject("status").getJSONObject("user").getString("idstr").equals(_oMe.getString("idstr")))
					oToMe.add(o);
			}
			return list("comments", oToMe, null, null, null);
		case "comments/mentions.json":
			return list("comments", m_oComments.values(), null, null, "@" + _oMe.getString("screen_name"));
		case "favorites/create.json":
		case "favorites/destroy.json":
			if (!m_oStatuses.containsKey(sId))
				return null;
			// This is one flag on the status, seen by every user. On Sina, favorited tells only
			// whether the requesting user keeps the status.
			m_oStatuses.get(sId).put("favorited", _sPath.startsWith("favorites/create"));
			return new JSONObject().put("status", m_oStatuses.get(sId)).put("favorited_time", date(new Date()));
		default:
			return null;
		}
	}

	private JSONObject user(String _sToken) {
		JSONObject oUser = m_oUsersByToken.get(_sToken);
		if (oUser == null) {
			String sId = String.valueOf(++m_lNextId);
			oUser = new JSONObject().put("id", Long.parseLong(sId)).put("idstr", sId).put("screen_name", "user-" + _sToken)
					.put("name", "user-" + _sToken).put("description", "").put("location", "").put("gender", "n").put("profile_image_url", "")
					.put("avatar_large", "");
			m_oUsersByToken.put(_sToken, oUser);
		}
		return oUser;
	}

	private JSONObject item(String _sText, JSONObject _oUser) {
		if (_sText == null || _sText.isEmpty())
			throw new IllegalArgumentException("content is empty");
		String sId = String.valueOf(++m_lNextId);
		return new JSONObject().put("id", Long.parseLong(sId)).put("idstr", sId).put("text", _sText)
				.put("created_at", date(new Date())).put("source", "stand-in").put("user", _oUser);
	}

	private JSONObject post(String _sText, JSONObject _oUser, JSONObject _oReposted) {
		JSONObject oStatus = item(_sText, _oUser).put("comments_count", 0).put("reposts_count", 0);
		if (_oReposted != null) {
			oStatus.put("retweeted_status", _oReposted);
			_oReposted.put("reposts_count", _oReposted.optInt("reposts_count") + 1);
		}
		m_oStatuses.put(oStatus.getString("idstr"), oStatus);
		return oStatus;
	}

	/** the items, newest first, of one user (_sUserKey/_sUid) or mentioning _sMention, as {key: [...], total_number} */
	private static JSONObject list(String _sKey, Iterable<JSONObject> _oItems, String _sUserKey, String _sUid, String _sMention) {
		List<JSONObject> oList = new ArrayList<JSONObject>();
		for (JSONObject o : _oItems) {
			if (_sUserKey != null && !o.getJSONObject(_sUserKey).getString("idstr").equals(_sUid))
				continue;
			if (_sMention != null && !o.getString("text").contains(_sMention))
				continue;
			oList.add(0, o);
		}
		return new JSONObject().put(_sKey, new JSONArray(oList)).put("total_number", oList.size());
	}

	private static String date(Date _dt) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(_dt);
	}

	private static void parse(String _sForm, Map<String, String> _oParams) {
		if (_sForm == null || _sForm.isEmpty())
			return;
		for (String sPair : _sForm.split("&")) {
			int n = sPair.indexOf('=');
			if (n > 0)
				_oParams.put(URLDecoder.decode(sPair.substring(0, n), StandardCharsets.UTF_8),
						URLDecoder.decode(sPair.substring(n + 1), StandardCharsets.UTF_8));
		}
	}
}
