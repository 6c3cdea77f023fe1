package com.calbedor.cms.auth.domain;

import com.calbedor.cms.CmsTestContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUser;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Roles through the role manager as the logged-in administrator: a role created, a user added to it and removed;
 * membership of the built-in Administrators role is the administrator right the user and role services check.
 */
public class RoleMgrTest {
	private static DBManager s_oDBManager;

	@BeforeClass
	public static void start() throws Exception {
		s_oDBManager = DBManagerStarter.start();
		clean();
		CmsTestContext.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		CmsTestContext.logout();
	}

	private static void clean() throws Exception {
		// Role-user rows go first while users and roles still exist for the subqueries. Users go
		// last, after the schedules and the operation row that the delete test leaves.
		s_oDBManager.sqlExecuteUpdate("delete from WCMROLEUSER where USERID in (select USERID from WCMUSER where USERNAME like 'cms2test%')");
		s_oDBManager.sqlExecuteUpdate("delete from WCMROLEUSER where ROLEID in (select ROLEID from WCMROLE where ROLENAME like 'cms2test%')");
		s_oDBManager.sqlExecuteUpdate("delete from WCMROLE where ROLENAME like 'cms2test%'");
		s_oDBManager.sqlExecuteUpdate("delete from WCMSCHEDULE where SCHNAME like 'schedule to clear userinfo%'");
		// The operation row is found by the updater's class name, the same OPBEAN value the test
		// inserts.
		s_oDBManager.sqlExecuteUpdate("delete from WCMOPER where OPBEAN='" + UserInfoSyncUpdater.class.getName() + "'");
		s_oDBManager.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'cms2test%'");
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
	public void roleIsCreatedAndAUserAddedAndRemoved() throws Exception {
		RoleMgr roleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
		Role role = Role.createNewInstance();
		role.setName("cms2test_editors");
		role = roleMgr.save(role);
		assertTrue(role.getId() > 0);
		Role twin = Role.createNewInstance();
		twin.setName("cms2test_editors");
		try {
			roleMgr.save(twin);
			fail("a second role of the same name is refused");
		} catch (WCMException e) {
		}

		User user = newUser("cms2test_editor");
		try {
			roleMgr.addUser(user, role);
			// A role saved this way is of type 0, and adding a user without the site id -1 is
			// refused.
			fail("members of a role of type 0 (a special role) carry the site id -1");
		} catch (WCMException e) {
		}
		// With SITEID_FOR_SPECIAL_ROLE the user is added. A second add returns false instead of
		// failing.
		assertTrue(roleMgr.addUser(role, RoleUser.SITEID_FOR_SPECIAL_ROLE, user));
		assertFalse(roleMgr.addUser(role, RoleUser.SITEID_FOR_SPECIAL_ROLE, user));
		assertEquals(1, user.getRoles().size());
		assertEquals(1, roleMgr.getUsers(role, null).size());

		assertTrue(roleMgr.removeUser(role, RoleUser.SITEID_FOR_SPECIAL_ROLE, user));
		assertEquals(0, user.getRoles().size());
	}

	@Test
	public void membersOfTheAdministratorsRoleAreAdministrators() throws Exception {
		RoleMgr roleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
		User user = newUser("cms2test_admin");
		assertFalse(user.isAdministrator());
		// Role 1 is the built-in Administrators role, and membership of it alone makes the user an
		// administrator.
		roleMgr.addUser(user, Role.findById(1));
		assertTrue(user.isAdministrator());
	}

	@Test
	public void userDeletedForGoodLeavesItsRolesAndIsScheduledForTheUpdater() throws Exception {
		RoleMgr roleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
		Role role = Role.createNewInstance();
		role.setName("cms2test_leavers");
		role = roleMgr.save(role);
		User user = newUser("cms2test_leaver");
		roleMgr.addUser(role, RoleUser.SITEID_FOR_SPECIAL_ROLE, user);
		// This registers operation 900 for the updater. Deleting for good must leave a WCMSCHEDULE
		// row with OPTYPE=900 and the user's id as SENDERID.
		s_oDBManager.sqlExecuteUpdate("insert into WCMOPER (OPERID, OPNAME, OPBEAN) values (900, 'cms2test', '"
				+ UserInfoSyncUpdater.class.getName() + "')");

		// The second argument true deletes for good: the row stays with status
		// STATUS_TRUE_DELETED, and the role memberships go.
		assertTrue(((UserMgr) DreamFactory.createObjectById("UserMgr")).delete(user, true));
		assertEquals(0, user.getRoles().size());
		assertEquals(User.STATUS_TRUE_DELETED, User.findById(user.getId()).getStatus());
		assertEquals(1, s_oDBManager.sqlExecuteIntQuery("select count(*) from WCMSCHEDULE where OPTYPE=900 and SENDERID="
				+ user.getId()));
	}
}
