// Stands in for the Tencent micro-blog platform's web API (what the com.tencent.weibo client of stubs/ calls at the
// baseURL of tencent.properties), on loopback only: users (one per access token), the posts, and each user's unread
// counts (a post that names "@<user name>" is an unread mention of that user; a post is unread on its author's home),
// answered and cleared through info/update.
package com.calbedor.scm.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The platform: GET/POST requests under /api/ with the credentials as parameters (access_token, openid). A token seen
 * for the first time is a new user: openid "open-" + token, name "tx-" + token. Answers are {"ret":0,"data":...}.
 * Start: {@code new TencentStandInServer(port).start()}; or {@code main(port)}.
 */
public class TencentStandInServer {

	private final HttpServer m_oServer;

	private long m_lNextId = 5000;

	private final Map<String, JSONObject> m_oUsersByToken = new HashMap<String, JSONObject>();

	public TencentStandInServer(int _nPort) throws IOException {
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _nPort), 0);
		m_oServer.createContext("/api/", this::handle);
	}

	public void start() {
		m_oServer.start();
	}

	public void stop() {
		m_oServer.stop(0);
	}

	public static void main(String[] _args) throws IOException {
		new TencentStandInServer(_args.length > 0 ? Integer.parseInt(_args[0]) : 8093).start();
	}

	private synchronized void handle(HttpExchange _oEx) throws IOException {
		Map<String, String> oParams = new HashMap<String, String>();
		parse(_oEx.getRequestURI().getRawQuery(), oParams);
		if ("POST".equals(_oEx.getRequestMethod()))
			parse(new String(_oEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), oParams);
		String sPath = _oEx.getRequestURI().getPath().substring("/api/".length());
		// Only access_token names the user; openid is ignored, unlike Tencent, which checks both.
		JSONObject oMe = user(oParams.get("access_token"));
		Object oData = answer(sPath, oParams, oMe);
		JSONObject oAnswer = oData == null ? new JSONObject().put("ret", 1).put("errcode", 1).put("msg", "not supported")
				: new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok").put("data", oData);
		byte[] body = oAnswer.toString().getBytes(StandardCharsets.UTF_8);
		_oEx.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		_oEx.sendResponseHeaders(200, body.length);
		try (OutputStream out = _oEx.getResponseBody()) {
			out.write(body);
		}
	}

	private Object answer(String _sPath, Map<String, String> _oParams, JSONObject _oMe) {
		// A missing access_token gives ret 1 here, where Tencent answers a failed authorisation
		// with ret 3.
		if (_oMe == null)
			return null;
		if ("user/info".equals(_sPath))
			return _oMe;
		if ("t/add".equals(_sPath)) {
			String sContent = _oParams.getOrDefault("content", "");
			_oMe.put("tweetnum", _oMe.getLong("tweetnum") + 1);
			_oMe.put("home", _oMe.getLong("home") + 1);
			for (JSONObject oUser : m_oUsersByToken.values()) {
				if (sContent.contains("@" + oUser.getString("name")))
					oUser.put("mentions", oUser.getLong("mentions") + 1);
			}
			return new JSONObject().put("id", String.valueOf(m_lNextId++)).put("time", System.currentTimeMillis() / 1000);
		}
		if ("info/update".equals(_sPath)) {
			if ("1".equals(_oParams.get("op"))) {
				// type 5 clears the home count, 6 the mentions
				_oMe.put("5".equals(_oParams.get("type")) ? "home" : "mentions", 0);
			}
			return new JSONObject().put("mentions", _oMe.getLong("mentions")).put("home", _oMe.getLong("home")).put("private", 0)
					.put("fans", 0).put("create", 0);
		}
		return null;
	}

	private JSONObject user(String _sToken) {
		if (_sToken == null || _sToken.isEmpty())
			return null;
		JSONObject oUser = m_oUsersByToken.get(_sToken);
		if (oUser == null) {
			oUser = new JSONObject().put("openid", "open-" + _sToken).put("name", "tx-" + _sToken).put("nick", "tx-" + _sToken)
					.put("head", "").put("introduction", "").put("sex", 1).put("fansnum", 0).put("idolnum", 0).put("tweetnum", 0)
					.put("city_code", "").put("province_code", "").put("location", "").put("isvip", 0).put("isent", 0)
					.put("ismyidol", 0).put("ismyfans", 0).put("mentions", 0).put("home", 0);
			m_oUsersByToken.put(_sToken, oUser);
		}
		return oUser;
	}

	private static void parse(String _sQuery, Map<String, String> _oParams) {
		if (_sQuery == null || _sQuery.isEmpty())
			return;
		for (String sPair : _sQuery.split("&")) {
			int i = sPair.indexOf('=');
			if (i > 0)
				_oParams.put(URLDecoder.decode(sPair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(sPair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}
}
