package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.stat.StatBonusDataForUser;
import com.calbedor.infra.util.CMyDateTime;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The operation-log switches (wcm6_loggerswitch on WCMLOGGER) and the browser log (wcm6_log), and the contribution statistics: bonus rules
 * (wcm6_bonusrule) and login records (wcm6_userlogininfo).
 */
public class LogSwitchAndStatsIT {
	static final String PREFIX = "csvcstat_";

	private static ContentCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = new ContentCalls();
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			s_oCalls.stop();
		}
	}

	/**
	 * Bonus rules have no name and are found by the two ranges made here; login records go before
	 * users since they are found by the users' names.
	 */
	static void clean() throws Exception {
		ContentCalls.update("delete from WCMLOGGER where CLASSNAME like ?", PREFIX + "%");
		ContentCalls.update("delete from XWCMBONUSRULE where `RANGE` in ('7000,8000', '8000,#')");
		ContentCalls.update("delete from XWCMUSERLOGININFO where USERID in (select USERID from WCMUSER where USERNAME like ?)", PREFIX + "%");
		ContentCalls.update("delete from WCMUSER where USERNAME like ?", PREFIX + "%");
	}

	@Test
	public void loggerSwitchesAreTurnedOffAndOn() throws Exception {
		// The gap of 100 above the highest id leaves nBase + 50 unused.
		int nBase = ContentCalls.count("select coalesce(max(LOGGERID), 0) + 100 from WCMLOGGER");
		ContentCalls.update("insert into WCMLOGGER (LOGGERID, CLASSNAME, CLASSDESC, STATE) values (?, ?, 'one', 1), (?, ?, 'two', 1)",
				nBase, PREFIX + "One", nBase + 1, PREFIX + "Two");
		// The call flips one logger's STATE: 1 becomes 0 and back; the other logger keeps 1.
		s_oCalls.call("wcm6_loggerswitch", "swichLoggerState", "LOGGERID", String.valueOf(nBase));
		assertEquals(0, ContentCalls.count("select STATE from WCMLOGGER where LOGGERID=?", nBase));
		assertEquals(1, ContentCalls.count("select STATE from WCMLOGGER where LOGGERID=?", nBase + 1));
		// a logger that is not there changes nothing
		s_oCalls.call("wcm6_loggerswitch", "swichLoggerState", "LOGGERID", String.valueOf(nBase + 50));
		// Only nBase has STATE 0 in the range, so the missing id changed no row.
		assertEquals(1, ContentCalls.count("select count(*) from WCMLOGGER where LOGGERID between ? and ? and STATE=0", nBase, nBase + 50));
		s_oCalls.call("wcm6_loggerswitch", "swichLoggerState", "LOGGERID", String.valueOf(nBase));
		assertEquals(1, ContentCalls.count("select STATE from WCMLOGGER where LOGGERID=?", nBase));
	}

	@Test
	public void browserLogLinesGoToTheServerLog() throws Exception {
		final java.util.List<String> lines = new java.util.ArrayList<String>();
		// Keeps each event's level and message; it formats them itself, so it needs no layout.
		org.apache.log4j.AppenderSkeleton appender = new org.apache.log4j.AppenderSkeleton() {
			protected void append(org.apache.log4j.spi.LoggingEvent _event) {
				lines.add(_event.getLevel() + " " + _event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(com.selverix.LogServiceProvider.class);
		logger.addAppender(appender);
		try {
			s_oCalls.call("wcm6_log", "recordBrowserLog", "LogType", "2", "LogInfo", PREFIX + "script failed");
			s_oCalls.call("wcm6_log", "recordBrowserLog", "LogType", "1", "LogInfo", PREFIX + "page broken");
		} finally {
			// Removed even on failure, so the appender does not stay on the logger.
			logger.removeAppender(appender);
		}
		// LogType 2 is logged as WARN, 1 as ERROR.
		assertTrue(lines.toString(), lines.contains("WARN " + PREFIX + "script failed") && lines.contains("ERROR " + PREFIX + "page broken"));
	}

	@Test
	public void bonusRulesAndLoginRecords() throws Exception {
		// the rules as test data in the table: the code writes the column RANGE unquoted, a reserved word here
		int nOne = ContentCalls.count("select coalesce(max(BONUSRULEID), 0) + 1 from XWCMBONUSRULE");
		int nTwo = nOne + 1;
		// "#" stands as the open end of the second range.
		ContentCalls.update("insert into XWCMBONUSRULE (BONUSRULEID, BONUSTYPE, `RANGE`, PRICEPERUNIT) values (?, 1, '7000,8000', 2.5), (?, 1, '8000,#', 4)", nOne, nTwo);
		// a range whose end is not above its start is refused
		String sBody = s_oCalls.call("wcm6_bonusrule", "save", "ObjectId", String.valueOf(nOne), "Range", "9000,8000");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, ContentCalls.count("select count(*) from XWCMBONUSRULE where BONUSRULEID=? and `RANGE`='7000,8000'", nOne));
		sBody = s_oCalls.call("wcm6_bonusrule", "query");
		assertTrue(sBody, sBody.contains("7000,8000") && sBody.contains("8000,#"));
		s_oCalls.call("wcm6_bonusrule", "delete", "ObjectIds", String.valueOf(nTwo));
		assertEquals(0, ContentCalls.count("select count(*) from XWCMBONUSRULE where BONUSRULEID=?", nTwo));

		// a user's login (the code's User.login, which keeps the address) recorded, and found by the user's name
		ContextHelper.initContext(User.findByName("admin"));
		User user = User.createNewInstance();
		user.setName(PREFIX + "user");
		user.setPassword("pw");
		user.setStatus(User.STATUS_REG);
		user.save();
		user.login("pw", "127.0.0.9");
		ContextHelper.clear();
		String sCookie = s_oCalls.m_oRunner.login(PREFIX + "user");
		// UserId 0 records the calling user, with the address kept by its login.
		int nInfo = ContentCalls.id(s_oCalls.callAs(sCookie, "wcm6_userlogininfo", "save", "ObjectId", "0", "UserId", "0"));
		assertEquals(1, ContentCalls.count("select count(*) from XWCMUSERLOGININFO where USERLOGININFOID=? and USERID=? and IPADDRESS='127.0.0.9'", nInfo, user.getId()));
		sBody = s_oCalls.call("wcm6_userlogininfo", "query", "userName", PREFIX + "user");
		assertTrue(sBody, sBody.contains("127.0.0.9"));
		// A name with no user finds no record.
		sBody = s_oCalls.call("wcm6_userlogininfo", "query", "userName", PREFIX + "nobody");
		assertTrue(sBody, !sBody.contains("127.0.0.9"));
	}

	@Test
	public void bonusOfUsersIsCountedOverMonths() throws Exception {
		CMyDateTime dtStart = new CMyDateTime(), dtEnd = new CMyDateTime();
		dtStart.setDateTimeWithString("2026-03-15");
		dtEnd.setDateTimeWithString("2026-05-20");
		// the months of the span (March and April): a result, not a date that cannot be read
		assertNotNull(new StatBonusDataForUser("select count(*), CRUSER from WCMDOCUMENT where DOCTITLE like '" + PREFIX
				+ "%' and CRTIME>=? and CRTIME<? group by CRUSER").stat(dtStart, dtEnd));
	}
}
