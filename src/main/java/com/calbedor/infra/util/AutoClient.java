/*
 * Logs in to an HTTP server by POSTing UserName and PassWord, then fetches a list of URLs with the
 * same HttpClient so that cookies set at login are sent with each GET. start does this on a new
 * background thread after sleeping waitMillis. main turns command-line arguments into the host,
 * port, login path, credentials, delay and URL list. Failures are printed to standard output
 * rather than thrown.
 */
package com.calbedor.infra.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class AutoClient {

	private final String host;

	private final int port;

	private final String loginUrl;

	private final String user;

	private final String passwd;

	public AutoClient(final String host, final int port, final String loginUrl,
			final String user, final String passwd) {
		this.host = host;
		this.port = port;
		this.loginUrl = loginUrl;
		this.user = user;
		this.passwd = passwd;
	}

	/**
	 * No thread is started when the list is null or empty.
	 */
	public void start(final List urls, final long waitMillis) {
		if (urls == null || urls.isEmpty()) {
			return;
		}
		new Thread() {

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				try {
					// An interrupted sleep is ignored, and the login simply proceeds early.
					Thread.sleep(waitMillis);
				} catch (Exception e) {
				}
				HttpClient client = new HttpClient();
				client.getHostConfiguration().setHost(host, port, "http");
				client.getParams().setContentCharset("utf-8");
				// The browser-compatible cookie policy lets the session cookie from the login
				// response be reused on the later GETs.
				client.getParams().setCookiePolicy(
						CookiePolicy.BROWSER_COMPATIBILITY);
				PostMethod authpost = new PostMethod(loginUrl);
				NameValuePair name = new NameValuePair("UserName", user);
				NameValuePair pass = new NameValuePair("PassWord", passwd);
				authpost.setRequestBody(new NameValuePair[] { name, pass });
				// If executeMethod throws, status stays 0, which the check below treats as a
				// failed login.
				int status = 0;
				try {
					status = client.executeMethod(authpost);
				} catch (Exception e) {
				}
				authpost.releaseConnection();
				// A 302 counts as success because a login form typically answers with a redirect.
				// Any other code stops the run before any URL is fetched.
				if (status != 200 && status != 302) {
					System.out.println("login failed. status=" + status);
					return;
				}
				// URLs are visited from the last list entry to the first. A failure on one URL is
				// printed and the loop continues with the next.
				for (int i = urls.size() - 1; i >= 0; i--) {
					String url = (String) urls.get(i);
					GetMethod pageGet = new GetMethod(url);
					try {
						client.executeMethod(pageGet);
					} catch (Exception e) {
						System.out.println("visit failed." + url);
						e.printStackTrace(System.out);
					}
				}
			}
		}.start();
	}

	/**
	 * Arguments are read in this order: host, port, login path, user, password, delay in minutes,
	 * then any number of URLs.
	 */
	public static void main(String[] args) {
		int ix = 0;
		String host = args[ix++];
		int port = 8080;
		try {
			// ix is advanced before parsing, so a non-numeric port still consumes its argument and
			// 8080 is used.
			port = Integer.parseInt(args[ix++]);
		} catch (Exception e1) {
		}
		String loginUrl = args[ix++];
		String user = args[ix++];
		String passwd = args[ix++];
		final AutoClient client = new AutoClient(host, port, loginUrl, user,
				passwd);
		long waitMillis = 0;
		try {
			// The delay is given in minutes. For example, "5" gives 5 * 60 * 1000 = 300000 ms.
			waitMillis = Integer.parseInt(args[ix++]) * 60 * 1000L;
		} catch (Exception e2) {
		}
		// A missing, non-numeric, zero or negative delay becomes one minute.
		if (waitMillis <= 0 ) {
			waitMillis = 60000;
		}
		int len = args.length;
		List urls = new ArrayList(len - ix);
		while (ix < len) {
			urls.add(args[ix++]);
		}
		client.start(urls, waitMillis);
	}

}
