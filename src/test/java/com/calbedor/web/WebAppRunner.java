package com.calbedor.web;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.video.domain.VideoServerStarter;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.db.DBManagerStarter;
import com.calbedor.presentation.login.SessionListener;
import com.calbedor.presentation.util.LoginHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test support: runs the web application (src/main/webapp, WEB-INF/web.xml) in an embedded Jetty on
 * a free loopback port, with the classes of the test class path. Started behind the licence check,
 * DBManager is first brought to its started state by DBManagerStarter (the check itself is not
 * passed); started plainly, the real start runs and its key check refuses. The settings file TRSWCMApp.ini,
 * where the start writes WCM_PATH, is put back as it was when the runner stops.
 */
public class WebAppRunner {
	public static final String CONTEXT_PATH = "/wcm";

	/** Path of the test-support login (behind the licence check only). */
	public static final String SESSION_LOGIN_PATH = "/test/sessionlogin";

	/** Path of a test page behind the login check filter (behind the licence check only). */
	public static final String PAGE_PATH = "/test/page.jsp";

	private Server m_oServer;

	private WebAppContext m_oContext;

	private File m_fIni;

	private byte[] m_pIniContent;

	public static WebAppRunner start(boolean _bBehindLicenceCheck) throws Exception {
		WebAppRunner runner = new WebAppRunner();
		runner.doStart(_bBehindLicenceCheck);
		return runner;
	}

	private void doStart(boolean _bBehindLicenceCheck) throws Exception {
		m_fIni = new File(ConfigConstants.DIR_APPROOT, ConfigConstants.INI_FILENAME);
		m_pIniContent = Files.readAllBytes(m_fIni.toPath());
		if (_bBehindLicenceCheck) {
			DBManagerStarter.start();
			DreamFactory.destroy(); // new beans: the server beans then take the started DBManager
			VideoServerStarter.start(); // cv: the video server past its plug-in check, as DBManager past the licence check
		} else {
			DBManagerStarter.shared().shutdown();
		}
		m_oServer = new Server();
		ServerConnector connector = new ServerConnector(m_oServer);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		m_oServer.addConnector(connector);
		m_oContext = new WebAppContext();
		m_oContext.setContextPath(CONTEXT_PATH);
		m_oContext.setResourceBase(new File("src/main/webapp").getAbsolutePath());
		m_oContext.setDescriptor(new File("src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
		m_oContext.setParentLoaderPriority(true);
		// JSP (the SSO agent's pages): Jasper's initializer and instance manager for the jsp servlet of Jetty's webdefault.xml
		m_oContext.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		m_oContext.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		m_oContext.addBean(new ServletContainerInitializersStarter(m_oContext), true);
		if (_bBehindLicenceCheck) {
			m_oContext.addServlet(new ServletHolder(new SessionLogin()), SESSION_LOGIN_PATH);
			m_oContext.addServlet(new ServletHolder(new Page()), PAGE_PATH);
		}
		m_oServer.setHandler(m_oContext);
		m_oServer.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) m_oServer.getConnectors()[0]).getLocalPort() + CONTEXT_PATH;
	}

	public WebAppContext getContext() {
		return m_oContext;
	}

	/** Opens a connection to a path of the application (no redirects followed). */
	public HttpURLConnection open(String _sPath, String _sCookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + _sPath).openConnection();
		conn.setInstanceFollowRedirects(false);
		if (_sCookie != null)
			conn.setRequestProperty("Cookie", _sCookie);
		return conn;
	}

	/** The body of an answer (or of an error answer) as UTF-8 text. */
	public static String read(HttpURLConnection _conn) throws Exception {
		InputStream in = _conn.getResponseCode() < 400 ? _conn.getInputStream() : _conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	/**
	 * Sends the head of a POST that names a body of 1 MB and one byte of that body, and returns the
	 * head of the answer (read within 5 s), which comes only if the server does not wait for the rest.
	 */
	public String headOfPostBeforeItsBody(String _sPath, String _sHeaders) throws Exception {
		URL url = new URL(getBaseUrl() + _sPath);
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(("POST " + url.getFile() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + _sHeaders
					+ "Content-Length: 1048576\r\n\r\nx").getBytes("UTF-8"));
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			for (int b; head.toString("UTF-8").indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0;)
				head.write(b);
			return head.toString("UTF-8");
		}
	}

	/**
	 * Logs a user in behind LoginHelper's licence check and returns the session cookie
	 * ("JSESSIONID=..."), to send with later requests.
	 */
	public String login(String _sUserName) throws Exception {
		HttpURLConnection conn = open(SESSION_LOGIN_PATH + "?UserName=" + URLEncoder.encode(_sUserName, "UTF-8"), null);
		if (conn.getResponseCode() != 200)
			throw new IllegalStateException("login of " + _sUserName + " failed: " + conn.getResponseCode());
		String sCookie = conn.getHeaderField("Set-Cookie");
		return sCookie.substring(0, sCookie.indexOf(';'));
	}

	/**
	 * Gives the session what a successful LoginHelper.login gives it (the user's key and the
	 * online-users listener), for the user named by UserName, found through User.findByName.
	 */
	public static class SessionLogin extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest _request, HttpServletResponse _response) throws IOException {
			try {
				User user = User.findByName(_request.getParameter("UserName"));
				if (user == null) {
					_response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				HttpSession session = _request.getSession(true);
				session.setAttribute("listener", new SessionListener((Integer) user.getKey()));
				session.setAttribute(LoginHelper.SESSION_NAME_USER, user.getKey());
				_response.getWriter().write(session.getId());
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

	/** A page behind the login check filter: answers the name of the logged-in user. */
	public static class Page extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest _request, HttpServletResponse _response) throws IOException {
			LoginHelper helper = new LoginHelper(_request, getServletContext());
			_response.getWriter().write(helper.checkLogin() ? helper.getLoginUser().getName() : "");
		}
	}

	public void stop() throws Exception {
		try {
			m_oServer.stop();
			DreamFactory.destroy(); // later tests make their own beans (caches)
			XMLConfigServer.getInstance().clear(); // the settings read hold this start's beans (object listeners)
		} finally {
			Files.write(m_fIni.toPath(), m_pIniContent);
		}
	}
}
