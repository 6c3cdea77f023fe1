package com.calbedor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.NewRightSet;
import com.calbedor.cms.auth.domain.RightHostFactory;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rights on sites and channels (wcm6_auth) and their members (wcm6_objectmember): a right granted to a plain user
 * on a channel shows in the operators that user is offered (see OperatorsIT) and lets the user edit the channel, refused before;
 * the right taken back refuses it again; a plain user may not grant rights; members of a site saved and listed, not
 * saved or deleted by a plain user; a channel's stored right, saved again unchanged in impart-all mode, reaches its
 * child channel.
 */
public class RightsIT {
	private static final String PREFIX = OperatorsIT.PREFIX + "r_";

	private static WebAppRunner s_oRunner;

	private static String s_sAdmin;

	private static String s_sPlain;

	private static User s_oPlain;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sAdmin = s_oRunner.login("admin");
		WebSiteServiceIT.clean();
		OperatorsIT.cleanUsers();
		s_oPlain = OperatorsIT.makeUser(PREFIX + "plain");
		OperatorsIT.makeUser(PREFIX + "other");
		s_sPlain = s_oRunner.login(PREFIX + "plain");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			WebSiteServiceIT.clean();
			OperatorsIT.cleanUsers();
			s_oRunner.stop();
		}
	}

	private static String call(String _sCookie, String _sServiceId, String _sMethod, String... _params) throws Exception {
		return WebSiteServiceIT.call(s_oRunner, _sCookie, _sServiceId, _sMethod, _params);
	}

	/** The right value of these indexes, as RightValue reads it (one character a right, '1' granted). */
	private static String rightValue(int... _indexes) {
		char[] bits = new char[64];
		java.util.Arrays.fill(bits, '0');
		for (int i : _indexes)
			bits[i] = '1';
		return new String(bits);
	}

	private static String rightsXML(int _nObjType, int _nObjId, String _sValue) {
		return "<WCMRIGHTS><WCMRIGHT><PROPERTIES><RIGHTID>0</RIGHTID><OBJTYPE>" + _nObjType + "</OBJTYPE><OBJID>" + _nObjId
				+ "</OBJID><RIGHTVALUE>" + _sValue + "</RIGHTVALUE></PROPERTIES></WCMRIGHT></WCMRIGHTS>";
	}

	private static int intOf(String _sSQL) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSQL);
	}

	@Test
	public void rightGrantedShowsInOperatorsAndLetsTheUserDoWhatWasRefused() throws Exception {
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "site", 1);
		int nChannel = OperatorsIT.saveChannel(s_oRunner, s_sAdmin, nSite, PREFIX + "chnl");
		String sChannel = String.valueOf(nChannel);
		String sPlainId = String.valueOf(s_oPlain.getId());

		// before: no edit offered, the edit refused
		assertFalse(OperatorsIT.offers(call(s_sPlain, "wcm6_channel", "getOperators", "ObjectId", sChannel), "edit"));
		String sBody = call(s_sPlain, "wcm6_channel", "save", "ObjectId", sChannel, "ChnlDesc", "by plain");
		assertTrue(sBody, sBody.startsWith("<fault>"));

		// a plain user may not grant rights (to another user)
		sBody = call(s_sPlain, "wcm6_auth", "saveOperatorRights", "OperatorType", "204", "OperatorId",
				String.valueOf(User.findByName(PREFIX + "other").getId()), "RightsXML", rightsXML(101, nChannel, rightValue(13)));
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, intOf("select count(*) from WCMRIGHT where OBJTYPE=101 and OBJID=" + nChannel));

		// the administrator grants the plain user the edit of the channel (right 13)
		sBody = call(s_sAdmin, "wcm6_auth", "saveOperatorRights", "OperatorType", "204", "OperatorId", sPlainId, "RightsXML",
				rightsXML(101, nChannel, rightValue(13)));
		int nRightId = intOf("select RIGHTID from WCMRIGHT where OBJTYPE=101 and OBJID=" + nChannel + " and OPRTYPE=204 and OPRID=" + sPlainId);
		assertTrue(sBody, nRightId > 0 && sBody.contains(String.valueOf(nRightId)));
		// the user is now a member of the site
		assertEquals(1, intOf("select count(*) from WCMSITEUSER where SITEID=" + nSite + " and OBJTYPE=204 and OBJID=" + sPlainId));

		// after: edit offered (delete is not), the edit done
		sBody = call(s_sPlain, "wcm6_channel", "getOperators", "ObjectId", sChannel);
		assertTrue(sBody, OperatorsIT.offers(sBody, "edit") && !OperatorsIT.offers(sBody, "delete"));
		assertEquals("<result>" + nChannel + "</result>", call(s_sPlain, "wcm6_channel", "save", "ObjectId", sChannel, "ChnlDesc", "by plain"));
		assertEquals(1, intOf("select count(*) from WCMCHANNEL where CHANNELID=" + nChannel + " and CHNLDESC='by plain'"));
		sBody = call(s_sPlain, "wcm6_channel", "delete", "ObjectIds", sChannel);
		assertTrue(sBody, sBody.startsWith("<fault>"));

		// the right taken back: refused again
		sBody = call(s_sAdmin, "wcm6_auth", "deleteOperatorRight", "ObjectId", String.valueOf(nRightId));
		assertFalse(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, intOf("select count(*) from WCMRIGHT where RIGHTID=" + nRightId));
		assertFalse(OperatorsIT.offers(call(s_sPlain, "wcm6_channel", "getOperators", "ObjectId", sChannel), "edit"));
		sBody = call(s_sPlain, "wcm6_channel", "save", "ObjectId", sChannel, "ChnlDesc", "again");
		assertTrue(sBody, sBody.startsWith("<fault>"));
	}

	@Test
	public void rightsSavedWithImpartAllPassAnUnchangedStoredRightToTheChildChannels() throws Exception {
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "impart", 1);
		int nChannel = OperatorsIT.saveChannel(s_oRunner, s_sAdmin, nSite, PREFIX + "impart");
		String sChild = call(s_sAdmin, "wcm6_channel", "save", "ObjectId", "0", "SiteId", String.valueOf(nSite),
				"ParentId", String.valueOf(nChannel), "ChnlName", PREFIX + "impart_child", "ChnlDesc", PREFIX + "impart_child");
		assertTrue(sChild, sChild.matches("<result>\\d+</result>"));
		String sPlainId = String.valueOf(s_oPlain.getId());
		call(s_sAdmin, "wcm6_auth", "saveOperatorRights", "OperatorType", "204", "OperatorId", sPlainId, "RightsXML",
				rightsXML(101, nChannel, rightValue(13)));
		int nRightId = intOf("select RIGHTID from WCMRIGHT where OBJTYPE=101 and OBJID=" + nChannel + " and OPRTYPE=204 and OPRID=" + sPlainId);

		// the channel's stored right, its value unchanged, saved again and imparted to the whole subtree
		User admin = User.findByName("admin");
		List rights = new ArrayList();
		rights.add(Right.findById(nRightId));
		ContextHelper.initContext(admin);
		try {
			new NewRightSet(admin, RightHostFactory.makeRightHostFrom(101, nChannel), rights,
					new int[] { NewRightSet.IMPART_MODE_ALL }).save();
		} finally {
			ContextHelper.clear();
		}
		assertEquals(1, intOf("select count(*) from WCMRIGHT where OBJTYPE=101 and OBJID=" + sChild.replaceAll("\\D", "")
				+ " and OPRTYPE=204 and OPRID=" + sPlainId + " and RIGHTVALUE=" + Right.findById(nRightId).getValueAsLong()));
	}

	private static String member(int _nSiteId, String _sUserId) {
		return "<WCMOBJ><PROPERTIES><OBJTYPE>103</OBJTYPE><OBJID>" + _nSiteId + "</OBJID><MEMBERTYPE>204</MEMBERTYPE><MEMBERID>" + _sUserId
				+ "</MEMBERID><VISIBLE>1</VISIBLE><DOOPERATION>1</DOOPERATION></PROPERTIES></WCMOBJ>";
	}

	@Test
	public void membersOfASiteAreSavedAndListed() throws Exception {
		int nSite = WebSiteServiceIT.makeSite(PREFIX + "members", 1);
		String sPlainId = String.valueOf(s_oPlain.getId());
		assertFalse(call(s_sPlain, "wcm6_website", "getSitesForCurrUser", "RightIndex", "64").contains(PREFIX + "members"));
		String sXML = "<OBJECTS><OBJECT ID=\"0\" OBJTYPE=\"103\" OBJID=\"" + nSite + "\" VISIBLE=\"1\" DOOPERATION=\"0\"/></OBJECTS>";
		assertEquals("<null></null>", call(s_sAdmin, "wcm6_objectmember", "saveObjectsOfMember", "MemberType", "204", "MemberId", sPlainId, "ObjectMembersXML", sXML));
		assertEquals(1, intOf("select count(*) from XWCMOBJECTMEMBER where OBJTYPE=103 and OBJID=" + nSite + " and MEMBERTYPE=204 and MEMBERID=" + sPlainId));

		String sBody = call(s_sAdmin, "wcm6_objectmember", "queryMembersOfObject", "ObjType", "103", "ObjId", String.valueOf(nSite));
		assertTrue(sBody, sBody.contains(sPlainId) && !sBody.startsWith("<fault>"));
		sBody = call(s_sAdmin, "wcm6_objectmember", "queryObjectsOfMember", "MemberType", "204", "MemberId", sPlainId);
		assertTrue(sBody, sBody.contains(String.valueOf(nSite)));
		// a visible member sees the site among its sites (right 64: access)
		sBody = call(s_sPlain, "wcm6_website", "getSitesForCurrUser", "RightIndex", "64");
		assertTrue(sBody, sBody.contains(PREFIX + "members"));
		// members saved on the site (ObjectMemberSet through the site's right host): the other user as well
		String sOtherId = String.valueOf(User.findByName(PREFIX + "other").getId());
		String sMembers = "<WCMOBJS>" + member(nSite, sPlainId) + member(nSite, sOtherId) + "</WCMOBJS>";
		sBody = call(s_sAdmin, "wcm6_objectmember", "saveMembersOfObject", "ObjType", "103", "ObjId", String.valueOf(nSite),
				"ObjectMembersXML", sMembers);
		assertFalse(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, intOf("select count(*) from XWCMOBJECTMEMBER where OBJTYPE=103 and OBJID=" + nSite + " and MEMBERTYPE=204 and MEMBERID=" + sOtherId));
		// members of an object of no such type are refused
		sBody = call(s_sAdmin, "wcm6_objectmember", "queryMembersOfObject", "ObjType", "1", "ObjId", String.valueOf(nSite));
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// a plain user may not save a member of the site
		sBody = call(s_sPlain, "wcm6_objectmember", "save", "ObjectId", "0", "ObjType", "103", "ObjId", String.valueOf(nSite),
				"MemberType", "204", "MemberId", sOtherId, "Visible", "1");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, intOf("select count(*) from XWCMOBJECTMEMBER where OBJTYPE=103 and OBJID=" + nSite + " and MEMBERTYPE=204 and MEMBERID=" + sOtherId));
		// nor delete one
		String sMember = String.valueOf(intOf("select OBJECTMEMBERID from XWCMOBJECTMEMBER where OBJTYPE=103 and OBJID=" + nSite + " and MEMBERTYPE=204 and MEMBERID=" + sOtherId));
		sBody = call(s_sPlain, "wcm6_objectmember", "delete", "ObjectIds", sMember);
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(1, intOf("select count(*) from XWCMOBJECTMEMBER where OBJECTMEMBERID=" + sMember));
	}
}
