package com.calbedor.idm.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.StdHttpSessionBasedActor;
import com.calbedor.idm.client.authorization.IAuthorizationActor;
import com.calbedor.idm.client.servlet.AuthorizationServiceServlet;
import com.calbedor.idm.client.servlet.GetLongUrlServlet;
import com.calbedor.idm.client.servlet.JMSConsumerServlet;
import com.calbedor.idm.client.servlet.LoginProxyServlet;
import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.standin.IdsStandInServer;
import com.calbedor.idm.util.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SSO agent joined to a web application in an embedded Jetty (filter and servlets registered
 * as web.xml does), against the IDS stand-in on loopback. The agent is
 * one per JVM, so the tests share it and run in name order (s7 cuts the connections).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SsoAgentJettyTest {

	private static IdsStandInServer ids;

	private static Server jetty;

	private static String app;

	private static File agentConfig;

	/** what the application actor was asked to do */
	static final List EVENTS = Collections.synchronizedList(new ArrayList());

	@BeforeClass
	public static void startAll() throws Exception {
		ids = new IdsStandInServer("127.0.0.1", 0);
		ids.start();
		ids.addUser("alice", "secret", props("nickName", "Alice", "email", "alice@example.org"));
		ids.addUser("bob", "pw", props("nickName", "Bob"));
		ids.addGroup("editors", props("groupId", "7"));

		// the agent reads /trsids-agent.properties from the class path: the test copy goes first
		File testClasses = new File(SsoAgentJettyTest.class.getResource("/sso/trsids-agent.properties").toURI()).getParentFile().getParentFile();
		agentConfig = new File(testClasses, "trsids-agent.properties");
		String config = new String(Files.readAllBytes(new File(testClasses, "sso/trsids-agent.properties").toPath()), StandardCharsets.ISO_8859_1);
		Files.write(agentConfig.toPath(), config.replace("@IDS_PORT@", String.valueOf(ids.getPort())).getBytes(StandardCharsets.ISO_8859_1));

		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/app");
		ctx.addFilter(GeneralSSOFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(LoginProxyServlet.class, "/TRSIdSSSOProxyServlet");
		ctx.addServlet(GetLongUrlServlet.class, "/idsAgents/GetLongUrlServlet");
		ctx.addServlet(JMSConsumerServlet.class, "/idsAgents/JMSConsumerServlet").setInitOrder(1);
		ServletHolder auth = ctx.addServlet(AuthorizationServiceServlet.class, "/idsAgents/AuthorizationServiceServlet");
		auth.setInitParameter("Actor", TestAuthorizationActor.class.getName());
		auth.setInitOrder(2);
		ctx.addServlet(new ServletHolder(new AppPage()), "/*");
		jetty.setHandler(ctx);
		jetty.start();
		app = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/app";
	}

	@AfterClass
	public static void stopAll() throws Exception {
		if (jetty != null) {
			jetty.stop();
		}
		if (ids != null) {
			ids.stop();
		}
		if (agentConfig != null) {
			agentConfig.delete();
		}
	}

	/** The agent registered the application, started it on the IDS and holds its sockets */
	@Test
	public void s1AgentStartsAndConnects() throws Exception {
		IAgent agent = AgentFactory.getInstance();
		assertTrue(agent.isStarted());
		assertTrue(agent.isSocketAlive());
		assertEquals(2, ids.getOpenConnections());
		String[] start = ids.getStartParameters("wcm");
		assertNotNull("start (command 81) of wcm", start);
		assertEquals(TestAppActor.class.getName(), start[14]);
		assertEquals(ids.getLoginUrl(), agent.getGlobalLoginUrl());
		// registration done once: the agent turned agent.first.start off in its settings file
		Properties saved = new Properties();
		try (InputStream in = new java.io.FileInputStream(agentConfig)) {
			saved.load(in);
		}
		assertEquals("false", saved.getProperty("agent.first.start"));
		assertTrue(ids.getReceivedCommands().contains(Integer.valueOf(101)));
	}

	/** Redirect to the IDS, return with a token bound to the session logs in; a bad token does not */
	@Test
	public void s2SsoLoginThroughFilter() throws Exception {
		Browser b = new Browser();
		b.get(app + "/secure/page");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(ids.getLoginUrl() + "?coAppName=" + Base64Util.encode("wcm")));
		String loginPage = b.location;
		assertEquals(401, b.get(loginPage + "&userName=alice&password=wrong").status);
		b.get(loginPage + "&userName=alice&password=secret");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(app + "/secure/page?") && b.location.contains("&com.calbedor.idm.gSessionId="));
		b.get(b.location);
		assertEquals(200, b.status);
		assertEquals("user=alice", b.body);
		assertTrue(EVENTS.contains("login:alice"));
		assertEquals("user=alice", b.get(app + "/secure/other").body);

		Browser intruder = new Browser();
		intruder.get(app + "/secure/page");
		intruder.get(app + "/secure/page?com.calbedor.idm.gSessionId=forged.127.0.0.1");
		assertEquals(302, intruder.status);
		assertTrue(intruder.location.startsWith(ids.getLoginUrl()));
	}

	/** after the IDS dropped every connection, the next request reconnects and goes on */
	@Test
	public void s7AgentReconnectsAfterConnectionsDropped() throws Exception {
		ids.dropConnections();
		Browser b = new Browser();
		b.get(app + "/secure/page");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(ids.getLoginUrl()));
		assertTrue(AgentFactory.getInstance().isSocketAlive());
	}

	/** The application's own login form is proxied to the IDS */
	@Test
	public void s3LocalLoginFormProxiedToIds() throws Exception {
		Browser b = new Browser();
		b.post(app + "/login", "userName=bob&password=pw");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(ids.getLoginUrl() + "?askFrom="));
		b.get(b.location);
		b.get(b.location);
		assertEquals(302, b.status);
		assertEquals(app + "/secure/page", b.location);
		assertTrue(EVENTS.contains("addUser:bob"));
		assertEquals("user=bob", b.get(b.location).body);

		Browser wrong = new Browser();
		wrong.post(app + "/login", "userName=bob&password=nope");
		wrong.get(wrong.location);
		wrong.get(wrong.location);
		assertTrue(wrong.body, wrong.body.contains("invalid user name or password"));
	}

	/** Commands pushed by the IDS reach the actor */
	@Test
	public void s4IdsCommandsReachActor() throws Exception {
		Map user = headers("userName", Base64Util.encode("alice"), "encoding", "UTF-8");
		assertEquals("200 wcmaddUser", ids.pushCommand(app + "/", "addUser", user));
		assertEquals("200 wcmupdUser", ids.pushCommand(app + "/", "updUser", user));
		assertEquals("200 wcmdelUser", ids.pushCommand(app + "/", "delUser", user));
		assertEquals("200 wcmaddGroup", ids.pushCommand(app + "/", "addGroup", headers("groupName", Base64Util.encode("editors"), "encoding", "UTF-8")));
		assertTrue(EVENTS.containsAll(java.util.Arrays.asList("addUser:alice", "updateUser:alice", "removeUser:alice", "addGroup:editors")));
		assertTrue(ids.pushCommand(app + "/", "addUser", headers("userName", Base64Util.encode("nobody"))).startsWith("500 "));

		// a browser session the user logged in to at the IDS
		Browser b = new Browser();
		b.get(app + "/secure/page");
		new Browser().get(b.location + "&userName=alice&password=secret");
		String cookie = "JSESSIONID=" + b.cookies.get("JSESSIONID");
		String sessionId = ids.pushCommand(app + "/", "login", headers("Cookie", cookie)).substring("200 wcmlogin ".length());
		assertTrue(EVENTS.contains("login:alice"));
		assertEquals("user=alice", b.get(app + "/secure/page").body);
		assertEquals("200 wcmlogout " + sessionId, ids.pushCommand(app + "/", "logout", headers("Cookie", cookie)));
		assertTrue(EVENTS.contains("logout:alice"));
		assertEquals("200 wcm;" + sessionId, ids.pushCommand(app + "/", "ping", headers("Cookie", cookie)));
	}

	/** The SSO switch command is taken from the IDS's address (idm.server.host) only */
	@Test
	public void s8SsoSwitchOnlyFromIdsAddress() throws Exception {
		try (Socket other = new Socket()) {
			other.bind(new InetSocketAddress("127.0.0.2", 0));
			other.connect(new InetSocketAddress("127.0.0.1", new URL(app).getPort()));
			other.getOutputStream().write(("GET /app/ HTTP/1.1\r\nHost: 127.0.0.1\r\nuser-agent: TRS Identity Server\r\n"
					+ "trs-ids-cmd: updAgentSsoSwitch\r\nagentSsoSwitchValue: false\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			other.getInputStream().readAllBytes();
		}
		assertTrue(AgentFactory.getInstance().useSSO());
		assertEquals("200 wcm", ids.pushCommand(app + "/", "updAgentSsoSwitch", headers("agentSsoSwitchValue", "true")));
	}

	/** User and group sync messages over JMS reach the actor, and the result goes back */
	@Test
	public void s5JmsSyncReachesActor() throws Exception {
		Connection conn = new ActiveMQConnectionFactory("vm://sso-test?create=false").createConnection();
		try {
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer replies = session.createConsumer(session.createQueue("ids.sync.reply"));
			session.createProducer(session.createQueue("ids.sync")).send(
					session.createTextMessage("{\"ObjType\":\"user\",\"Command\":\"insertUser\",\"User\":{\"userName\":\"dave\"}}"));
			TextMessage reply = (TextMessage) replies.receive(10000);
			assertNotNull("reply", reply);
			assertTrue(reply.getText(), reply.getText().contains("\"Result\":\"true\""));
			assertTrue(EVENTS.contains("addUser:dave"));
			session.createProducer(session.createQueue("ids.sync")).send(
					session.createTextMessage("{\"ObjType\":\"group\",\"Command\":\"deleteGroup\",\"Group\":{\"groupId\":\"7\"}}"));
			assertNotNull(replies.receive(10000));
			assertTrue(EVENTS.contains("delGroup:7"));
		} finally {
			conn.close();
		}
	}

	/** The authorization service answers 112/113/212/213 */
	@Test
	public void s6AuthorizationService() throws Exception {
		String url = app + "/idsAgents/AuthorizationServiceServlet";
		Browser b = new Browser();
		b.post(url, "command=212&data=" + enc("<data><name>editors</name><item>publish</item><item>edit</item></data>"));
		assertTrue(b.body, b.body.contains("<result code=\"1\"><name>editors</name><item>publish</item><item>edit</item></result>"));
		b.post(url, "command=112&data=" + enc("<data><name>editors</name></data>"));
		assertTrue(b.body, b.body.contains("<item>publish</item><item>edit</item>"));
		b.post(url, "command=213&data=" + enc("<data><name>alice</name><item>admin</item></data>"));
		b.post(url, "command=113&data=" + enc("<data><name>alice</name></data>"));
		assertTrue(b.body, b.body.contains("<result code=\"1\"><name>alice</name><item>admin</item></result>"));
		b.post(url, "command=113&data=" + enc("<data><name>nobody</name></data>"));
		assertTrue(b.body, b.body.contains("<result code=\"0\">"));
	}

	private static String enc(String s) throws IOException {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	private static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		return p;
	}

	private static Map headers(String... kv) {
		Map m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** a page of the application: who is logged in, or the agent's login failure */
	public static class AppPage extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			Object fail = req.getAttribute("ids.ssoLogin.failInfo");
			HttpSession session = req.getSession(false);
			Object user = session == null ? null : session.getAttribute("loginUser");
			resp.getWriter().print(fail != null ? "fail=" + fail : "user=" + (user == null ? "guest" : user));
		}
	}

	/** the application's actor: keeps the login in the HTTP session and records every call */
	public static class TestAppActor extends StdHttpSessionBasedActor {
		private final Set users = Collections.synchronizedSet(new HashSet());

		public boolean checkLocalLogin(HttpSession session) {
			return session.getAttribute("loginUser") != null;
		}

		public void logout(HttpSession session) {
			EVENTS.add("logout:" + session.getAttribute("loginUser"));
			session.removeAttribute("loginUser");
		}

		public void loadLoginUser(HttpServletRequest request, SSOUser ssoUser) {
			EVENTS.add("login:" + ssoUser.getUserName());
			request.getSession().setAttribute("loginUser", ssoUser.getUserName());
		}

		public String extractUserName(HttpServletRequest request) {
			return request.getParameter("userName");
		}

		public String extractUserPwd(HttpServletRequest request) {
			return request.getParameter("password");
		}

		public boolean addUser(SSOUser ssoUser, HttpServletRequest request) {
			EVENTS.add("addUser:" + ssoUser.getUserName());
			return users.add(ssoUser.getUserName());
		}

		public boolean updateUser(SSOUser ssoUser, HttpServletRequest request) {
			EVENTS.add("updateUser:" + ssoUser.getUserName());
			return true;
		}

		public boolean removeUser(SSOUser ssoUser, HttpServletRequest request) {
			EVENTS.add("removeUser:" + ssoUser.getUserName());
			users.remove(ssoUser.getUserName());
			return true;
		}

		public boolean disableUser(SSOUser ssoUser) {
			return true;
		}

		public boolean enableUser(SSOUser ssoUser) {
			return true;
		}

		public boolean userExist(SSOUser ssoUser) {
			return users.contains(ssoUser.getUserName());
		}

		public boolean addGroup(SSOGroup group, HttpServletRequest req) {
			EVENTS.add("addGroup:" + group.getGroupProperty().getProperty("groupName"));
			return true;
		}

		public boolean delGroup(SSOGroup group, HttpServletRequest req) {
			EVENTS.add("delGroup:" + group.getGroupProperty().getProperty("groupId"));
			return true;
		}
	}

	/** the application's authorization actor: authorities and roles in memory */
	public static class TestAuthorizationActor implements IAuthorizationActor {
		private final Map granted = Collections.synchronizedMap(new HashMap());

		public String[] getGroupAuthorities(String groupName) {
			return (String[]) granted.get("group:" + groupName);
		}

		public String[] getUserRoles(String userName) {
			return (String[]) granted.get("user:" + userName);
		}

		public boolean updateGroupAuthorities(String groupName, String[] authorities) {
			granted.put("group:" + groupName, authorities);
			return true;
		}

		public boolean updateUserRoles(String userName, String[] roles) {
			granted.put("user:" + userName, roles);
			return true;
		}
	}

	/** a browser without redirects: keeps cookies, remembers the last answer */
	static class Browser {
		final Map cookies = new LinkedHashMap();

		int status;

		String location;

		String body;

		Browser get(String url) throws IOException {
			return send(url, null);
		}

		Browser post(String url, String form) throws IOException {
			return send(url, form);
		}

		private Browser send(String url, String form) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(false);
			if (!cookies.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Object o : cookies.entrySet()) {
					Map.Entry e = (Map.Entry) o;
					sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
				}
				conn.setRequestProperty("Cookie", sb.toString());
			}
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			status = conn.getResponseCode();
			location = conn.getHeaderField("Location");
			List setCookies = conn.getHeaderFields().get("Set-Cookie");
			for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
				String c = (String) setCookies.get(i);
				String pair = c.split(";")[0];
				int eq = pair.indexOf('=');
				if (c.toLowerCase().contains("max-age=0") || c.toLowerCase().contains("expires=thu, 01-jan-1970")) {
					cookies.remove(pair.substring(0, eq).trim());
				} else {
					cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			return this;
		}
	}
}
