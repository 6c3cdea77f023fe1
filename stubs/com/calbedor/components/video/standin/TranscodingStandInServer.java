package com.calbedor.components.video.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the video transcoding server that the video component (009_video) calls at
 * wcmvideo.uploadJavaAppIntranetUrl + "/service/...". The real server is another product; this plain
 * stand-in listens on loopback only and keeps the submitted jobs in memory:
 * <ul>
 * <li>jobSubmit (token, title, sampleId / tokens / record) and masJobSubmit (answers {"MASVID":n}) keep a job
 * in state 0 (transcoding);</li>
 * <li>cutVideo (fileName, segments "title,start,end;...") keeps one job per segment file
 * (name_start_end.ext) and answers "successed";</li>
 * <li>update (token, title) renames a kept job (404 for an unknown one);</li>
 * <li>delete (tokens "a;b;" or token) drops the kept jobs: {"result":"ok"}, or "failed" with the unknown
 * tokens in videoDeleteFailed;</li>
 * <li>query?v=token: a queried job is done transcoding, its state moves to 1 (transcoded), and the answer is
 * [{"CONVERT_STATUS":1},{"FILENAME","THUMB","BITRATE","QUALITY"}] of its output; an unknown job gives 404.</li>
 * </ul>
 * Run alone: {@code java com.calbedor.components.video.standin.TranscodingStandInServer [port]} (default 18091,
 * the port of the seeded setting wcmvideo.uploadJavaAppIntranetUrl).
 */
public class TranscodingStandInServer {
	private static final Logger LOG = Logger.getLogger(TranscodingStandInServer.class);

	/** A job kept by the server: its token, title and state (0 transcoding, 1 transcoded). */
	public static class Job {
		public final String token;

		public String title;

		public int state;

		Job(String _sToken, String _sTitle) {
			token = _sToken;
			title = _sTitle;
		}
	}

	private final HttpServer m_oServer;

	private final Map<String, Job> m_mJobs = Collections.synchronizedMap(new LinkedHashMap<String, Job>());

	private final List<String> m_lCalls = Collections.synchronizedList(new ArrayList<String>());

	private int m_nMasVid = 0;

	public TranscodingStandInServer(int _nPort) throws IOException {
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _nPort), 0);
		m_oServer.createContext("/", this::handle);
	}

	public static TranscodingStandInServer start(int _nPort) throws IOException {
		TranscodingStandInServer server = new TranscodingStandInServer(_nPort);
		server.m_oServer.start();
		return server;
	}

	public void stop() {
		m_oServer.stop(0);
	}

	/** The jobs kept, by token. */
	public Map<String, Job> getJobs() {
		return m_mJobs;
	}

	/** The operations called so far ("jobSubmit", "query", ...), in order. */
	public List<String> getCalls() {
		return m_lCalls;
	}

	private void handle(HttpExchange _exchange) throws IOException {
		URI uri = _exchange.getRequestURI();
		String sPath = uri.getPath();
		String sOp = sPath.substring(sPath.lastIndexOf('/') + 1);
		Map<String, String> params = parse(uri.getRawQuery());
		params.putAll(parse(new String(readAll(_exchange.getRequestBody()), StandardCharsets.ISO_8859_1)));
		m_lCalls.add(sOp);
		LOG.info("transcoding stand-in: " + sOp + " " + params);
		int nStatus = 200;
		String sAnswer;
		try {
			if ("jobSubmit".equals(sOp) || "masJobSubmit".equals(sOp)) {
				String sToken = first(params, "token", "tokens", "record");
				for (String t : sToken.split(";")) {
					if (t.length() > 0)
						m_mJobs.put(t, new Job(t, params.get("title")));
				}
				sAnswer = "masJobSubmit".equals(sOp) ? new JSONObject().put("MASVID", ++m_nMasVid).toString() : "successed";
			} else if ("cutVideo".equals(sOp)) {
				String sFile = params.get("fileName");
				int nDot = sFile.lastIndexOf('.');
				for (String seg : params.get("segments").split(";")) {
					String[] p = seg.split(",");
					if (p.length != 3)
						continue;
					String sSeg = sFile.substring(0, nDot) + "_" + Math.round(Double.parseDouble(p[1])) + "_"
							+ Math.round(Double.parseDouble(p[2])) + sFile.substring(nDot);
					m_mJobs.put(sSeg, new Job(sSeg, p[0]));
				}
				sAnswer = "successed";
			} else if ("update".equals(sOp)) {
				Job job = m_mJobs.get(params.get("token"));
				if (job == null) {
					nStatus = 404;
					sAnswer = "no such job";
				} else {
					job.title = params.get("title");
					sAnswer = "ok";
				}
			} else if ("delete".equals(sOp)) {
				StringBuilder failed = new StringBuilder();
				for (String t : first(params, "tokens", "token").split(";")) {
					if (t.length() > 0 && m_mJobs.remove(t) == null)
						failed.append(t).append(';');
				}
				JSONObject json = new JSONObject().put("result", failed.length() == 0 ? "ok" : "failed");
				if (failed.length() > 0)
					json.put("videoDeleteFailed", failed.toString());
				sAnswer = json.toString();
			} else if ("query".equals(sOp)) {
				String sToken = params.get("v");
				int nCut = sToken.indexOf("_s_");
				Job job = m_mJobs.get(nCut < 0 ? sToken : sToken.substring(0, nCut));
				if (job == null) {
					nStatus = 404;
					sAnswer = "no such job";
				} else {
					job.state = 1;
					String sName = job.token.indexOf('.') < 0 ? job.token : job.token.substring(0, job.token.lastIndexOf('.'));
					sAnswer = new JSONArray().put(new JSONObject().put("CONVERT_STATUS", job.state))
							.put(new JSONObject().put("FILENAME", sName + ".mp4").put("THUMB", sName + ".jpg")
									.put("BITRATE", 400).put("QUALITY", 0)).toString();
				}
			} else {
				nStatus = 404;
				sAnswer = "unknown operation " + sOp;
			}
		} catch (Exception e) {
			LOG.error("transcoding stand-in: " + sOp + " failed", e);
			nStatus = 400;
			sAnswer = String.valueOf(e);
		}
		byte[] body = sAnswer.getBytes(StandardCharsets.UTF_8);
		_exchange.sendResponseHeaders(nStatus, body.length);
		OutputStream out = _exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String first(Map<String, String> _params, String... _names) {
		for (String sName : _names) {
			if (_params.get(sName) != null)
				return _params.get(sName);
		}
		throw new IllegalArgumentException("none of the parameters given");
	}

	private static Map<String, String> parse(String _sForm) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (_sForm == null)
			return params;
		for (String pair : _sForm.split("&")) {
			int n = pair.indexOf('=');
			if (n > 0)
				params.put(URLDecoder.decode(pair.substring(0, n), "UTF-8"), URLDecoder.decode(pair.substring(n + 1), "UTF-8"));
		}
		return params;
	}

	static byte[] readAll(InputStream _in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = _in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] _args) throws IOException {
		start(_args.length > 0 ? Integer.parseInt(_args[0]) : 18091);
		System.out.println("transcoding stand-in on 127.0.0.1:" + (_args.length > 0 ? _args[0] : "18091"));
	}
}
