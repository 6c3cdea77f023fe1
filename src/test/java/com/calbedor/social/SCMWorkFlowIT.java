package com.calbedor.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The review settings of micro-content groups through the service gateway as the administrator (wcm6_scmworkflow):
 * a flow (made with the program's persistent class) set on one of two groups, that group listed as customised and the
 * other not; a flow that does not exist refused, nothing stored. The micro-content template of a channel
 * (wcm6_scmmicrocontenttemplate) saved and found by its host.
 */
public class SCMWorkFlowIT {
	/**
	 * Flows and templates are matched in clean by this prefix.
	 */
	private static final String PREFIX = SCMAccountIT.PREFIX + "wf_";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null) {
			clean();
			s_oRunner.stop();
		}
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		// The flow made here has no nodes, so the flow row alone is removed.
		db.sqlExecuteUpdate("delete from WCMFLOW where FLOWNAME like '" + PREFIX + "%'");
		db.sqlExecuteUpdate("delete from XWCMSCMMICROCONTENTTEMPLATE where MICROCONTENTSTYLE like '" + PREFIX + "%'");
		SCMAccountIT.clean();
	}

	private static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return SCMAccountIT.call(s_oRunner, s_sCookie, _sServiceId, _sMethod, _params);
	}

	@Test
	public void aGroupGetsItsReviewFlow() throws Exception {
		int nA = SCMAccountIT.id(call("wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", SCMAccountIT.PREFIX + "wfa"));
		int nB = SCMAccountIT.id(call("wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", SCMAccountIT.PREFIX + "wfb"));
		// The flow is made through the persistent class rather than wcm6_process, owned like the
		// XML flow of SCMReviewIT (0, 0).
		Flow oFlow = Flow.createNewInstance();
		oFlow.setName(PREFIX + "review");
		oFlow.setStartNodeName("start");
		oFlow.setEndNodeName("end");
		oFlow.setOwner(0, 0);
		oFlow.save(User.findByName("admin"));

		assertEquals("<null></null>", call("wcm6_scmworkflow", "setWorkFlowForGroup", "SCMGroupId", String.valueOf(nA), "WorkFlowId", String.valueOf(oFlow.getId())));
		// XWCMSCMGROUP.WORKFLOW holds the flow id of the group.
		assertEquals(oFlow.getId(), SCMAccountIT.intOf("select WORKFLOW from XWCMSCMGROUP where SCMGROUPID=" + nA));

		String sBody = call("wcm6_scmworkflow", "queryCustomizedGroups");
		// Each group is checked in both lists, so a group listed in both would fail.
		assertTrue(sBody, sBody.contains(SCMAccountIT.PREFIX + "wfa") && !sBody.contains(SCMAccountIT.PREFIX + "wfb"));
		sBody = call("wcm6_scmworkflow", "queryUnCustomizedGroups");
		assertTrue(sBody, sBody.contains(SCMAccountIT.PREFIX + "wfb") && !sBody.contains(SCMAccountIT.PREFIX + "wfa"));

		// a flow that does not exist is refused; the group keeps none
		int nMissing = SCMAccountIT.intOf("select max(FLOWID) from WCMFLOW") + 100;
		sBody = call("wcm6_scmworkflow", "setWorkFlowForGroup", "SCMGroupId", String.valueOf(nB), "WorkFlowId", String.valueOf(nMissing));
		assertTrue(sBody, sBody.startsWith("<fault>"));
		// 0 means group B still has no flow, neither from this call nor from the earlier one on
		// group A.
		assertEquals(0, SCMAccountIT.intOf("select WORKFLOW from XWCMSCMGROUP where SCMGROUPID=" + nB));
	}

	@Test
	public void aTemplateIsSavedAndFoundByItsHost() throws Exception {
		// Host ids 1000 above the highest in use belong to no template yet. The second template at
		// nHost + 1 shows that findByHost filters by host id.
		int nHost = SCMAccountIT.intOf("select max(HOSTID) from XWCMSCMMICROCONTENTTEMPLATE") + 1000;
		int nOne = SCMAccountIT.id(call("wcm6_scmmicrocontenttemplate", "save", "ObjectId", "0", "HostType", "101", "HostId", String.valueOf(nHost),
				"MicroContentStyle", PREFIX + "#title# #url#"));
		SCMAccountIT.id(call("wcm6_scmmicrocontenttemplate", "save", "ObjectId", "0", "HostType", "101", "HostId", String.valueOf(nHost + 1),
				"MicroContentStyle", PREFIX + "other"));
		assertEquals(1, SCMAccountIT.intOf("select count(*) from XWCMSCMMICROCONTENTTEMPLATE where SCMMICROCONTENTTEMPLATEID=" + nOne + " and HOSTID=" + nHost));
		String sBody = call("wcm6_scmmicrocontenttemplate", "findByHost", "HostType", "101", "HostId", String.valueOf(nHost));
		assertTrue(sBody, sBody.contains(PREFIX + "#title#") && !sBody.contains(PREFIX + "other"));
	}

	@Test
	public void anotherUsersReviewsAreNotShown() throws Exception {
		User plain = User.createNewInstance();
		plain.setName(PREFIX + "plain");
		plain.setPassword("pw");
		plain.setStatus(User.STATUS_REG);
		plain.save(User.findByName("admin"));
		try {
			// A plain user asks for the administrator's done reviews and is refused.
			String sBody = SCMAccountIT.call(s_oRunner, s_oRunner.login(PREFIX + "plain"), "wcm6_scmworkflow", "queryFlowContentsDoneByUser",
					"UserId", String.valueOf(User.findByName("admin").getId()));
			assertTrue(sBody, sBody.startsWith("<fault>"));
		} finally {
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMUSER where USERNAME='" + PREFIX + "plain'");
		}
	}
}
