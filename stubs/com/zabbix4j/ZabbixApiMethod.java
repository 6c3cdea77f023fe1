// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the API clients: sends one JSON-RPC 2.0 request (method, params, auth) by HTTP POST to the
 * API url and maps the "result" member of the answer to the response class.
 */
public abstract class ZabbixApiMethod {
	private static final AtomicInteger s_nIdSeq = new AtomicInteger(1);

	protected static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

	protected String apiUrl;

	protected String auth;

	public ZabbixApiMethod(String apiUrl, String auth) {
		this.apiUrl = apiUrl;
		this.auth = auth;
	}

	/**
	 * Calls the API method with the given params; returns the "result" member mapped to the type.
	 */
	protected <T> T call(String _sMethod, Object _oParams, Class<T> _resultType) throws ZabbixApiException {
		return call(_sMethod, _oParams, _resultType, true);
	}

	protected <T> T call(String _sMethod, Object _oParams, Class<T> _resultType, boolean _bWithAuth)
			throws ZabbixApiException {
		if (apiUrl == null || apiUrl.length() == 0) {
			throw new ZabbixApiException("no API url set");
		}
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("jsonrpc", "2.0");
		request.put("method", _sMethod);
		request.put("params", _oParams == null ? new LinkedHashMap<String, Object>() : _oParams);
		if (_bWithAuth && auth != null) {
			request.put("auth", auth);
		}
		request.put("id", s_nIdSeq.getAndIncrement());
		try {
			byte[] body = MAPPER.writeValueAsBytes(request);
			HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Content-Type", "application/json-rpc");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int nCode = conn.getResponseCode();
			InputStream in = nCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				try {
					byte[] chunk = new byte[8192];
					int n;
					while ((n = in.read(chunk)) > 0) {
						buf.write(chunk, 0, n);
					}
				} finally {
					in.close();
				}
			}
			if (nCode >= 400) {
				throw new ZabbixApiException("HTTP " + nCode + " from " + apiUrl);
			}
			JsonNode answer = MAPPER.readTree(new String(buf.toByteArray(), StandardCharsets.UTF_8));
			JsonNode error = answer.get("error");
			if (error != null && !error.isNull()) {
				throw new ZabbixApiException(_sMethod + ": " + error.path("message").asText() + " "
						+ error.path("data").asText());
			}
			return MAPPER.convertValue(answer.get("result"), _resultType);
		} catch (ZabbixApiException e) {
			throw e;
		} catch (Exception e) {
			throw new ZabbixApiException("call of " + _sMethod + " failed: " + e.getMessage(), e);
		}
	}
}
