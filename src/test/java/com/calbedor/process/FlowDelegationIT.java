package com.calbedor.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Delegation of workflow tasks (wcm6_workflowdelegate) in Jetty: the second user of a flow delegates the tasks to
 * a deputy; a document then sent on to the second user's node goes to the deputy, whose in-tray lists it and who can
 * pass it to the end, while the second user's in-tray stays empty; a user cannot save a delegation for someone else.
 */
public class FlowDelegationIT {
	private static FlowTestSupport s_oSupport = new FlowTestSupport("flowdel_");

	private static WebAppRunner s_oRunner;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = s_oSupport.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		s_oSupport.stop();
	}

	@Test
	public void delegateSeesAndDoesTheTask() throws Exception {
		String sAdmin = s_oRunner.login("admin");
		User first = s_oSupport.user("first");
		User second = s_oSupport.user("second");
		User deputy = s_oSupport.user("deputy");
		Channel channel = s_oSupport.channel("channel");
		int nFlowId = s_oSupport.flowOfChannel(sAdmin, "flow", channel, first, second);
		String sSecond = s_oRunner.login(second.getName());
		String sDeputy = s_oRunner.login(deputy.getName());

		// someone else's delegation is refused
		String sBody = s_oSupport.call(sDeputy, "wcm6_workflowdelegate", "saveDelegate", "ObjectId", "0",
				"CurrUserId", String.valueOf(second.getId()), "DelegateUserIds", String.valueOf(deputy.getId()), "IsEnable", "1");
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, FlowTestSupport.intOf("select count(*) from XWCMWORKFLOWDELEGATE where CURRUSERID=?", second.getId()));

		// Without CurrUserId, the delegation belongs to the logged-in user.
		sBody = s_oSupport.call(sSecond, "wcm6_workflowdelegate", "saveDelegate", "ObjectId", "0",
				"DelegateUserIds", String.valueOf(deputy.getId()), "IsEnable", "1");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		// With a single deputy, DELEGATEUSERIDS holds just that user's id and reads as a number.
		assertEquals(deputy.getId(), FlowTestSupport.intOf("select DELEGATEUSERIDS from XWCMWORKFLOWDELEGATE where CURRUSERID=? and ISENABLE=1", second.getId()));
		sBody = s_oSupport.call(sSecond, "wcm6_workflowdelegate", "getDelegateByUser", "CurrUserId", String.valueOf(second.getId()));
		assertTrue(sBody, sBody.contains("<DELEGATEUSERIDS><![CDATA[" + deputy.getId() + "]]>"));

		Document doc = s_oSupport.document(channel, "doc");
		s_oSupport.call(sAdmin, "wcm6_process", "startDocumentInFlow", "ObjectId", String.valueOf(doc.getId()));
		String sFirst = s_oRunner.login(first.getName());
		// The first user sends the document on to the approve node, which belongs to the second
		// user.
		assertEquals("<null></null>", s_oSupport.call(sFirst, "wcm6_process", "submitTo", "ObjectIds",
				String.valueOf(FlowTestSupport.openStep(doc, first)), "NextNodeId", String.valueOf(FlowTestSupport.nodeId(nFlowId, "approve"))));

		// openStep answers 0 when the user has no open step. The step went to the deputy instead.
		assertEquals(0, FlowTestSupport.openStep(doc, second));
		int nStep = FlowTestSupport.openStep(doc, deputy);
		assertTrue(nStep > 0);
		sBody = s_oSupport.call(sDeputy, "wcm6_process", "getContentsOfUser");
		assertTrue(sBody, sBody.startsWith("<FlowContents Num=\"1\">") && sBody.contains("flowdel_doc"));
		assertEquals("<FlowContents Num=\"0\"/>", s_oSupport.call(sSecond, "wcm6_process", "getContentsOfUser"));

		assertEquals("<null></null>", s_oSupport.call(sDeputy, "wcm6_process", "submitTo", "ObjectIds", String.valueOf(nStep),
				"NextNodeId", String.valueOf(FlowTestSupport.nodeId(nFlowId, "end"))));
		// 16 is the same STATUS that flowOfChannel gives the approve-to-end branch.
		assertEquals(16, FlowTestSupport.intOf("select DOCSTATUS from WCMCHNLDOC where DOCID=? and CHNLID=?", doc.getId(), channel.getId()));
	}

	@Test
	public void theStepThatStartedAFlowIsCheckedForTakeBack() throws Exception {
		String sAdmin = s_oRunner.login("admin");
		User first = s_oSupport.user("tb_first");
		User second = s_oSupport.user("tb_second");
		Channel channel = s_oSupport.channel("tb_channel");
		s_oSupport.flowOfChannel(sAdmin, "tb_flow", channel, first, second);
		Document doc = s_oSupport.document(channel, "tb_doc");
		assertEquals("<null></null>", s_oSupport.call(sAdmin, "wcm6_process", "startDocumentInFlow", "ObjectId", String.valueOf(doc.getId())));
		// the step the administrator sent to the first user has no step before it
		int nStep = FlowTestSupport.openStep(doc, first);
		assertEquals("<result>false</result>", s_oSupport.call(sAdmin, "wcm6_process", "canTakeBack", "flowdocid", String.valueOf(nStep)));
	}

	@Test
	public void anAdministratorSeesTheDeputiesOfAnotherUsersDelegation() throws Exception {
		User owner = s_oSupport.user("du_owner");
		User deputy = s_oSupport.user("du_deputy");
		String sBody = s_oSupport.call(s_oRunner.login(owner.getName()), "wcm6_workflowdelegate", "saveDelegate", "ObjectId", "0",
				"DelegateUserIds", String.valueOf(deputy.getId()), "IsEnable", "1");
		assertTrue(sBody, sBody.matches("<result>\\d+</result>"));
		// the deputies of that delegation, not the administrator's own
		sBody = s_oSupport.call(s_oRunner.login("admin"), "wcm6_workflowdelegate", "getDelegateUsers", "ObjectId",
				sBody.replaceAll("\\D", ""));
		// Only the owner's deputy is listed; the administrator's own delegation is not.
		assertTrue(sBody, sBody.contains(deputy.getName()) && !sBody.contains("<USERNAME><![CDATA[admin]]>"));
	}
}
