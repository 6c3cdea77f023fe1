package com.calbedor.gateway.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.cis4.socket.server.GatewayServer;
import com.calbedor.gateway.client.common.GWDbURLParams;
import com.calbedor.gateway.client.impl.GWConnectionImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway client's public calls (GWManager, GWConnection) against the stand-in gateway on a
 * free loopback port, with task sources in MariaDB (127.0.0.1:3306, database test). The gateway
 * listens on 127.0.0.2, still loopback, because the client checks the machine code only for a
 * gateway that is not 127.0.0.1/localhost.
 */
public class GWConnectionTest {

	private static final String DB = "jdbc:mariadb://127.0.0.1:3306/test";

	private static final String GW_HOST = "127.0.0.2";

	private static final String MACHINE_CODE = "gw-code-1";

	private GatewayServer m_oGateway;

	@BeforeClass
	public static void createSource() throws Exception {
		// Leftovers from an aborted run are dropped first so the CREATE statements succeed. The
		// view goes before the table it selects from.
		sql("DROP VIEW IF EXISTS gw_news_view", "DROP TABLE IF EXISTS gw_news", "DROP USER IF EXISTS 'gw_client'@'127.0.0.1'",
				"CREATE TABLE gw_news (id INT PRIMARY KEY, title VARCHAR(200), body TEXT)",
				"CREATE VIEW gw_news_view AS SELECT id AS news_id, title, body FROM gw_news",
				"CREATE USER 'gw_client'@'127.0.0.1' IDENTIFIED BY 'gw_pass'", "GRANT SELECT, SHOW VIEW ON test.* TO 'gw_client'@'127.0.0.1'");
	}

	@AfterClass
	public static void dropSource() throws Exception {
		sql("DROP VIEW IF EXISTS gw_news_view", "DROP TABLE IF EXISTS gw_news", "DROP USER IF EXISTS 'gw_client'@'127.0.0.1'");
	}

