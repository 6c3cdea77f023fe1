package com.calbedor.es.standin;

import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * STAND-IN for the log shipper that carries the application's log records into Elasticsearch: a log4j appender
 * that posts each record as {"message": the formatted line, "@timestamp": its time in ms} to Url (the index and type
 * of elasticsearch.properties, on {@link EsStandInServer}). A record that cannot be posted is dropped.
 */
public class EsLogAppender extends AppenderSkeleton {
	private String m_sUrl;

	public void setUrl(String _sUrl) {
		m_sUrl = _sUrl;
	}

	@Override
	protected void append(LoggingEvent _event) {
		if (m_sUrl == null)
			return;
		JSONObject doc = new JSONObject();
		doc.put("message", layout != null ? layout.format(_event) : String.valueOf(_event.getRenderedMessage()));
		doc.put("@timestamp", _event.getTimeStamp());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(m_sUrl).openConnection();
			conn.setConnectTimeout(500);
			conn.setReadTimeout(2000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(doc.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			LogLog.debug("log record not posted to " + m_sUrl + ": " + e);
		}
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}

	@Override
	public void close() {
	}
}
