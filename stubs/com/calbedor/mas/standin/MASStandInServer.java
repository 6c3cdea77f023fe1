package com.calbedor.mas.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the media-asset server (MAS) that MetaDataLCListenerForMASDocument calls through MASClientServer at
 * the system setting MAS_HOST_URL (its open API page, ?method=exSelect|exUnSelect&appKey=..&id=..&docId=..). The real
 * server is another product; this one listens on loopback only, keeps the query of each call it gets in memory and
 * answers {"result":"ok"}.
 */
public class MASStandInServer {
	private final HttpServer m_oServer;

	private final List<String> m_lstQueries = new CopyOnWriteArrayList<String>();

	private MASStandInServer(int _nPort) throws IOException {
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _nPort), 0);
		m_oServer.createContext("/", exchange -> {
			m_lstQueries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
			byte[] body = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		m_oServer.start();
	}

	/** Starts a server on this loopback port (0: a free one). */
	public static MASStandInServer start(int _nPort) throws IOException {
		return new MASStandInServer(_nPort);
	}

	/** The address of the open API page, for MAS_HOST_URL. */
	public String getPagesURL() {
		return "http://127.0.0.1:" + m_oServer.getAddress().getPort() + "/mas/openapi/pages.do";
	}

	/** The queries of the calls received, in order. */
	public List<String> getQueries() {
		return Collections.unmodifiableList(m_lstQueries);
	}

	public void stop() {
		m_oServer.stop(0);
	}
}