	private static void sql(String... _statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(DB, "root", ""); Statement stmt = conn.createStatement()) {
			for (String sSql : _statements) {
				stmt.execute(sSql);
			}
		}
	}

	@Before
	public void startGateway() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reads back. Each test gets a new
		// gateway, so no test sees tasks another test made.
		m_oGateway = new GatewayServer(GW_HOST, 0, MACHINE_CODE, "target").start();
	}

	@After
	public void stopGateway() throws Exception {
		m_oGateway.close();
	}

	private Properties gateway(String _sPassword) {
		Properties props = new Properties();
		props.setProperty(GWConstants.GW_HOST, GW_HOST);
		props.setProperty(GWConstants.GW_PORT, String.valueOf(m_oGateway.getPort()));
		props.setProperty(GWConstants.GW_USERNAME, "admin");
		// The gateway accepts only its machine code as the password.
		props.setProperty(GWConstants.GW_PASSWORD, _sPassword);
		return props;
	}

	/** Task settings as SearchTaskMgr gives them, on table gw_news. */
	private static Properties task() {
		Properties props = new Properties();
		// The task source is given as a MySQL URL, a form getGWDbURLParamsFromURL parses, while
		// the test itself connects through the MariaDB driver.
		props.setProperty(GWConstants.GW_RDB_URL, "jdbc:mysql://127.0.0.1:3306/test");
		props.setProperty(GWConstants.GW_PRODUCT_NAME, "wcm");
		props.setProperty(GWConstants.GW_RDB_USERNAME, "gw_client");
		props.setProperty(GWConstants.GW_RDB_PASSWORD, "gw_pass");
		// This name is upper case while the table was created as gw_news. The tests rely on the
		// gateway finding it regardless of case.
		props.setProperty(GWConstants.GW_RDB_TABLENAME, "GW_NEWS");
		props.setProperty(GWConstants.GW_RDB_PRIMARYKEY, "id");
		props.setProperty(GWConstants.GW_TRS_HOST, "127.0.0.1");
		props.setProperty(GWConstants.GW_TRS_PORT, "8888");
		props.setProperty(GWConstants.GW_TRS_USERNAME, "system");
		props.setProperty(GWConstants.GW_TRS_PASSWORD, "manager");
		props.setProperty(GWConstants.GW_TRS_DATABASE, "news");
		return props;
	}

	private static Map<String, String> fields() {
		// LinkedHashMap keeps the fields in the order they are put.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("ID", "id");
		fields.put("title", "title");
		return fields;
	}

	/** Connect (testConnection runs inside); a wrong password is not the gateway's machine code. */
	@Test
	public void gw1ConnectAndTestConnection() throws Exception {
		GWConnection conn = GWManager.getConnection(gateway(MACHINE_CODE));
		assertEquals(0, conn.getTaskNames().length);
		try {
			GWManager.getConnection(gateway("wrong"));
			fail("wrong machine code accepted");
		} catch (GWException e) {
			assertEquals("远程服务器地址(" + GW_HOST + ")验证码错误!", e.getMessage());
		}
	}

	/** Settings GWManager refuses before or while connecting. */
	@Test
	public void getConnectionRefusesBadSettings() throws Exception {
		// A password of one space counts as empty.
		Properties props = gateway(" ");
		try {
			GWManager.getConnection(props);
			fail();
		} catch (GWException e) {
			assertEquals("网关服务器密码为空[property_gw_password]", e.getMessage());
		}
		props = gateway(MACHINE_CODE);
		props.setProperty(GWConstants.GW_PORT, "80a");
		try {
			GWManager.getConnection(props);
			fail();
		} catch (GWException e) {
			assertEquals("网关服务器端口非法[property_gw_port]", e.getMessage());
		}
		// With the gateway closed the connect fails. stopGateway then closes it a second time.
		m_oGateway.close();
		try {
			GWManager.getConnection(gateway(MACHINE_CODE));
			fail();
		} catch (GWException e) {
			assertEquals("连接网关服务器失败", e.getMessage());
		}
	}

	/** A full and an incremental task from gw_news' columns; deleting the incremental one deletes both. */
	@Test
	public void gw2CreateAndDeleteTaskPair() throws Exception {
		GWConnection conn = GWManager.getConnection(gateway(MACHINE_CODE));
		String sTaskName = conn.createTask(task(), fields());
		// The name joins the product (wcm), the TRS database (news) and a number. createTask
		// answers the incremental task, and the full task has the same name without _INC.
		assertEquals("wcm_news_1_INC", sTaskName);
		assertArrayEquals(new String[] { "wcm_news_1", "wcm_news_1_INC" }, conn.getTaskNames());
		conn.deleteTask(sTaskName);
		assertEquals(0, conn.getTaskNames().length);
	}

	/** Task names and a task's status; a second pair of the same product takes the next free number. */
	@Test
	public void gw3TaskNamesAndStatus() throws Exception {
		GWConnection conn = GWManager.getConnection(gateway(MACHINE_CODE));
		conn.createTask(task(), fields());
		// The gateway is new for this test, so number 2 follows the pair made just above, not the
		// pair of another test.
		assertEquals("wcm_news_2_INC", conn.createTask(task(), fields()));
		assertEquals(4, conn.getTaskNames().length);
		GWTaskStatus status = conn.getTaskStatus("wcm_news_2");
		assertEquals("wcm_news_2", status.getTaskName());
		assertFalse(status.isRunning());
		assertTrue(status.isStopped());
		assertFalse(status.isScheduled());
		// A task that does not exist gives null rather than an exception.
		assertNull(conn.getTaskStatus("wcm_news_3"));
	}

	/** Server version (and its numbers) and the databases the gateway reads. */
	@Test
	public void gw4MetaData() throws Exception {
		GWMetaData meta = GWManager.getConnection(gateway(MACHINE_CODE)).getMetaData();
		assertEquals(GatewayServer.VERSION, meta.getServerVersion());
		assertEquals(1, meta.getServerMajorVersion());
		assertEquals(0, meta.getServerMinorVersion());
		assertEquals(GWConstants.CLIENTVESION, meta.getClientVersion());
		assertTrue(meta.supportsMySQL());
		assertFalse(meta.supportsOracle());
	}

	/** The view form SearchTaskMgr uses: view and its key, main table and its key, all columns (no field map). */
	@Test
	public void createTaskFromView() throws Exception {
		GWConnection conn = GWManager.getConnection(gateway(MACHINE_CODE));
		Properties props = task();
		props.setProperty(GWConstants.GW_RDB_VIEWNAME, "gw_news_view");
		props.setProperty(GWConstants.GW_RDB_VIEW_PRIMARYKEY, "news_id");
		String sTaskName = conn.createTask(props, Collections.<String, String> emptyMap());
		// There are two names: the full task and its incremental one.
		assertEquals(2, conn.getTaskNames().length);
		conn.deleteTask(sTaskName);
		assertEquals(0, conn.getTaskNames().length);
	}

	/** Sources the gateway does not find, and unknown tasks, are refused and leave no task behind. */
	@Test
	public void createTaskRefusesMissingSource() throws Exception {
		GWConnection conn = GWManager.getConnection(gateway(MACHINE_CODE));
		Properties props = task();
		props.setProperty(GWConstants.GW_RDB_TABLENAME, "gw_none");
		assertCause("获取关系库表不存在,gw_none", conn, props);
		props = task();
		props.setProperty(GWConstants.GW_RDB_PRIMARYKEY, "news_id");
		assertCause("主表主键字段不存在,news_id", conn, props);
		props = task();
		props.setProperty(GWConstants.GW_RDB_URL, "jdbc:postgresql://127.0.0.1:5432/test");
		assertCause("无法识别关系库URL格式：jdbc:postgresql://127.0.0.1:5432/test", conn, props);
		// None of the refused creations left a task behind.
		assertEquals(0, conn.getTaskNames().length);
		try {
			conn.deleteTask("wcm_news_1_INC");
			fail();
		} catch (GWException e) {
			assertEquals("任务[wcm_news_1_INC]删除失败,找不到该任务", e.getMessage());
		}
	}

	private static void assertCause(String _sExpected, GWConnection _conn, Properties _props) {
		try {
			_conn.createTask(_props, fields());
			fail(_sExpected);
		} catch (GWException e) {
			assertEquals("创建任务失败", e.getMessage());
			// createTask wraps each cause in one general message, so the reason is found only in
			// the cause.
			assertEquals(_sExpected, e.getCause().getMessage());
		}
	}

	/** Host, port and database cut out of each kind of JDBC URL the client knows. */
	@Test
	public void parsesDatabaseUrls() throws Exception {
		GWConnectionImpl conn = new GWConnectionImpl();
		assertUrl(conn.getGWDbURLParamsFromURL("jdbc:mysql://db1:3307/news?useSSL=false"), "db1", "3307", "news");
		assertUrl(conn.getGWDbURLParamsFromURL("jdbc:sqlserver://db1:1433;DatabaseName=news"), "db1", "1433", "news");
		assertUrl(conn.getGWDbURLParamsFromURL("jdbc:jtds:sqlserver://db1:1433/news;selectMethod=cursor"), "db1", "1433", "news");
		assertUrl(conn.getGWDbURLParamsFromURL("jdbc:oracle:thin:@db1:1521:orcl"), "db1", "1521", "orcl");
		assertUrl(conn.getGWDbURLParamsFromURL("jdbc:db2://db1:50000/news"), "db1", "50000", "news");
		assertUrl(conn.getGWDbURLParamsFromURL("jdbc:sybase:Tds:db1:5000/news"), "db1", "5000", "news");
		String sDescriptor = "(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=ORCL)))";
		// A descriptor URL is kept whole as the descriptor rather than cut into host, port and
		// database.
		assertEquals(sDescriptor, conn.getGWDbURLParamsFromURL("jdbc:oracle:thin:@" + sDescriptor).getDescriptor());
		try {
			// There is no // host and port, so the URL is refused.
			conn.getGWDbURLParamsFromURL("jdbc:mysql:news");
			fail();
		} catch (GWException e) {
			assertEquals("数据库URL格式非法,jdbc:mysql:news", e.getMessage());
		}
	}

	/** A SQL Server URL with host and port only: the database then comes from the dbname property. */
	@Test
	public void parsesSqlServerUrlWithoutOptions() throws Exception {
		GWDbURLParams params = new GWConnectionImpl().getGWDbURLParamsFromURL("jdbc:sqlserver://db1:1433");
		assertEquals("db1", params.getHost());
		assertEquals("1433", params.getPort());
		assertNull(params.getDatabase());
	}

	private static void assertUrl(GWDbURLParams _params, String _sHost, String _sPort, String _sDatabase) {
		// The parts are compared as one string so a failure shows host, port and database
		// together.
		assertEquals(_sHost + ":" + _sPort + "/" + _sDatabase, _params.getHost() + ":" + _params.getPort() + "/" + _params.getDatabase());
	}
}
