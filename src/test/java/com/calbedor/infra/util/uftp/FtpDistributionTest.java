package com.calbedor.infra.util.uftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.ftp.CMyFtp;
import com.calbedor.infra.util.ftp.FtpMgr;

/**
 * Publishing distribution to an FTP target, through the connection pool the way the distribution
 * cache manager uses it, against an FTP server on a free loopback port.
 */
public class FtpDistributionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer m_oServer;

	private File m_fHome;

	private int m_nPort;

	private UserManager m_oUsers;

	@Before
	public void startServer() throws Exception {
		m_fHome = tmp.newFolder("home");
		// Port 0 lets the system pick a free port; the socket is closed only so the FTP listener
		// can bind that same port.
		ServerSocket socket = new ServerSocket(0);
		m_nPort = socket.getLocalPort();
		socket.close();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		// The server listens on loopback only, the same address the pool and the session client
		// connect to.
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(m_nPort);
		serverFactory.addListener("default", listenerFactory.createListener());
		// The user manager is kept so a test can add an account after the server has started, as
		// the write check test does.
		UserManager users = m_oUsers = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("pub");
		user.setPassword("secret");
		user.setHomeDirectory(m_fHome.getPath());
		// WritePermission is the account's only authority; uploads, renames and deletes below
		// depend on it, and an account saved without it cannot write.
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		users.save(user);
		serverFactory.setUserManager(users);
		m_oServer = serverFactory.createServer();
		m_oServer.start();
	}

	@After
	public void stopServer() {
		// The server is stopped after each test, so each test gets a new port and an empty home
		// folder.
		m_oServer.stop();
	}

	/**
	 * The password is a parameter so the same target can be checked with a wrong one; the pool is
	 * limited to two clients.
	 */
	private FtpConfig config(String _sPassword) {
		FtpConfig config = new FtpConfig();
		config.setProtocol("FTP");
		config.setHost("127.0.0.1");
		config.setPort(m_nPort);
		config.setUserName("pub");
		config.setPassWord(_sPassword);
		config.setRootPath("/");
		config.setPassive(true);
		config.setMaxClient(2);
		return config;
	}

	@Test
	public void uploadsRenamesAndDeletesThroughThePool() throws Exception {
		String sLocal = tmp.getRoot().getPath() + "/page.html";
		// The Chinese text shows that the bytes written locally come back unchanged after the
		// upload.
		CMyFile.writeFile(sLocal, "<html>中文</html>");

		FtpConnectionCache cache = new FtpConnectionCache(config("secret"));
		// The wrapper is taken before initialize(); it is used only after initialize() has run.
		FtpConnection target = cache.getConnectionWrapper();
		assertFalse(target.isReadOnly());
		cache.initialize();
		try {
			assertTrue(target.uploadFile(sLocal, "/site/news/page.html"));
			File fUploaded = new File(m_fHome, "site/news/page.html");
			assertEquals("<html>中文</html>", CMyFile.readFile(fUploaded.getPath()));
			// The new name is a bare file name and stays in the source's directory: index.html
			// appears under site/news.
			assertTrue(target.renameFile("/site/news/page.html", "index.html"));
			assertTrue(new File(m_fHome, "site/news/index.html").exists());
			assertTrue(target.deleteFile("/site/news/index.html"));
			assertFalse(new File(m_fHome, "site/news/index.html").exists());
			// The directory is deleted only after its last file is gone; the path with a trailing
			// slash is accepted.
			assertTrue(target.deleteDirectory("/site/news/"));
			assertFalse(new File(m_fHome, "site/news").exists());
		} finally {
			// The pool is cleared in finally so its connections close even when an assertion
			// fails, before @After stops the server.
			cache.clear();
		}
	}

	@Test
	public void uploadCreatesTheFirstDirectoryOfARelativePath() throws Exception {
		String sLocal = tmp.getRoot().getPath() + "/a.html";
		CMyFile.writeFile(sLocal, "page");
		FtpConnectionCache cache = new FtpConnectionCache(config("secret"));
		cache.initialize();
		try {
			// A relative remote path is resolved against the root path "/", and the missing
			// directory news is created by the upload.
			assertTrue(cache.getConnectionWrapper().uploadFile(sLocal, "news/a.html"));
			assertEquals("page", CMyFile.readFile(new File(m_fHome, "news/a.html").getPath()));
		} finally {
			cache.clear();
		}
	}

	@Test
	public void uploadsListsAndDownloadsWithTheSessionClient() throws Exception {
		String sLocal = tmp.getRoot().getPath() + "/a.htm";
		CMyFile.writeFile(sLocal, "page");
		CMyFtp ftp = new CMyFtp();
		ftp.setConnectionInfo("ftp://127.0.0.1:" + m_nPort, "", "pub", "secret", true);
		ftp.setStopNoop(true);
		assertTrue(ftp.Connect(true));
		try {
			assertTrue(ftp.uploadFile(sLocal, "/pub/x/a.htm"));
			assertEquals("page", CMyFile.readFile(new File(m_fHome, "pub/x/a.htm").getPath()));
			// Names are answered as one string, each followed by a comma: "a.htm,".
			assertEquals("a.htm,", ftp.listFiles("/pub/x"));
			// The bare name resolves in /pub/x, the directory the listing above went to; 4 is the
			// length of "page".
			assertEquals(4, ftp.getFileSize("a.htm", true));
			assertEquals("x,", ftp.listDirs("/pub"));
			String sCopy = tmp.getRoot().getPath() + "/copy.htm";
			assertTrue(ftp.downloadFile("/pub/x/a.htm", sCopy));
			assertEquals("page", CMyFile.readFile(sCopy));
			assertTrue(ftp.removeFile("/pub/x/a.htm", true));
			assertTrue(ftp.removeDirectory("/pub/x"));
			assertFalse(new File(m_fHome, "pub/x").exists());
		} finally {
			ftp.Disconnect();
		}
	}

	@Test
	public void verifiesTheTargetSettings() {
		// A one-element array receives the message: it stays null on success and is set on
		// failure.
		String[] sMessage = new String[1];
		assertTrue(FtpConnectionCache.verifyConfig(config("secret"), sMessage));
		assertNull(sMessage[0]);
		assertFalse(FtpConnectionCache.verifyConfig(config("wrong"), sMessage));
		assertNotNull(sMessage[0]);
	}

	@Test
	public void writeCheckRefusesAnAccountThatCannotWrite() throws Exception {
		// This account is saved without any authority, so it has no write permission.
		BaseUser reader = new BaseUser();
		reader.setName("reader");
		reader.setPassword("secret");
		reader.setHomeDirectory(m_fHome.getPath());
		m_oUsers.save(reader);
		FtpMgr mgr = new FtpMgr();
		// With the write check on, init() must refuse the account by throwing CMyException; the
		// empty catch is the expected outcome.
		mgr.setCheckWriteAuth(true);
		try {
			mgr.init("127.0.0.1:" + m_nPort, "reader", "secret", "/", true, 1);
			fail("init succeeded without write permission");
		} catch (CMyException e) {
		}
	}
}
