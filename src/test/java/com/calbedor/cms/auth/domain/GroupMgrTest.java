package com.calbedor.cms.auth.domain;

import com.calbedor.cms.CmsTestContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Groups through the group manager as the logged-in administrator: created, renamed, deleted with
 * its child; a user added and removed. The member queries of the code name the member table as
 * WCMGrpUser, wcmGrpUser and WCMGRPUSER, so they need a server with case-insensitive table names
 * (lower_case_table_names=1, as .ci/run and the README set MariaDB up).
 */
public class GroupMgrTest {
	private static DBManager s_oDBManager;

	@BeforeClass
	public static void start() throws Exception {
		s_oDBManager = DBManagerStarter.start();
		// Cleaning before the tests as well as after keeps rows left by an aborted run from
		// tripping the duplicate-name checks.
		clean();
		CmsTestContext.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		CmsTestContext.logout();
	}

	private static void clean() throws Exception {
		// Member rows go first, while the groups still exist for the subquery to find their ids.
		s_oDBManager.sqlExecuteUpdate("delete from WCMGRPUSER where GROUPID in (select GROUPID from WCMGROUP where GNAME like 'cmstest%')");
		s_oDBManager.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'cmstest%'");
		// The member user made below carries the same cmstest prefix, so it is removed here too.
		s_oDBManager.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'cmstest%'");
	}

	private static Group newGroup(String _sName, Group _oParent) throws Exception {
		Group group = Group.createNewInstance();
		group.setName(_sName);
		group.setParent(_oParent);
		// The id is known only on the group that save returns.
		return ((GroupMgr) DreamFactory.createObjectById("GroupMgr")).save(group);
	}

	@Test
	public void groupIsCreatedChangedAndDeletedWithItsChildren() throws Exception {
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group group = newGroup("cmstest_group", null);
		assertTrue(group.getId() > 0);
		try {
			// A null parent counts as the same parent, so a second top-level group of the same
			// name fails with WCMException.
			newGroup("cmstest_group", null);
			fail("a second group of the same name under the same parent is refused");
		} catch (WCMException e) {
		}
		Group child = newGroup("cmstest_child", group);
		assertEquals(1, groupMgr.getChildren(group).size());

		group.setDesc("changed");
		groupMgr.save(group);
		assertEquals("changed", Group.findById(group.getId()).getDesc());

		// Deleting the parent takes its child with it.
		groupMgr.delete(group);
		assertNull(Group.findById(group.getId()));
		assertNull(Group.findById(child.getId()));
	}

	@Test
	public void userIsAddedToAGroupAndRemoved() throws Exception {
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group group = newGroup("cmstest_team", null);
		User user = User.createNewInstance();
		user.setName("cmstest_member");
		user.setPassword("pw");
		user.setStatus(User.STATUS_REG);
		user.save();
		assertTrue(groupMgr.addUser(user, group));
		// Adding an existing member again returns false and is not an error; one membership row
		// remains.
		assertFalse(groupMgr.addUser(user, group));
		assertEquals(1, group.getUsers(user).size());
		// With a single group, the group names are just that name.
		assertEquals("cmstest_team", user.getGroupNames());

		assertTrue(groupMgr.removeUser(user, group));
		assertEquals(0, user.getGroups().size());
		// The user is added again so that deleting the group has a membership to take away.
		groupMgr.addUser(user, group);
		groupMgr.delete(group);
		assertEquals(0, user.getGroups().size());
	}

	@Test
	public void groupMovedUnderAParentWithAChildOfItsNameIsRefused() throws Exception {
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Group first = newGroup("cmstest_first", null);
		Group second = newGroup("cmstest_second", null);
		newGroup("cmstest_same", first);
		Group moved = newGroup("cmstest_same", second);
		// The group is reloaded, and the parent is changed on the stored object.
		moved = Group.findById(moved.getId());
		moved.setParent(first);
		try {
			groupMgr.save(moved);
			fail("a group moved under a parent that has a child of its name is refused");
		} catch (com.calbedor.infra.common.BizError e) {
		}
		// The first group still has only its own child, so the move did not go through.
		assertEquals(1, groupMgr.getChildren(first).size());
	}
}
