package com.calbedor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.util.AutoClient;
import com.calbedor.presentation.jsputil.JspCheckerWithLogin;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that talk to the running web application (JspCheckerWithLogin, AutoClient),
 * run as their users run them (their main in a JVM of its own) against the application in Jetty
 * on loopback, their address a setting. The login they post is the real one, which the licence
 * check refuses: the application answers it (200, its refusal in the body), and the tools go on.
 */
public class WebToolsIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pagesCheckedAndVisited() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		// The listener runs on Jetty's threads while the test reads the list, so the list is
		// synchronized.
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		runner.getContext().addEventListener(new ServletRequestListener() {
			public void requestInitialized(ServletRequestEvent _e) {
				HttpServletRequest r = (HttpServletRequest) _e.getServletRequest();
				// Each request is recorded as "METHOD URI?query", the form the assertions below
				// compare against.
				requests.add(r.getMethod() + " " + r.getRequestURI() + (r.getQueryString() == null ? "" : "?" + r.getQueryString()));
			}

			public void requestDestroyed(ServletRequestEvent _e) {
			}
		});
		try {
			URL base = new URL(runner.getBaseUrl());
			String sPort = String.valueOf(base.getPort());
			File dir = tmp.newFolder("wcm");
			// Only a.jsp and doc/b.jsp count (files=2): common.jsp is left out and c.html is not a
			// JSP.
			for (String s : new String[] { "app/a.jsp", "app/doc/b.jsp", "app/common.jsp", "app/c.html" }) {
				File f = new File(dir, s);
				f.getParentFile().mkdirs();
				// The content does not matter, because the application does not serve these files.
				Files.write(f.toPath(), "<p>page</p>".getBytes());
			}
			// JspCheckerWithLogin: every page precompiled, the pages it leaves out (common.jsp) not; the
			// pages are not in the application, and their 404 is not reported
			String out = ToolRun.run(tmp.getRoot(), new String[] { "JspCheckerWithLogin.host=127.0.0.1", "JspCheckerWithLogin.port=" + sPort,
					"JspCheckerWithLogin.loginPage=/wcm/loginservice/login", "JspCheckerWithLogin.username=admin",
					"JspCheckerWithLogin.password=trsadmin", "JspCheckerWithLogin.dir=" + dir }, JspCheckerWithLogin.class);
			assertTrue(out, out.contains("loaded, files=2"));
			assertFalse(out, out.contains("RespCode"));
			assertTrue(requests.toString(), requests.contains("POST /wcm/loginservice/login"));
			// The double slash is exactly how the checker joins its base and the relative path,
			// and it is matched literally.
			assertTrue(requests.toString(), requests.contains("GET /wcm//app/doc/b.jsp?jsp_precompile=true"));
			assertFalse(requests.toString(), requests.toString().contains("common.jsp"));
			// a login page the application does not have: the checker stops
			out = ToolRun.run(tmp.getRoot(), new String[] { "JspCheckerWithLogin.host=127.0.0.1", "JspCheckerWithLogin.port=" + sPort,
					"JspCheckerWithLogin.loginPage=/wcm/nosuchlogin", "JspCheckerWithLogin.dir=" + dir }, JspCheckerWithLogin.class);
			assertTrue(out, out.contains("login failed. status=404"));

			// AutoClient: logs in after its wait (at least one minute), then visits the addresses, the last first
			requests.clear();
			// Port 1 on loopback is expected to have no listener, so the last address fails. Since
			// the last address is visited first, that failure comes before the other visits.
			out = ToolRun.run(tmp.getRoot(), AutoClient.class, "127.0.0.1", sPort, "/wcm/loginservice/login", "admin", "trsadmin", "0",
					"/wcm/center.do?ServiceId=wcm6_user&MethodName=query", "/wcm/app/main.jsp", "http://127.0.0.1:1/closed");
			assertTrue(out, out.contains("visit failed.http://127.0.0.1:1/closed"));
			// The list was cleared before this run, so index 0 is AutoClient's first request.
			assertEquals(requests.toString(), "POST /wcm/loginservice/login", requests.get(0));
			assertTrue(requests.toString(), requests.indexOf("GET /wcm/app/main.jsp") > 0
					&& requests.indexOf("GET /wcm/app/main.jsp") < requests.indexOf("GET /wcm/center.do?ServiceId=wcm6_user&MethodName=query"));
		} finally {
			// This runs in finally so the Jetty instance and its port are released even when an
			// assertion fails.
			runner.stop();
		}
	}
}
