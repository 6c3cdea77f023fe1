package com.calbedor.cms.auth.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.components.stat.ChnlDept;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.Test;

/**
 * The listeners of the platform objects, named by the MonitorHostConfig entries of com.calbedor.infra/config.xml,
 * fire on a change through the service gateway: of two groups made through wcm6_group, the one deleted there loses
 * its rights (MemberLCListenerForRight) and its channel departments (GroupLCListener4ChnlDept); the other keeps both.
 */
public class PlatformListenersIT {
	@Test
	public void deletedGroupLosesItsRightsAndChannelDepartments() throws Exception {
		WebAppRunner runner = WebAppRunner.start(true);
		try {
			clean();
			String sCookie = runner.login("admin");
			// Both groups are made through the gateway, in the running application, where the
			// listeners are.
			int nGone = save(runner, sCookie, "platlc_gone");
			int nKept = save(runner, sCookie, "platlc_kept");
			// The same right and channel department go to both groups, so the kept group shows
			// that only the deleted one is touched.
			for (int nGroupId : new int[] { nGone, nKept }) {
				ChnlDept chnlDept = ChnlDept.createNewInstance();
				chnlDept.setChannelId(1);
				chnlDept.setGroupId(nGroupId);
				chnlDept.insert();
				Right right = Right.createNewInstance();
				right.setObject(101, 1);
				right.setOperator(Right.OPRTYPE_GROUP, nGroupId);
				right.setValue(1L);
				right.insert();
			}
			String sBody = WebAppRunner.read(runner.open("/center.do?ServiceId=wcm6_group&MethodName=delete&ObjectIds=" + nGone, sCookie));
			// A gateway error comes back as a body starting with <fault>.
			assertTrue(sBody, !sBody.startsWith("<fault>"));
			assertEquals(null, Group.findById(nGone));
			// These counts and the cleanup pick rights by OPRTYPE=201. They find the rows above
			// only while Right.OPRTYPE_GROUP has that value.
			assertEquals(0, count("select count(*) from WCMRIGHT where OPRTYPE=201 and OPRID=" + nGone));
			assertEquals(0, count("select count(*) from XWCMCHNLDEPT where GROUPID=" + nGone));
			assertEquals(1, count("select count(*) from WCMRIGHT where OPRTYPE=201 and OPRID=" + nKept));
			assertEquals(1, count("select count(*) from XWCMCHNLDEPT where GROUPID=" + nKept));
		} finally {
			clean();
			runner.stop();
		}
	}

	private static int save(WebAppRunner _runner, String _sCookie, String _sName) throws Exception {
		String sBody = WebAppRunner.read(_runner.open("/center.do?ServiceId=wcm6_group&MethodName=save&ObjectId=0&GName=" + _sName, _sCookie));
		// A successful save answers <result>id</result>, and its digits are the new group's id.
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		return Integer.parseInt(sBody.replaceAll("\\D", ""));
	}

	private static int count(String _sSQL) throws Exception {
		return DBManager.getDBManager().sqlExecuteIntQuery(_sSQL);
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sGroups = "(select GROUPID from WCMGROUP where GNAME like 'platlc_%')";
		// Rights and channel departments are removed before the groups, since the subquery finds
		// them through the group rows.
		db.sqlExecuteUpdate("delete from WCMRIGHT where OPRTYPE=201 and OPRID in " + sGroups);
		db.sqlExecuteUpdate("delete from XWCMCHNLDEPT where GROUPID in " + sGroups);
		db.sqlExecuteUpdate("delete from WCMGROUP where GNAME like 'platlc_%'");
	}
}
