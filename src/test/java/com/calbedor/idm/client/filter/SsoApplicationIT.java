package com.calbedor.idm.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.standin.IdsStandInServer;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SSO agent joined to the application (WebAppRunner, behind the licence check) with the application's own actor
 * of trsids-agent.properties, against the IDS stand-in: IDS commands make the application's user and group and put
 * the user into the group, the user logs in through the filter and calls /center.do with that session, user and group
 * messages over JMS make them, and the agent's pages show (login failure, post-back, halt). The shipped settings with the switch on (sso.on, the stand-in's port, JMS sync to an
 * embedded broker) go to the class path root for the run.
 */
public class SsoApplicationIT {
	private static IdsStandInServer ids;

	private static File agentConfig;

	private static WebAppRunner runner;

	@BeforeClass
	public static void start() throws Exception {
		// fixed ports, so that a stopped stand-in comes back where the agent looks for it
		int nPort;
		// The socket is closed before ids binds, so the number is free again when the server takes
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			nPort = socket.getLocalPort();
		}
		ids = new IdsStandInServer("127.0.0.1", nPort);
		Properties attrs = new Properties();
		attrs.setProperty("nickName", "Alice");
		// Users and groups are known to ids before it starts; the nickName attribute is what the
		// application later stores as NICKNAME.
		ids.addUser("ssoit_alice", "secret", attrs);
		ids.addGroup("ssoit_editors", new Properties());
		// The application has to be a known co-application of ids, or the agent's start is
		// refused, as HTTPClientTransferTest shows for an unknown name.
		ids.addCoApp("wcm");
		ids.start();
		// Keeps the HTTP port chosen at start, so the restart in the last test serves the same
		// login URL.
		ids.setHttpPort(new URL(ids.getLoginUrl()).getPort());
		Properties props = new Properties();
		// The path is relative, so the run has to start in the project directory.
		try (InputStream in = new FileInputStream("src/main/resources/trsids-agent.properties")) {
			props.load(in);
		}
		// These are name/value pairs, so the length must stay even. The broker name ssoit and the
		// queue names must match sendOverJms.
		String[] on = { "sso.on", "true", "idm.server.port", String.valueOf(ids.getPort()), "jms.sync", "true", "jms.sync.reply", "true",
				"jms.class", "org.apache.activemq.jndi.ActiveMQInitialContextFactory", "jms.url", "vm://ssoit?broker.persistent=false&broker.useJmx=false",
				"jms.factory", "ConnectionFactory", "jms.queuename", "dynamicQueues/ids.sync", "jms.replyname", "dynamicQueues/ids.sync.reply",
				"afterLoginOk.needPostBack", "true" };
		for (int i = 0; i < on.length; i += 2)
			props.setProperty(on[i], on[i + 1]);
		// The class path root is the directory this class was loaded from; toURI keeps a path with
		// spaces readable.
		agentConfig = new File(new File(SsoApplicationIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "trsids-agent.properties");
		try (OutputStream out = new FileOutputStream(agentConfig)) {
			props.store(out, "SsoApplicationIT");
		}
		DBManagerStarter.start();
		// Clears rows left by an earlier run, or the first addUser of ssoit_alice is refused as a
		// duplicate.
		clean();
		runner = WebAppRunner.start(true);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Deleted first, so it goes even if a later step throws.
		agentConfig.delete();
		// runner stays null when the start failed, and then the application made no rows.
		if (runner != null) {
			clean();
			runner.stop();
		}
		ids.stop();
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Memberships go first, while the users they name still exist for the subquery; groups and
		// users follow.
		db.sqlExecuteUpdate("delete from WCMGRPUSER where USERID in (select USERID from WCMUSER where USERNAME like 'ssoit%')");
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'ssoit%'");
		db.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'ssoit%'");
	}

	/**
	 * _names holds header name/value pairs; each value goes Base64 encoded, and its charset goes
	 * in the encoding header.
	 */
	private static String push(String _sCmd, String... _names) throws Exception {
		Map headers = new HashMap();
		headers.put("encoding", "UTF-8");
		for (int i = 0; i < _names.length; i += 2)
			headers.put(_names[i], Base64Util.encode(_names[i + 1]));
		return ids.pushCommand(runner.getBaseUrl() + "/", _sCmd, headers);
	}

