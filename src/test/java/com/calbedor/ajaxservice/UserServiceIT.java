package com.calbedor.ajaxservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users through the service gateway (wcm6_user) as the logged-in administrator of a group: a user created in the
 * group (UserService, AuthServer's group right), edited, listed, found and deleted into the recycle bin; a user
 * saved into a group the caller does not administer is refused.
 */
public class UserServiceIT {
	/**
	 * Every row this class creates is named with the j07it prefix, so clean() can find and remove
	 * it by name.
	 */
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static Group s_oGroup;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		ContextHelper.initContext(User.findByName("admin"));
		// Cleaned before the shared group is made, so a group or user left by an aborted run
		// cannot collide.
		clean();
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group group = Group.createNewInstance();
		group.setName("j07it_group");
		s_oGroup = groupMgr.save(group);
		// Admin joins as a plain member first, then is made the group's administrator below.
		groupMgr.addUser(User.findByName("admin"), s_oGroup);
		// the member row made administrator in the table (see RoleServiceIT)
		DBManager.getDBManager().sqlExecuteUpdate("update WCMGRPUSER set ISADMINISTRATOR=1 where GROUPID=" + s_oGroup.getId());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Memberships are deleted before their groups, since the subquery finds groups by name.
		db.sqlExecuteUpdate("delete from WCMGRPUSER where GROUPID in (select GROUPID from WCMGROUP where GNAME like 'j07it%')");
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'j07it%'");
		db.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'j07it%'");
	}

	private static String call(String _sMethod, String _sParams) throws Exception {
		// Calls as admin unless a cookie is given.
		return call(s_sCookie, _sMethod, _sParams);
	}

	private static String call(String _sCookie, String _sMethod, String _sParams) throws Exception {
		HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=wcm6_user&MethodName=" + _sMethod + _sParams, _sCookie);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	@Test
	public void userIsCreatedInAGroupEditedListedFoundAndDeleted() throws Exception {
		// UserId=0 creates a user in the group; the answer carries the new id.
		String sBody = call("save", "&UserId=0&GroupId=" + s_oGroup.getId() + "&UserName=j07it_user&Password=pw&TrueName=one");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		int nId = Integer.parseInt(sBody.replaceAll("\\D", ""));
		User user = User.findById(nId);
		assertEquals("j07it_user", user.getName());
		assertEquals(1, user.getGroups().size());

		// Only TrueName is sent; name and group must stay.
		call("save", "&UserId=" + nId + "&TrueName=two");
		assertEquals("two", User.findById(nId).getTrueName());
		sBody = call("query", "");
		assertTrue(sBody, sBody.contains("j07it_user"));
		sBody = call("findById", "&ObjectId=" + nId);
		assertTrue(sBody, sBody.contains("j07it_user") && !sBody.startsWith("<fault>"));

		assertEquals("<null></null>", call("delete", "&ObjectIds=" + nId));
		// Delete moves the user to the recycle bin: the row remains, with ISDELETED set to 1.
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select ISDELETED from WCMUSER where USERID=" + nId));
	}

	@Test
	public void userSavedWithoutAPasswordDoesNotGetAFixedOne() throws Exception {
		String sBody = call("save", "&UserId=0&GroupId=" + s_oGroup.getId() + "&UserName=j07it_nopw&TrueName=one");
		User user = User.findById(Integer.parseInt(sBody.replaceAll("\\D", "")));
		// A password is stored although the request sent none.
		assertTrue(user.getPropertyAsString("PASSWORD").length() > 0);
		assertFalse("the source's default trsadmin", user.passwordIs("trsadmin"));
	}

	@Test
	public void userInAGroupTheCallerDoesNotAdministerIsRefused() throws Exception {
		User plain = User.createNewInstance();
		plain.setName("j07it_plain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save();
		// This user administers no group, so saving into the shared group must fail and create no
		// user.
		String sBody = call(s_oRunner.login("j07it_plain"), "save", "&UserId=0&GroupId=" + s_oGroup.getId() + "&UserName=j07it_alone&Password=pw");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(null, User.findByName("j07it_alone"));
	}

	@Test
	public void groupAdministratorReachesOnlyTheUsersOfHisGroup() throws Exception {
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group own = Group.createNewInstance();
		own.setName("j07it_own");
		own = groupMgr.save(own);
		Group other = Group.createNewInstance();
		other.setName("j07it_other");
		other = groupMgr.save(other);
		User[] users = new User[2];
		String[] names = { "j07it_gadmin", "j07it_stranger" };
		for (int i = 0; i < users.length; i++) {
			users[i] = User.createNewInstance();
			users[i].setName(names[i]);
			users[i].setPassword("pw");
			users[i].setTrueName("true" + i);
			users[i].setStatus(User.STATUS_REG);
			users[i].save();
			// users[0] joins the own group, users[1] the other one.
			groupMgr.addUser(users[i], i == 0 ? own : other);
		}
		// Only the own group's row is flagged, so j07it_gadmin administers it and not the other
		// group.
		DBManager.getDBManager().sqlExecuteUpdate("update WCMGRPUSER set ISADMINISTRATOR=1 where GROUPID=" + own.getId());
		String sCookie = s_oRunner.login("j07it_gadmin");

		// the users of his own group are listed, those of the other group are refused
		String sBody = call(sCookie, "getUsersOfGroup", "&GroupId=" + own.getId());
		assertTrue(sBody, !sBody.startsWith("<fault>") && sBody.contains("j07it_gadmin"));
		sBody = call(sCookie, "getUsersOfGroup", "&GroupId=" + other.getId());
		assertTrue(sBody, sBody.startsWith("<fault>") && !sBody.contains("j07it_stranger"));
		// a user of the other group saved with his own group's id is refused and left as he was
		sBody = call(sCookie, "save", "&UserId=" + users[1].getId() + "&GroupId=" + own.getId() + "&TrueName=changed");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// Read by SQL to see the stored value; "true1" is what the loop gave users[1].
		assertEquals("true1", DBManager.getDBManager().sqlExecuteStringQuery("select TRUENAME from WCMUSER where USERID=?",
				new int[] { users[1].getId() }));
	}
}
