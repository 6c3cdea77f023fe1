package com.calbedor.dev4.security.dos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.dev4.FilterServer;

public class DosAttackFilterTest {

	private static final String HEADER = "X-Forwarded-For";

	private static final String REFUSED = "您访问过于频繁，请稍后重试!";

	private static FilterServer server;

	@BeforeClass
	public static void start() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "include");
		params.put("timeUnit", "60");
		// With timeUnit 60, three requests per address pass in one unit and the fourth is refused.
		// The counters live in one server shared by both tests, so no two tests use the same
		// address.
		params.put("maxClickPerTimeUnit", "3");
		params.put("path", "/limited;/other");
		params.put("excludeIp", "127.0.9.*");
		params.put("expiryTime", "60");
		params.put("httpHeaderOfOriginalClientIp", HEADER);
		server = new FilterServer(DosAttackFilter.class, params, "/limited", "/free");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Up to the limit within the time unit passes, the next request from that address is refused. */
	@Test
	public void moreThanLimitFromOneAddressIsRefused() throws Exception {
		for (int i = 0; i < 3; i++) {
			assertEquals("plain:null", server.get("/limited", HEADER, "127.0.0.2"));
		}
		assertTrue(server.get("/limited", HEADER, "127.0.0.2").contains(REFUSED));
		assertEquals("plain:null", server.get("/limited", HEADER, "127.0.0.3"));
	}

	/** Paths not listed (include mode) and excluded addresses are never counted. */
	@Test
	public void unlistedPathAndExcludedAddressPass() throws Exception {
		for (int i = 0; i < 5; i++) {
			assertEquals("plain:null", server.get("/free", HEADER, "127.0.0.4"));
			assertEquals("plain:null", server.get("/limited", HEADER, "127.0.9.5"));
		}
	}
}