	@Test
	public void idsCommandsMakeTheUserWhoLogsInThroughTheFilterAndCallsAService() throws Exception {
		DBManager db = DBManager.getDBManager();
		// A successful command answers "200 wcm" followed by the command name.
		assertEquals("200 wcmaddUser", push("addUser", "userName", "ssoit_alice"));
		// NICKNAME comes from the attributes ids holds for the user, not from the command.
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMUSER where USERNAME='ssoit_alice' and NICKNAME='Alice' and STATUS=30"));
		// a second one of the same name: the user manager refuses it
		assertTrue(push("addUser", "userName", "ssoit_alice").startsWith("500 "));
		assertEquals("200 wcmaddGroup", push("addGroup", "groupName", "ssoit_editors"));
		assertEquals("200 wcmmoveToGroup", push("moveToGroup", "userName", "ssoit_alice", "groupName", "ssoit_editors"));
		// PARENTID=0 means the group is made at the top level.
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMGRPUSER u, WCMGROUP g, WCMUSER w where u.GROUPID=g.GROUPID"
				+ " and g.GNAME='ssoit_editors' and g.PARENTID=0 and u.USERID=w.USERID and w.USERNAME='ssoit_alice'"));

		// the user saves himself (only himself: no administrator) with the session of his SSO login
		int nId = db.sqlExecuteIntQuery("select USERID from WCMUSER where USERNAME='ssoit_alice'");
		String sService = runner.getBaseUrl() + "/center.do?ServiceId=wcm6_user&MethodName=save&UserId=" + nId + "&TrueName=";
		SsoAgentJettyTest.Browser b = new SsoAgentJettyTest.Browser();
		// Without a session the filter redirects to the login URL of ids.
		b.get(sService + "A1");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(ids.getLoginUrl()));
		// Credentials appended to the login URL log in, and ids redirects back to the requested
		// URL.
		b.get(b.location + "&userName=ssoit_alice&password=secret");
		assertTrue(b.location, b.location.startsWith(sService + "A1"));
		assertEquals(b.body, 200, b.get(b.location).status);
		// save answers with the id of the saved user.
		assertEquals("<result>" + nId + "</result>", b.body);
		// The second call goes through on the session already held, without a redirect, and its
		// TrueName A2 reaches the database.
		assertEquals(b.body, 200, b.get(sService + "A2").status);
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMUSER where USERID=" + nId + " and TRUENAME='A2'"));
	}

	@Test
	public void aUserMessageOverJmsMakesTheUser() throws Exception {
		String sReply = sendOverJms("{\"ObjType\":\"user\",\"Command\":\"insertUser\",\"User\":{\"userName\":\"ssoit_dave\"}}");
		assertTrue(sReply, sReply.contains("\"Result\":\"true\""));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMUSER where USERNAME='ssoit_dave' and STATUS=30"));
	}

	/** A group message names the group by its groupId alone (JMSConsumerServlet hands the actor nothing else). */
	@Test
	public void groupMessagesOverJmsMakeUpdateAndDeleteTheGroup() throws Exception {
		// groupId is the only field sent, and GNAME is taken from it.
		String sGroup = "\"ObjType\":\"group\",\"Group\":{\"groupId\":\"ssoit_jmsgroup\"}";
		String sCount = "select count(*) from WCMGROUP where GNAME='ssoit_jmsgroup' and PARENTID=0";
		assertTrue(sendOverJms("{\"Command\":\"insertGroup\"," + sGroup + "}").contains("\"Result\":\"true\""));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(sCount));
		// a second one of the same name is refused
		assertTrue(sendOverJms("{\"Command\":\"insertGroup\"," + sGroup + "}").contains("\"Result\":\"false\""));
		// Update keeps a single group of that name.
		assertTrue(sendOverJms("{\"Command\":\"updateGroup\"," + sGroup + "}").contains("\"Result\":\"true\""));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(sCount));
		assertTrue(sendOverJms("{\"Command\":\"deleteGroup\"," + sGroup + "}").contains("\"Result\":\"true\""));
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery(sCount));
	}

	private static String sendOverJms(String _sMessage) throws Exception {
		// create=false joins the broker the application made instead of starting an empty one of
		// the same name.
		Connection conn = new ActiveMQConnectionFactory("vm://ssoit?create=false").createConnection();
		try {
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The dynamicQueues/ prefix of the JNDI names in the settings resolves to these plain
			// queue names.
			session.createProducer(session.createQueue("ids.sync")).send(session.createTextMessage(_sMessage));
			// The queue holds the reply until a consumer comes, so making the consumer after the
			// send loses nothing. A null after 20 s fails the test.
			TextMessage reply = (TextMessage) session.createConsumer(session.createQueue("ids.sync.reply")).receive(20000);
			assertNotNull("reply", reply);
			return reply.getText();
		} finally {
			conn.close();
		}
	}

	@Test
	public void aWrongPasswordAtTheLoginProxyShowsTheFailurePage() throws Exception {
		SsoAgentJettyTest.Browser b = new SsoAgentJettyTest.Browser();
		b.post(runner.getBaseUrl() + "/TRSIdSSSOProxyServlet", "UserName=ssoit_alice&Password=wrong");
		assertTrue(b.location, b.location.startsWith(ids.getLoginUrl()));
		// Follows the login URL and then its redirect to the failure page.
		b.get(b.get(b.location).location);
		assertEquals(b.body, 200, b.status);
		assertTrue(b.body, b.body.contains("<p>invalid user name or password</p>"));
		// The failure page offers no link.
		assertFalse(b.body, b.body.contains("href="));
	}

	@Test
	public void aPostWithoutSessionIsPostedOnAfterTheSsoLogin() throws Exception {
		ids.addUser("admin", "ssoit", new Properties());
		String sService = runner.getBaseUrl() + "/center.do";
		SsoAgentJettyTest.Browser b = new SsoAgentJettyTest.Browser();
		// The agent holds the POST without a session while the browser goes to log in.
		b.post(sService, "ServiceId=wcm6_user&MethodName=findById&ObjectId=1");
		assertTrue(b.location, b.location.startsWith(ids.getLoginUrl()));
		// Logs in, then follows the redirect to the agent's post-back page, which
		// afterLoginOk.needPostBack turns on.
		b.get(b.get(b.location + "&userName=admin&password=ssoit").location);
		// the agent's page posts the saved parameters on to the service, as the browser does
		assertEquals(b.body, 200, b.status);
		assertTrue(b.body, b.body.contains("<form method=\"post\" action=\"" + sService + "\">"));
		StringBuilder form = new StringBuilder();
		// Each hidden name/value pair becomes one form field in page order, with its value
		// URL-encoded again.
		for (Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(b.body); m.find();)
			form.append(form.length() > 0 ? "&" : "").append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8"));
		assertEquals(b.body, 200, b.post(sService, form.toString()).status);
		assertTrue(b.body, b.body.contains("<USERNAME><![CDATA[admin]]></USERNAME>"));
	}

	@Test
	public void withTheIdsStoppedTheHaltPageAndTheLoginFailurePageShow() throws Exception {
		ids.addUser("admin", "ssoit", new Properties());
		String sService = runner.getBaseUrl() + "/center.do?ServiceId=wcm6_user&MethodName=findById&ObjectId=1";
		SsoAgentJettyTest.Browser b = new SsoAgentJettyTest.Browser();
		// The service redirects to login, the login with credentials redirects back, and the third
		// get runs with the session.
		b.get(b.get(b.get(sService).location + "&userName=admin&password=ssoit").location);
		assertEquals(b.body, 200, b.status);
		// the application's own logout, then the IDS stops: the agent has to ask the IDS who the browser is
		assertEquals(200, b.get(runner.getBaseUrl() + "/loginservice/logout").status);
		// From here ids is unreachable, so the next request of the service cannot be checked with
		// it.
		ids.stop();
		try {
			assertEquals(b.body, 200, b.get(sService).status);
			// This is the halt page heading.
			assertTrue(b.body, b.body.contains("<h3>身份服务器停止运行或网络连接存在故障，请稍候再试</h3>"));
			// the agent now knows: a login at the proxy shows the failure page with its message
			b = new SsoAgentJettyTest.Browser();
			assertEquals(b.body, 200, b.post(runner.getBaseUrl() + "/TRSIdSSSOProxyServlet", "UserName=admin&Password=ssoit").status);
			assertTrue(b.body, b.body.contains("<p>系统暂时无法提供认证服务，请稍候重试!</p>"));
		} finally {
			// Restarted in finally because the other tests of this class, in no fixed order, need
			// ids.
			ids.start();
			// Waits up to 60 × 500 ms = 30 s for the agent to reconnect.
			for (int i = 0; i < 60 && !AgentFactory.getInstance().isSocketAlive(); i++)
				Thread.sleep(500);
		}
	}
}
