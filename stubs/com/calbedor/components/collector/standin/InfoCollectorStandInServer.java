package com.calbedor.components.collector.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * STAND-IN for the vendor's receiver of installation reports, to which InformationCollector (008_collector)
 * posts its monthly report (form field ObjectXML, ISO-8859-1) at the address of the setting infoCollectorUrl
 * of infoConfig.properties. Listens on loopback only and keeps every report it receives, in order.
 * Run alone: {@code java com.calbedor.components.collector.standin.InfoCollectorStandInServer [port]}
 * (default 18092, the port of the shipped setting); each report is logged.
 */
public class InfoCollectorStandInServer {
	private static final Logger LOG = Logger.getLogger(InfoCollectorStandInServer.class);

	private final HttpServer m_oServer;

	private final List<String> m_lReports = Collections.synchronizedList(new ArrayList<String>());

	private InfoCollectorStandInServer(int _nPort) throws IOException {
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _nPort), 0);
		m_oServer.createContext("/", this::handle);
	}

	public static InfoCollectorStandInServer start(int _nPort) throws IOException {
		InfoCollectorStandInServer server = new InfoCollectorStandInServer(_nPort);
		server.m_oServer.start();
		return server;
	}

	public int getPort() {
		return m_oServer.getAddress().getPort();
	}

	public void stop() {
		m_oServer.stop(0);
	}

	/** The ObjectXML of each report received, in order. */
	public List<String> getReports() {
		return m_lReports;
	}

	private void handle(HttpExchange _exchange) throws IOException {
		InputStream in = _exchange.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		String sXml = null;
		for (String pair : new String(buf.toByteArray(), StandardCharsets.ISO_8859_1).split("&")) {
			if (pair.startsWith("ObjectXML="))
				sXml = URLDecoder.decode(pair.substring("ObjectXML=".length()), "ISO-8859-1");
		}
		int nStatus = sXml == null ? 400 : 200;
		if (sXml != null) {
			m_lReports.add(sXml);
			LOG.info("installation report received: " + sXml);
		}
		byte[] body = (sXml == null ? "no ObjectXML" : "ok").getBytes(StandardCharsets.ISO_8859_1);
		_exchange.sendResponseHeaders(nStatus, body.length);
		OutputStream out = _exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] _args) throws IOException {
		InfoCollectorStandInServer server = start(_args.length > 0 ? Integer.parseInt(_args[0]) : 18092);
		System.out.println("installation report receiver on 127.0.0.1:" + server.getPort());
	}
}
