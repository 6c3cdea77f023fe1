/*
 * Opens an HTTP connection to the given URL and returns the status code the server answers with. A
 * URL that is not HTTP fails the cast with a ClassCastException before any connect.
 */
package com.calbedor.components.common.conjection.helper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以URL为参数的传递过来查询其scode
 */
public class HttpChecker {
	/**
	 * 返回scode
	 */
	public static int getResponseCodeForHttp(String urlLink) throws Exception {
		HttpURLConnection urlc = null;
		try {
			urlc = (HttpURLConnection) new URL(urlLink).openConnection();
			urlc.connect();
			return urlc.getResponseCode();
		} finally {
			// Errors from disconnect are swallowed so they cannot replace the returned code or the
			// exception already in flight.
			try {
				if (urlc != null)
					urlc.disconnect();
			} catch (Exception exception) {
			}
		}
	}

	public static void main(String args[]) {
		try {
			System.out.println("code:"
					+ getResponseCodeForHttp("http://localhost:8080/wcm"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
