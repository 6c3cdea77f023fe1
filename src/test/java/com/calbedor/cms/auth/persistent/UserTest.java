package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.CmsTestContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.db.DBManagerStarter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users on MariaDB behind the licence check: the seeded administrator's password check and login,
 * and a user created, changed and deleted through the persistent object.
 */
public class UserTest {
	private static DBManager s_oDBManager;

	@BeforeClass
	public static void start() throws Exception {
		s_oDBManager = DBManagerStarter.start();
		clean();
		// The system user is put on the context. The admin login below must not replace it, as the
		// last assertion checks.
		CmsTestContext.login(User.getSystem());
	}

	@AfterClass
	public static void stop() throws Exception {
		clean();
		CmsTestContext.logout();
	}

	private static void clean() throws Exception {
		s_oDBManager.sqlExecuteUpdate("delete from WCMUSER where USERNAME like 'cmstest%'");
	}

	/**
	 * This reads a column straight from the table, past the object, and gives null when no row
	 * matches.
	 */
	private static String column(String _sColumn, String _sName) throws Exception {
		WCMFilter filter = new WCMFilter("WCMUSER", "USERNAME=?", "", _sColumn);
		filter.addSearchValues(_sName);
		String[] values = s_oDBManager.sqlExecuteStringsQuery(filter);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Test
	public void seededAdministratorLogsInWithTheRightPasswordOnly() throws Exception {
		// The seeded "admin" is found under "Admin", so the lookup by name ignores case. The
		// refused "CMSTEST_ONE" below rests on the same rule.
		User admin = User.findByName("Admin");
		assertNotNull(admin);
		assertTrue(admin.isAdministrator());
		// The password check is case-sensitive, and a null password gives false rather than an
		// exception.
		assertTrue(admin.passwordIs("trsadmin"));
		assertFalse(admin.passwordIs("TRSADMIN"));
		assertFalse(admin.passwordIs(null));

		// Only the successful login counts, so one wrong and one right attempt raise the count by
		// exactly one.
		int nTimes = admin.getLoginTimes();
		assertEquals(User.LOGIN_PWD_WRONG, admin.login("wrong", "127.0.0.1"));
		// A successful login returns the user's status.
		assertEquals(User.STATUS_REG, admin.login("trsadmin", "127.0.0.1"));
		assertEquals("127.0.0.1", column("LOGINIP", "admin"));
		assertEquals(String.valueOf(nTimes + 1), column("LOGINTIMES", "admin"));
		assertEquals(ContextHelper.getLoginUser(), User.getSystem());
	}

	@Test
	public void userIsCreatedChangedAndDeleted() throws Exception {
		User user = User.createNewInstance();
		user.setName("cmstest_one");
		user.setPassword("secret1");
		user.setStatus(User.STATUS_REG);
		user.save();
		assertTrue(user.getId() > 0);
		// The stored password is not the plain text.
		assertFalse("secret1".equals(column("PASSWORD", "cmstest_one")));
		assertFalse(user.isAdministrator());

		User again = User.createNewInstance();
		again.setName("CMSTEST_ONE");
		try {
			again.save();
			fail("a second user of the same name is refused");
		} catch (BizError e) {
		}

		User loaded = User.findByName("cmstest_one");
		assertEquals(user.getId(), loaded.getId());
		assertTrue(loaded.passwordIs("secret1"));
		loaded.setTrueName("Test One");
		loaded.setPassword("secret2");
		loaded.save(User.getSystem());
		assertEquals("Test One", column("TRUENAME", "cmstest_one"));
		assertTrue(User.findById(user.getId()).passwordIs("secret2"));

		loaded.setStatus(User.STATUS_FORBID);
		loaded.save();
		// The right password for a forbidden user returns STATUS_FORBID.
		assertEquals(User.STATUS_FORBID, User.findById(user.getId()).login("secret2", "127.0.0.1"));

		loaded.delete(User.getSystem());
		// Unlike UserMgr.delete(user, true), this removes the row itself.
		assertNull(column("USERID", "cmstest_one"));
		assertNull(User.findByName("cmstest_one"));
	}

	@Test
	public void aDeletedUserWithCapitalsInItsNameIsNotFoundByName() throws Exception {
		User user = User.createNewInstance();
		user.setName("CmsTest_Two");
		user.setPassword("secret1");
		user.setStatus(User.STATUS_REG);
		user.save();
		assertNotNull(User.findByName("CmsTest_Two"));
		user.delete(User.getSystem());
		// Both the lookup and the delete must handle capitals, or the deleted user would still be
		// found.
		assertNull(User.findByName("CmsTest_Two"));
	}
}
