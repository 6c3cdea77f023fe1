package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The personal workspace: messages (wcm6_message: sent, inbox and outbox, read flag, inbox and outbox cleared) and personal
 * settings with custom sites (wcm6_individuation), as the administrator (user 1).
 */
public class WorkspaceIT {
	static final String PREFIX = "csvcws_";

	private static ContentCalls s_oCalls;

	/**
	 * This is the id of the second user, the other recipient of the messages.
	 */
	private static int s_nOther;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = new ContentCalls();
		clean();
		// another user, made by the code in the running application (its user cache learns of it)
		ContextHelper.initContext(User.findByName("admin"));
		User other = User.createNewInstance();
		other.setName(PREFIX + "other");
		other.setPassword("pw");
		other.setStatus(User.STATUS_REG);
		other.save();
		s_nOther = other.getId();
		ContextHelper.clear();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			s_oCalls.stop();
		}
	}

	static void clean() throws Exception {
		// Queue rows go first, because they are found through the titles of their messages.
		ContentCalls.update("delete from WCMMSGQUEUE where MSGID in (select MSGID from WCMMESSAGE where MTITLE like ?)", PREFIX + "%");
		ContentCalls.update("delete from WCMMESSAGE where MTITLE like ?", PREFIX + "%");
		// Check rows go before their settings for the same reason. Settings are found by
		// PARAMVALUE, since ParamName carries no prefix; that is why every value starts with it.
		ContentCalls.update("delete from XWCMCUSTOMSITECHECKEDINFO where INDIVIDUATIONID in (select INDIVIDUATIONID from XWCMINDIVIDUATION where PARAMVALUE like ?)", PREFIX + "%");
		ContentCalls.update("delete from XWCMINDIVIDUATION where PARAMVALUE like ?", PREFIX + "%");
		// The other user goes last, after the messages and settings that could refer to it.
		ContentCalls.update("delete from WCMUSER where USERNAME like ?", PREFIX + "%");
	}

	@Test
	public void messagesAreSentReadAndCleared() throws Exception {
		// one message to the administrator and another user, one to the other user only
		int nOne = ContentCalls.id(s_oCalls.call("wcm6_message", "sendMessage", "MTitle", PREFIX + "one", "MBody", "hello", "SendTypes", "message",
				"UserIds", "1," + s_nOther));
		int nTwo = ContentCalls.id(s_oCalls.call("wcm6_message", "sendMessage", "MTitle", PREFIX + "two", "MBody", "to the other", "SendTypes", "message",
				"UserIds", String.valueOf(s_nOther)));
		// OBJID 1 is the administrator's queue row; READED stays 0 until the message is read.
		assertEquals(1, ContentCalls.count("select count(*) from WCMMSGQUEUE where MSGID=? and OBJTYPE=204 and OBJID=1 and READED=0", nOne));
		assertEquals(1, ContentCalls.count("select count(*) from WCMMSGQUEUE where MSGID=? and OBJID=?", nTwo, s_nOther));
		assertEquals(0, ContentCalls.count("select count(*) from WCMMSGQUEUE where MSGID=? and OBJID=1", nTwo));
		// saving is not what the message centre does
		String sBody = s_oCalls.call("wcm6_message", "save", "ObjectId", "0", "MTitle", PREFIX + "saved");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, ContentCalls.count("select count(*) from WCMMESSAGE where MTITLE=?", PREFIX + "saved"));

		// the administrator's unread messages and inbox hold the first, the outbox both
		assertEquals("<result>true</result>", s_oCalls.call("wcm6_message", "hasUnreadMessage"));
		sBody = s_oCalls.call("wcm6_message", "query", "ReadFlag", "2", "MsgTypes", "1");
		assertTrue(sBody, sBody.contains(PREFIX + "one") && !sBody.contains(PREFIX + "two"));
		sBody = s_oCalls.call("wcm6_message", "query", "ReadFlag", "1", "MsgTypes", "1");
		assertTrue(sBody, sBody.contains(PREFIX + "one") && sBody.contains(PREFIX + "two"));

		// read
		s_oCalls.call("wcm6_message", "setReadFlag", "ObjectIds", String.valueOf(nOne));
		// count() answers the first column, so this reads the READED flag itself: 1 once read.
		assertEquals(1, ContentCalls.count("select READED from WCMMSGQUEUE where MSGID=? and OBJID=1", nOne));
		// Marking read touches only the caller's queue row.
		assertEquals(0, ContentCalls.count("select READED from WCMMSGQUEUE where MSGID=? and OBJID=?", nOne, s_nOther));
		sBody = s_oCalls.call("wcm6_message", "query", "ReadFlag", "0", "MsgTypes", "1");
		assertTrue(sBody, !sBody.contains(PREFIX + "one"));

		// the inbox emptied: the other user keeps the message
		s_oCalls.call("wcm6_message", "clearInbox");
		assertEquals(0, ContentCalls.count("select count(*) from WCMMSGQUEUE where MSGID=? and OBJID=1", nOne));
		assertEquals(1, ContentCalls.count("select count(*) from WCMMSGQUEUE where MSGID=? and OBJID=?", nOne, s_nOther));

		// the outbox emptied: both messages are kept, marked as deleted by the sender, for the other user who has them
		s_oCalls.call("wcm6_message", "clearOutbox");
		// The message rows stay because the other user's queue rows still point at them.
		assertEquals(2, ContentCalls.count("select count(*) from WCMMESSAGE where MSGID in (?,?) and DELETEDBYSENDER=1", nOne, nTwo));
		assertEquals(2, ContentCalls.count("select count(*) from WCMMSGQUEUE where MSGID in (?,?) and OBJID=?", nOne, nTwo, s_nOther));
		sBody = s_oCalls.call("wcm6_message", "query", "ReadFlag", "1", "MsgTypes", "1");
		assertTrue(sBody, !sBody.contains(PREFIX));
	}

	@Test
	public void personalSettingsAndCustomSitesAreKept() throws Exception {
		// ObjectId 0 makes a new row, and the answer holds its id. The setting belongs to the
		// calling user, 1.
		int nMine = ContentCalls.id(s_oCalls.call("wcm6_individuation", "save", "ObjectId", "0", "ParamName", "csvcPageSize", "ParamValue", PREFIX + "20"));
		assertEquals(1, ContentCalls.count("select count(*) from XWCMINDIVIDUATION where INDIVIDUATIONID=? and USERID=1", nMine));
		// The update gives only ParamValue; the row keeps its name and user.
		s_oCalls.call("wcm6_individuation", "save", "ObjectId", String.valueOf(nMine), "ParamValue", PREFIX + "50");
		assertEquals(1, ContentCalls.count("select count(*) from XWCMINDIVIDUATION where INDIVIDUATIONID=? and PARAMVALUE=?", nMine, PREFIX + "50"));
		// a setting of the system (no user)
		int nSystem = ContentCalls.id(s_oCalls.call("wcm6_individuation", "save", "ObjectId", "0", "ParamName", "csvcPageSize", "ParamValue", PREFIX + "10",
				"isSystem", "1"));
		// isSystem gives the setting USERID -1 instead of the caller's id.
		assertEquals(1, ContentCalls.count("select count(*) from XWCMINDIVIDUATION where INDIVIDUATIONID=? and USERID=-1", nSystem));

		// a custom site, checked: the user's check is kept; unchecked through setIsChecked, it goes
		int nSite = ContentCalls.id(s_oCalls.call("wcm6_individuation", "save", "ObjectId", "0", "ParamName", "customSite", "ParamValue", PREFIX + "my sites",
				"ObjectIdsValue", "1,2", "isShared", "1", "isChecked", "1"));
		assertEquals(1, ContentCalls.count("select count(*) from XWCMCUSTOMSITECHECKEDINFO where INDIVIDUATIONID=? and CHECKEDUSERID=1", nSite));
		String sBody = s_oCalls.call("wcm6_individuation", "queryCustomSite", "ParamName", "customSite", "userId", "1");
		assertTrue(sBody, sBody.contains(PREFIX + "my sites"));
		// The check of each id in excludeIds is removed.
		assertEquals("<result>true</result>", s_oCalls.call("wcm6_individuation", "setIsChecked", "excludeIds", String.valueOf(nSite)));
		assertEquals(0, ContentCalls.count("select count(*) from XWCMCUSTOMSITECHECKEDINFO where INDIVIDUATIONID=?", nSite));

		// deleting: only the user's own settings go
		s_oCalls.call("wcm6_individuation", "delete", "ObjectIds", nMine + "," + nSystem);
		assertEquals(0, ContentCalls.count("select count(*) from XWCMINDIVIDUATION where INDIVIDUATIONID=?", nMine));
		assertEquals(1, ContentCalls.count("select count(*) from XWCMINDIVIDUATION where INDIVIDUATIONID=?", nSystem));
	}
}
