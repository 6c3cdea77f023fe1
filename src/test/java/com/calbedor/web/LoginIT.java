package com.calbedor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.util.Base64Util;
import com.calbedor.presentation.login.SessionListener;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.Test;

/**
 * Log in. The real login of the seeded administrator reaches LoginHelper's licence check and
 * is refused with its message; behind the check, the login check filter lets the session's
 * requests through, redirects a request without it, and logout ends it.
 */
public class LoginIT {
	private static String param(String _sValue) throws Exception {
		return URLEncoder.encode(Base64Util.encode(_sValue), "UTF-8");
	}

	@Test
	public void realLoginIsRefusedByTheLicenceCheck() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		try {
			// the captcha: its code is kept in the session
			HttpURLConnection conn = runner.open("/verifycode", null);
			assertEquals(200, conn.getResponseCode());
			String sCookie = conn.getHeaderField("Set-Cookie");
			sCookie = sCookie.substring(0, sCookie.indexOf(';'));
			String sId = sCookie.substring(sCookie.indexOf('=') + 1);
			String sCode = (String) runner.getContext().getSessionHandler().getSession(sId.substring(0, sId.indexOf('.'))).getAttribute("rand");

			conn = runner.open("/loginservice/login?UserName=" + param("admin") + "&Password=" + param("trsadmin")
					+ "&Code=" + param(sCode), sCookie);
			String sBody = WebAppRunner.read(conn);
			assertTrue(sBody, sBody.contains("\"code\":3"));
			assertTrue(sBody, sBody.contains("No registration code found"));
		} finally {
			runner.stop();
		}
	}

	@Test
	public void loginCheckFilterAndLogout() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		try {
			HttpURLConnection conn = runner.open("/test/page.jsp", null);
			assertEquals(302, conn.getResponseCode());
			assertTrue(conn.getHeaderField("Location"), conn.getHeaderField("Location").endsWith("/wcm/login.jsp"));

			String sCookie = runner.login("admin");
			conn = runner.open("/test/page.jsp", sCookie);
			assertEquals(200, conn.getResponseCode());
			assertEquals("admin", WebAppRunner.read(conn));

			conn = runner.open("/loginservice/logout", sCookie);
			assertTrue(WebAppRunner.read(conn).contains("\"code\":1"));
			assertEquals(302, runner.open("/test/page.jsp", sCookie).getResponseCode());
		} finally {
			runner.stop();
		}
	}

	@Test
	public void userLoggedInTwiceStaysOnlineUntilTheLastSessionLogsOut() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		try {
			String sFirst = runner.login("admin");
			String sSecond = runner.login("admin");
			Object oKey = User.findByName("admin").getKey();
			int nCount = SessionListener.getCount();
			assertTrue(SessionListener.getOnlineUsers().contains(oKey));

			assertTrue(WebAppRunner.read(runner.open("/loginservice/logout", sFirst)).contains("\"code\":1"));
			assertTrue(SessionListener.getOnlineUsers().contains(oKey));
			assertEquals(nCount, SessionListener.getCount());

			assertTrue(WebAppRunner.read(runner.open("/loginservice/logout", sSecond)).contains("\"code\":1"));
			assertFalse(SessionListener.getOnlineUsers().contains(oKey));
			assertEquals(nCount - 1, SessionListener.getCount());
		} finally {
			runner.stop();
		}
	}
}
