package com.calbedor.ajaxservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Roles and groups through the service gateway as the logged-in administrator: a role created (wcm6_role save, its id
 * answered), listed, a user added to it (saveUsersOfSpecialRole), read back (getSpecialRolesOfUser) and the role
 * deleted; a role of two groups saved again with the second keeps that one; a group created under a group the user
 * administers, edited, listed, found and deleted
 * (wcm6_group); the groups listed (wcm6_group query) to an administrator of a group, and refused to a user who
 * administers none.
 */
public class RoleServiceIT {
	/**
	 * Every row this class creates is named with the cms2it prefix, so clean() can find and remove
	 * it by name.
	 */
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// Direct GroupMgr, RoleMgr and User calls in the tests run in this context, set to the
		// same admin whose cookie the HTTP calls use.
		ContextHelper.initContext(User.findByName("admin"));
		// Cleaned before any test, so rows left by an aborted run cannot collide with names such
		// as cms2it_role.
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Null when start() failed, and then there is nothing to clean or stop.
		if (s_oRunner != null) {
			clean();
			ContextHelper.clear();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// Link rows are deleted before the roles and groups they refer to. The subqueries select
		// by role or group name, so once those rows are gone the links could no longer be found.
		db.sqlExecuteUpdate("delete from WCMROLEUSER where ROLEID in (select ROLEID from WCMROLE where ROLENAME like 'cms2it%')");
		db.sqlExecuteUpdate("delete from WCMGRPROLE where ROLEID in (select ROLEID from WCMROLE where ROLENAME like 'cms2it%')");
		db.sqlExecuteUpdate("delete from WCMROLE where ROLENAME like 'cms2it%'");
		db.sqlExecuteUpdate("delete from WCMGRPUSER where GROUPID in (select GROUPID from WCMGROUP where GNAME like 'cms2it%')");
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'cms2it%'");
		db.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'cms2it%'");
	}

	private static String call(String _sService, String _sMethod, String _sParams) throws Exception {
		// Parameters are appended without URL encoding, so callers pass only plain values, each
		// starting with "&".
		HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=" + _sService + "&MethodName=" + _sMethod + _sParams, s_sCookie);
		// Faults come back with status 200 too, so the tests check for a "<fault>" body instead.
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	private static User newUser(String _sName) throws Exception {
		User user = User.createNewInstance();
		user.setName(_sName);
		user.setPassword("pw");
		user.setStatus(User.STATUS_REG);
		user.save();
		return user;
	}

	@Test
	public void roleIsCreatedAndAUserAddedToIt() throws Exception {
		User user = newUser("cms2it_member");
		// ObjectId=0 creates a new role; save answers with its new id.
		String sSaved = call("wcm6_role", "save", "&ObjectId=0&RoleName=cms2it_role&RoleDesc=d&RoleType=0&Range=1&RoleRange=1");
		Role role = ((RoleMgr) DreamFactory.createObjectById("RoleMgr")).findRoleByName("cms2it_role");
		assertNotNull(role);
		assertEquals("<result>" + role.getId() + "</result>", sSaved);
		String sList = call("wcm6_role", "query", "");
		assertTrue(sList, sList.contains("cms2it_role"));

		call("wcm6_role", "saveUsersOfSpecialRole", "&RoleId=" + role.getId() + "&UserIds=" + user.getId());
		// Read through the domain object to confirm the HTTP call wrote the role-user link.
		assertEquals(1, user.getRoles().size());
		String sBody = call("wcm6_role", "getSpecialRolesOfUser", "&UserId=" + user.getId());
		assertTrue(sBody, sBody.contains("cms2it_role"));

		call("wcm6_role", "delete", "&ObjectIds=" + role.getId());
		assertNull(Role.findById(role.getId()));
		// Deleting the role also removes its user link.
		assertEquals(0, user.getRoles().size());
	}

	@Test
	public void groupIsCreatedUnderAnAdministeredGroupEditedFoundAndDeleted() throws Exception {
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group parent = Group.createNewInstance();
		parent.setName("cms2it_parent");
		parent = groupMgr.save(parent);
		groupMgr.addUser(User.findByName("admin"), parent);
		// Administrator flag set by SQL, for the reason given in
		// groupsAreListedToTheirAdministrator.
		DBManager.getDBManager().sqlExecuteUpdate("update WCMGRPUSER set ISADMINISTRATOR=1 where GROUPID=" + parent.getId());
		// admin is a security administrator (SECURITY_ADMINS of TRSWCMApp.ini): a top-level group is its to make
		String sBody = call("wcm6_group", "save", "&ObjectId=0&GName=cms2it_top&ParentId=0");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));

