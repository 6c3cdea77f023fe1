package com.calbedor.dev4.security.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.dev4.FilterServer;

public class SecurityFilterTest {

	private static FilterServer server;

	@BeforeClass
	public static void start() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("isFilterFullRequestURL", "true");
		// /upload has no servlet here, so only /ignored is exercised.
		params.put("ignorePaths", "/ignored;/upload");
		server = new FilterServer(SecurityFilter.class, params, "/app", "/ignored");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** A URL with angle brackets gets the error page; an ordinary request passes wrapped. */
	@Test
	public void urlWithAngleBracketsGetsErrorPage() throws Exception {
		// get() sends the brackets unencoded. With isFilterFullRequestURL, the query string is
		// checked along with the path.
		assertTrue(server.get("/app?q=<script>", null, null).contains("请求的URL含有恶意代码"));
		assertEquals("wrapped:hello", server.get("/app?q=hello", null, null));
	}

	/** Wrapped parameters have their angle brackets escaped; ignored paths are not wrapped. */
	@Test
	public void parametersEscapedOutsideIgnoredPaths() throws Exception {
		// %3Cb%3E reaches the servlet as <b>. The encoded form gets past the URL check, and the
		// wrapper escapes the decoded value.
		assertEquals("wrapped:&lt;b&gt;", server.get("/app?q=%3Cb%3E", null, null));
		assertEquals("plain:<b>", server.get("/ignored?q=%3Cb%3E", null, null));
	}
}
