package com.calbedor.gov.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the WeChat middleware that TrsWechatBridge (part 007) posts messages to (system setting WECHAT_URL,
 * paths weixin.send.path, weixin.publish.path, weixin.preview.path of application.properties): a plain HTTP server on
 * loopback that keeps every form posted to it (MSGTYPE, CONTENT in Base64, WXID, MESSAGEID, PUBID, APPID, ...) and
 * answers {"success":true,"status":"0","message":"ok","pubId":n}, n a new number for each post.
 * Run alone: {@code java com.calbedor.gov.standin.WechatBridgeStandInServer [port]} (default 18097).
 */
public class WechatBridgeStandInServer {
	private final HttpServer m_oServer;

	private final List<Map<String, String>> m_lPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final AtomicInteger m_nPubId = new AtomicInteger();

	public WechatBridgeStandInServer(String _sHost, int _nPort) throws IOException {
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(_sHost), _nPort), 0);
		m_oServer.createContext("/", this::handle);
	}

	public static void main(String[] _args) throws Exception {
		WechatBridgeStandInServer server = new WechatBridgeStandInServer("127.0.0.1", _args.length > 0 ? Integer.parseInt(_args[0]) : 18097);
		server.start();
		System.out.println("WeChat middleware stand-in on 127.0.0.1:" + server.m_oServer.getAddress().getPort());
	}

	public void start() {
		m_oServer.start();
	}

	public void stop() {
		m_oServer.stop(0);
	}

	/** @return the forms posted so far, each with its path under "_path" and the pubId answered under "_pubId" */
	public List<Map<String, String>> getPosts() {
		synchronized (m_lPosts) {
			return new ArrayList<Map<String, String>>(m_lPosts);
		}
	}

	private void handle(HttpExchange _ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = _ex.getRequestBody();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		int nPubId = m_nPubId.incrementAndGet();
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("_path", _ex.getRequestURI().getPath());
		form.put("_pubId", String.valueOf(nPubId));
		for (String sPair : buf.toString("ISO-8859-1").split("&")) {
			int nPos = sPair.indexOf('=');
			if (nPos > 0)
				form.put(URLDecoder.decode(sPair.substring(0, nPos), "UTF-8"), URLDecoder.decode(sPair.substring(nPos + 1), "UTF-8"));
		}
		m_lPosts.add(form);
		byte[] answer = ("{\"success\":true,\"status\":\"0\",\"message\":\"ok\",\"pubId\":" + nPubId + "}").getBytes(StandardCharsets.UTF_8);
		_ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		_ex.sendResponseHeaders(200, answer.length);
		_ex.getResponseBody().write(answer);
		_ex.close();
	}
}
