package com.calbedor.idm.http;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Plain HTTP posts of the agent to the IDS.
 */
public class PureClient {

	/**
	 * posts a form and reads the whole answer
	 * @param headers request headers, may be null
	 * @param charset charset of the form, null for UTF-8
	 * @throws IOException on a transport error or a status other than 200
	 */
	public static Response postHttpRequest(String url, Map headers, String charset, NameValuePair[] pairs) throws IOException {
		PostMethod post = new PostMethod(url);
		try {
			// Without a given charset, the form fields are encoded as UTF-8.
			post.getParams().setContentCharset(charset == null ? "UTF-8" : charset);
			if (headers != null) {
				for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					// Keys and values of any type become text through String.valueOf, so a null
					// becomes "null".
					post.setRequestHeader(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
			if (pairs != null) {
				post.setRequestBody(pairs);
			}
			int status = new HttpClient().executeMethod(post);
			// The body is read before the status check and before releaseConnection frees the
			// connection.
			String body = post.getResponseBodyAsString();
			if (status != 200) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			return new Response(status, body);
		} finally {
			// Runs on success and on every exception, so the connection is released on every path.
			post.releaseConnection();
		}
	}

	public static class Response {

		private int status;

		private String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}

		public int getStatus() {
			return status;
		}

		/**
		 * Never null: a missing body reads as an empty string.
		 */
		public String getResponseBodyAsTrimStr() {
			return body == null ? "" : body.trim();
		}
	}
}
