package com.calbedor.es.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the Elasticsearch server that keeps the logs of part 007 (no Elasticsearch runs here from a
 * registry). A plain HTTP server on loopback (elasticsearch.host/port of elasticsearch.properties) that keeps in
 * memory the documents posted to /INDEX/TYPE (by {@link EsLogAppender}, the stand-in of the log shipper) and
 * answers the searches GovLogMgr posts to /INDEX/TYPE/_search: a bool query whose "must" holds "match" (all words
 * of the query in the field, operator and) and "range" (gte/lte on a number field) conditions, "sort" on one field,
 * "size" and "from"; the answer is {"hits":{"total":n,"hits":[{"_source":doc}]}}. Run alone:
 * {@code java com.calbedor.es.standin.EsStandInServer [port]}.
 */
public class EsStandInServer {
	private final HttpServer m_oServer;

	private final List<JSONObject> m_lDocs = Collections.synchronizedList(new ArrayList<JSONObject>());

	public EsStandInServer(String _sHost, int _nPort) throws IOException {
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(_sHost), _nPort), 0);
		m_oServer.createContext("/", this::handle);
	}

	public static void main(String[] _args) throws Exception {
		EsStandInServer server = new EsStandInServer("127.0.0.1", _args.length > 0 ? Integer.parseInt(_args[0]) : 9200);
		server.start();
		System.out.println("Elasticsearch stand-in on 127.0.0.1:" + server.m_oServer.getAddress().getPort());
	}

	public void start() {
		m_oServer.start();
	}

	public void stop() {
		m_oServer.stop(0);
	}

	/** @return the documents kept */
	public List<JSONObject> getDocuments() {
		synchronized (m_lDocs) {
			return new ArrayList<JSONObject>(m_lDocs);
		}
	}

	private void handle(HttpExchange _ex) throws IOException {
		String sBody = new String(readAll(_ex.getRequestBody()), StandardCharsets.UTF_8);
		String sPath = _ex.getRequestURI().getPath();
		String sAnswer;
		int nStatus = 200;
		try {
			if (sPath.endsWith("/_search")) {
				sAnswer = search(sBody.trim().isEmpty() ? new JSONObject() : JSON.parseObject(sBody)).toJSONString();
			} else if ("POST".equals(_ex.getRequestMethod()) || "PUT".equals(_ex.getRequestMethod())) {
				m_lDocs.add(JSON.parseObject(sBody));
				sAnswer = "{\"result\":\"created\"}";
				nStatus = 201;
			} else {
				sAnswer = "{\"count\":" + m_lDocs.size() + "}";
			}
		} catch (RuntimeException e) {
			nStatus = 400;
			sAnswer = "{\"error\":" + JSON.toJSONString(String.valueOf(e)) + "}";
		}
		byte[] answer = sAnswer.getBytes(StandardCharsets.UTF_8);
		_ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		_ex.sendResponseHeaders(nStatus, answer.length);
		_ex.getResponseBody().write(answer);
		_ex.close();
	}

	private JSONObject search(JSONObject _oRequest) {
		JSONArray must = null;
		JSONObject query = _oRequest.getJSONObject("query");
		if (query != null && query.getJSONObject("bool") != null)
			must = query.getJSONObject("bool").getJSONArray("must");
		List<JSONObject> lFound = new ArrayList<JSONObject>();
		for (JSONObject doc : getDocuments()) {
			if (matches(doc, must))
				lFound.add(doc);
		}
		JSONObject sort = _oRequest.getJSONObject("sort");
		if (sort != null && !sort.isEmpty()) {
			final String sField = sort.keySet().iterator().next();
			Object order = sort.get(sField);
			final boolean bDesc = String.valueOf(order instanceof JSONObject ? ((JSONObject) order).get("order") : order).equals("desc");
			lFound.sort((a, b) -> (bDesc ? -1 : 1) * Double.compare(a.getDoubleValue(sField), b.getDoubleValue(sField)));
		}
		int nFrom = _oRequest.getIntValue("from");
		int nSize = _oRequest.containsKey("size") ? _oRequest.getIntValue("size") : 10;
		JSONArray hits = new JSONArray();
		for (int i = nFrom; i < lFound.size() && i < nFrom + nSize; i++) {
			JSONObject hit = new JSONObject();
			hit.put("_source", lFound.get(i));
			hits.add(hit);
		}
		JSONObject inner = new JSONObject();
		inner.put("total", lFound.size());
		inner.put("hits", hits);
		JSONObject answer = new JSONObject();
		answer.put("hits", inner);
		return answer;
	}

	private static boolean matches(JSONObject _oDoc, JSONArray _must) {
		if (_must == null)
			return true;
		for (int i = 0; i < _must.size(); i++) {
			JSONObject cond = _must.getJSONObject(i);
			if (cond.containsKey("match")) {
				JSONObject match = cond.getJSONObject("match");
				String sField = match.keySet().iterator().next();
				Object value = match.get(sField);
				String sQuery = String.valueOf(value instanceof JSONObject ? ((JSONObject) value).get("query") : value);
				String sText = String.valueOf(_oDoc.get(sField)).toLowerCase();
				// Each word must occur somewhere in the field as a substring, and every word is
				// required, whatever "operator" the query gives. Elasticsearch instead matches
				// analyzed terms and by default needs only one of them (operator or).
				for (String sWord : sQuery.toLowerCase().split("\\s+")) {
					if (!sWord.isEmpty() && sText.indexOf(sWord) < 0)
						return false;
				}
			} else if (cond.containsKey("range")) {
				JSONObject range = cond.getJSONObject("range");
				String sField = range.keySet().iterator().next();
				JSONObject bounds = range.getJSONObject(sField);
				double d = _oDoc.getDoubleValue(sField);
				// Only gte and lte are applied. Elasticsearch also accepts gt and lt, but this
				// stub ignores them.
				if ((bounds.containsKey("gte") && d < bounds.getDoubleValue("gte")) || (bounds.containsKey("lte") && d > bounds.getDoubleValue("lte")))
					return false;
			}
		}
		return true;
	}

	private static byte[] readAll(InputStream _in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = _in.read(b)) > 0;)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}
}
