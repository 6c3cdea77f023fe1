package com.calbedor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform request filters of web.xml, each with a request it lets through and one it refuses or rewrites.
 */
public class RequestFiltersIT {
	private static WebAppRunner s_oRunner;

	private static String s_sAdmin;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		// Cleaned first as well, so rows named platflt% that a run stopped before stop() left
		// behind are gone before the saves below.
		clean();
		s_sAdmin = s_oRunner.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Every group and user these tests make is named with the platflt prefix, so these two
		// deletes undo them all.
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'platflt%'");
		db.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'platflt%'");
	}

	@Test
	public void charSetFilterDecodesAFormBodyAsUTF8() throws Exception {
		HttpURLConnection conn = s_oRunner.open("/center.do", s_sAdmin);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The name goes out as percent-encoded UTF-8 bytes. The count below finds it only if the
		// filter decodes the body as UTF-8.
		String sForm = "ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=" + URLEncoder.encode("platflt_组织甲", "UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(sForm.getBytes("UTF-8"));
		}
		String sBody = WebAppRunner.read(conn);
		// The answer carries the new group's id, and stripping every non-digit leaves that id for
		// the query.
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(
				"select count(*) from WCMGROUP where GNAME='platflt_组织甲' and GROUPID=" + sBody.replaceAll("\\D", "")));
	}

	@Test
	public void sqlInjectionFilterForwardsToTheWarnView() throws Exception {
		String sQuery = "/center.do?ServiceId=wcm6_doclevel&MethodName=query&SearchValue=";
		String sBody = WebAppRunner.read(s_oRunner.open(sQuery + "plain", s_sAdmin));
		assertTrue(sBody, sBody.contains("<DocLevels"));
		// The quote-bearing value is refused. The filter forwards to the warn view rather than
		// failing, so the status stays 200 and the answer holds no query result.
		HttpURLConnection conn = s_oRunner.open(sQuery + URLEncoder.encode("x' OR '1'='1", "UTF-8"), s_sAdmin);
		sBody = WebAppRunner.read(conn);
		assertEquals(200, conn.getResponseCode());
		assertTrue(sBody, sBody.contains("请求被拒绝") && !sBody.contains("<DocLevels"));
	}

	@Test
	public void aclFilterLetsOnlyAdministratorsToAListedPath() throws Exception {
		String sBody = WebAppRunner.read(s_oRunner.open("/center.do?ServiceId=wcm6_user&MethodName=save&UserId=0"
				+ "&UserName=platflt_user&Password=pw&TrueName=u", s_sAdmin));
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		String sUser = s_oRunner.login("platflt_user");
		// the default rule: administrators only
		HttpURLConnection conn = s_oRunner.open("/app/system/config_list.jsp", sUser);
		// A refusal shows as status 500 with "access forbidden" in the body.
		assertEquals(500, conn.getResponseCode());
		assertTrue(WebAppRunner.read(conn).contains("access forbidden"));
		conn = s_oRunner.open("/app/system/config_list.jsp", s_sAdmin);
		assertFalse(WebAppRunner.read(conn).contains("access forbidden"));
		// the paths not listed go on for everybody
		conn = s_oRunner.open("/app/platflt/page.jsp", sUser);
		assertFalse(WebAppRunner.read(conn).contains("access forbidden"));
	}

	@Test
	public void deployerFilterRedirectsWhileDeployingOrFixing() throws Exception {
		// The path is relative to the working directory, so the test runs from the project root,
		// where these files sit in the application's classes folder.
		File fClasses = new File("src/main/webapp/WEB-INF/classes");
		File fDeploy = new File(fClasses, "deploycompleted.properties");
		File fFix = new File(fClasses, "updatefix.txt");
		try {
			assertEquals(-1, location("/app/platflt/page.jsp").indexOf("installdeployer"));
			// With WCM=false the deployment counts as unfinished, and pages redirect to
			// deploying_info.
			Files.write(fDeploy.toPath(), "WCM=false\n".getBytes("UTF-8"));
			assertTrue(location("/app/platflt/page.jsp").endsWith("/wcm/app/installdeployer/deploying_info.html"));
			// an excluded page goes on
			assertEquals(-1, location("/login.jsp").indexOf("installdeployer"));
			// Deployment is marked complete again, so only the fix file decides the redirect to
			// updating_info.
			Files.write(fDeploy.toPath(), "WCM=true\n".getBytes("UTF-8"));
			Files.write(fFix.toPath(), "true".getBytes("UTF-8"));
			assertTrue(location("/app/platflt/page.jsp").endsWith("/wcm/app/installdeployer/updating_info.html"));
		} finally {
			fDeploy.delete();
			fFix.delete();
		}
		assertEquals(-1, location("/app/platflt/page.jsp").indexOf("installdeployer"));
	}

	private static String location(String _sPath) throws Exception {
		HttpURLConnection conn = s_oRunner.open(_sPath, s_sAdmin);
		// Asking for the status sends the request before the header is read. An absent Location
		// becomes "", so callers can use indexOf and endsWith without a null check.
		conn.getResponseCode();
		String sLocation = conn.getHeaderField("Location");
		return sLocation == null ? "" : sLocation;
	}
}