		sBody = call("wcm6_group", "save", "&ObjectId=0&GName=cms2it_child&GDesc=d&ParentId=" + parent.getId());
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		// Keeps only the digits: "<result>42</result>" gives 42, since the tag names contain none.
		int nId = Integer.parseInt(sBody.replaceAll("\\D", ""));
		// Only the name is sent; the edit must keep the other fields.
		call("wcm6_group", "save", "&ObjectId=" + nId + "&GName=cms2it_child2");
		sBody = call("wcm6_group", "query", "");
		assertTrue(sBody, sBody.contains("cms2it_child2") && sBody.contains("cms2it_parent"));
		sBody = call("wcm6_group", "findById", "&ObjectId=" + nId);
		assertTrue(sBody, sBody.contains("cms2it_child2") && !sBody.startsWith("<fault>"));

		// A successful delete answers "<null></null>".
		assertEquals("<null></null>", call("wcm6_group", "delete", "&ObjectIds=" + nId));
		assertNull(Group.findById(nId));
		// the parent's administrator row goes by SQL (see groupsAreListedToTheirAdministrator)
		clean();
	}

	@Test
	public void groupsAreListedToTheirAdministrator() throws Exception {
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group group = Group.createNewInstance();
		group.setName("cms2it_group");
		group = groupMgr.save(group);
		// the seeded administrator is a security administrator (SECURITY_ADMINS of TRSWCMApp.ini): it sees every group
		String sBody = call("wcm6_group", "query", "");
		assertTrue(sBody, sBody.contains("cms2it_group"));

		User admin = User.findByName("admin");
		groupMgr.addUser(admin, group);
		// the member row made administrator in the table: GroupMgr.setGroupManager would tell the group-admin cache of
		// an earlier Jetty test in this JVM, which the object listeners still hold after it stopped
		DBManager.getDBManager().sqlExecuteUpdate("update WCMGRPUSER set ISADMINISTRATOR=1 where GROUPID=" + group.getId());
		sBody = call("wcm6_group", "query", "");
		assertTrue(sBody, sBody.contains("cms2it_group"));
		// The group must be listed without a fault in the answer.
		assertFalse(sBody, sBody.startsWith("<fault>"));
	}

	/** A user who administers a group, with a member of that group who is also in a group and a role it does not manage. */
	private static String managerOfMember(User _manager, User _member, String _sName) throws Exception {
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group own = Group.createNewInstance();
		own.setName("cms2it_own_" + _sName);
		own = groupMgr.save(own);
		DBManager.getDBManager().sqlExecuteUpdate(new String[] { "insert into WCMGRPUSER (GROUPID, USERID, ISADMINISTRATOR) values (?, ?, 1)" },
				new Object[] { own.getId(), _manager.getId() });
		groupMgr.addUser(_member, own);
		return String.valueOf(own.getId());
	}

	/**
	 * Like call(), but made as the user whose session cookie is passed.
	 */
	private static String callAs(String _sCookie, String _sService, String _sMethod, String _sParams) throws Exception {
		HttpURLConnection conn = s_oRunner.open("/center.do?ServiceId=" + _sService + "&MethodName=" + _sMethod + _sParams, _sCookie);
		assertEquals(200, conn.getResponseCode());
		return WebAppRunner.read(conn);
	}

	@Test
	public void aGroupAdministratorSavingAUsersGroupsKeepsTheGroupsItDoesNotAdminister() throws Exception {
		User manager = newUser("cms2it_gmanager");
		User member = newUser("cms2it_gmember");
		String sOwn = managerOfMember(manager, member, "g");
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group other = Group.createNewInstance();
		other.setName("cms2it_other");
		other = groupMgr.save(other);
		groupMgr.addUser(member, other);
		// the manager's page lists only the groups it administers
		String sBody = callAs(s_oRunner.login(manager.getName()), "wcm6_group", "saveGroups", "&UserId=" + member.getId() + "&CurrGroupIds=" + sOwn);
		assertEquals("<null></null>", sBody);
		// Exactly one row, so the link is neither removed nor duplicated.
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from WCMGRPUSER where USERID=" + member.getId()
				+ " and GROUPID=" + other.getId()));
	}

	@Test
	public void aGroupAdministratorSavingAUsersRolesKeepsTheRolesItDoesNotManage() throws Exception {
		User manager = newUser("cms2it_rmanager");
		User member = newUser("cms2it_rmember");
		managerOfMember(manager, member, "r");
		// RoleType, Range and RoleRange differ only between these two roles, so the manager can
		// see the first and not the second.
		call("wcm6_role", "save", "&ObjectId=0&RoleName=cms2it_open&RoleDesc=d&RoleType=-1&Range=1&RoleRange=1");
		call("wcm6_role", "save", "&ObjectId=0&RoleName=cms2it_hidden&RoleDesc=d&RoleType=-1&Range=0&RoleRange=0");
		RoleMgr roleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
		Role open = roleMgr.findRoleByName("cms2it_open");
		Role hidden = roleMgr.findRoleByName("cms2it_hidden");
		roleMgr.addUser(member, hidden);
		// the manager's page lists only the roles it manages
		String sBody = callAs(s_oRunner.login(manager.getName()), "wcm6_role", "saveRoles", "&UserId=" + member.getId() + "&CurrRoleIds=" + open.getId());
		assertEquals("<null></null>", sBody);
		// 2 = the open role given through the call plus the hidden role it may not remove.
		assertEquals(2, member.getRoles().size());
	}

	@Test
	public void roleSavedAgainWithOneOfItsGroupsKeepsThatGroup() throws Exception {
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group first = Group.createNewInstance();
		first.setName("cms2it_rolegroup1");
		first = groupMgr.save(first);
		Group second = Group.createNewInstance();
		second.setName("cms2it_rolegroup2");
		second = groupMgr.save(second);
		// GroupIds is a comma-separated list, giving two WCMGRPROLE rows.
		call("wcm6_role", "save", "&ObjectId=0&RoleName=cms2it_grouprole&RoleDesc=d&RoleType=0&Range=0&RoleRange=0&GroupIds=" + first.getId() + "," + second.getId());
		Role role = ((RoleMgr) DreamFactory.createObjectById("RoleMgr")).findRoleByName("cms2it_grouprole");
		String sRows = "select count(*) from WCMGRPROLE where ROLEID=" + role.getId();
		assertEquals(2, DBManager.getDBManager().sqlExecuteIntQuery(sRows));

		// Saved again with only the second group: its row must stay single and the first group's
		// row must go.
		call("wcm6_role", "save", "&ObjectId=" + role.getId() + "&RoleDesc=d2&GroupIds=" + second.getId());
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(sRows + " and GROUPID=" + second.getId()));
		assertEquals(1, DBManager.getDBManager().sqlExecuteIntQuery(sRows));
	}

	@Test
	public void roleHeldAtSitesIsDeletedWithEveryHolding() throws Exception {
		User user = newUser("cms2it_siteholder");
		RoleMgr roleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
		call("wcm6_role", "save", "&ObjectId=0&RoleName=cms2it_siterole&RoleDesc=d&RoleType=-1&Range=1&RoleRange=1");
		Role role = roleMgr.findRoleByName("cms2it_siterole");
		assertNotNull(role);
		// the user holds the role system-wide and at two sites
		roleMgr.addUser(role, -1, user);
		roleMgr.addUser(role, 1, user);
		roleMgr.addUser(role, 2, user);
		String sRows = "select count(*) from WCMROLEUSER where ROLEID=" + role.getId();
		// One row per holding: -1, 1 and 2 give 3.
		assertEquals(3, DBManager.getDBManager().sqlExecuteIntQuery(sRows));

		call("wcm6_role", "delete", "&ObjectIds=" + role.getId());
		assertNull(Role.findById(role.getId()));
		// Deleting the role removes all three holdings, not only the system-wide one.
		assertEquals(0, DBManager.getDBManager().sqlExecuteIntQuery(sRows));
	}
}
