package com.calbedor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.webframework.context.ServiceContext;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service gateway. A logged-in call with ServiceId and MethodName answers from the
 * database; without login only the TRSNotLogin header comes back; an XML body is answered too.
 */
public class ServiceIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	@Test
	public void loggedInCallAnswersFromTheDatabase() throws Exception {
		HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=wcm6_doclevel&MethodName=query", s_sCookie);
		String sBody = WebAppRunner.read(conn);
		assertEquals(sBody, 200, conn.getResponseCode());
		assertTrue(sBody, sBody.contains("不受密控制"));
	}

	@Test
	public void callWithoutLoginGetsTheNotLoginHeader() throws Exception {
		HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=wcm6_doclevel&MethodName=query", null);
		assertEquals("true", conn.getHeaderField("TRSNotLogin"));
		assertEquals("", WebAppRunner.read(conn));
	}

	@Test
	public void xmlBodyOfACallerNotLoggedInIsNotReadBeforeTheAnswer() throws Exception {
		String sHead = s_oRunner.headOfPostBeforeItsBody("/center.do?ServiceId=wcm6_doclevel&MethodName=query", "Content-Type: text/xml\r\n");
		assertTrue(sHead, sHead.contains("TRSNotLogin: true"));
	}

	@Test
	public void unknownMethodOrNoServiceIsAnsweredWithAFault() throws Exception {
		HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=doclevel&MethodName=nosuchmethod", s_sCookie);
		assertEquals("true", conn.getHeaderField("TRSException"));
		String sBody = WebAppRunner.read(conn);
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("wcm6/doclevel.xml") && sBody.contains("nosuchmethod"));
		// neither ServiceId nor an XML body
		sBody = WebAppRunner.read(s_oRunner.open("/center.do", s_sCookie));
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("ServiceId"));
	}

	@Test
	public void valueThatDoesNotFitItsColumnIsRefusedNotSavedAsNull() throws Exception {
		HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=platsvc_bad&GroupOrder=abc", s_sCookie);
		assertEquals("true", conn.getHeaderField("TRSException"));
		assertTrue(WebAppRunner.read(conn).contains("GROUPORDER"));
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMGROUP where GNAME='platsvc_bad'"));
	}

	@Test
	public void xmlBodyIsAnswered() throws Exception {
		HttpURLConnection conn = s_oRunner.open("/center.do", s_sCookie);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		String sCall = "<post-data><method type=\"query\">wcm6_doclevel</method><parameters></parameters></post-data>";
		String sXML = "<batch>" + sCall + sCall + "</batch>";
		try (OutputStream out = conn.getOutputStream()) {
			out.write(sXML.getBytes("UTF-8"));
		}
		String sBody = WebAppRunner.read(conn);
		assertEquals(sBody, 200, conn.getResponseCode());
		assertTrue(sBody, sBody.startsWith("<MultiResult>"));
		assertEquals(sBody, 2, sBody.split("<DocLevels ").length - 1);
	}

	@Test
	public void eachThreadKeepsTheContextOfItsOwnRequest() throws Exception {
		HttpServletRequest oMine = request(), oOther = request();
		new ServiceContext(oMine, null);
		Thread t = new Thread(() -> new ServiceContext(oOther, null));
		t.start();
		t.join();
		assertTrue(ServiceContext.getCurrentServiceContext().getRequest() == oMine);
	}

	private static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(ServiceIT.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> null);
	}
}
