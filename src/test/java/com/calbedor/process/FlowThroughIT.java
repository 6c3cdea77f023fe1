package com.calbedor.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document through a flow (wcm6_process) in Jetty: a new document of a channel that uses a flow of two
 * users is started in it; the first user's in-tray lists it, a user not on the node cannot submit it, the first
 * user submits it on, the second returns it once and then passes it to the end, where the document takes the status
 * of the end branch; each receiver got a workflow message; its track and the stages of the channel are listed. A
 * second document is refused by the first user and then ended by force. A document whose title names the message
 * placeholder gets its message. A receiver creator given a parameter on one node keeps its configured settings on
 * another.
 */
public class FlowThroughIT {
	private static FlowTestSupport s_oSupport = new FlowTestSupport("flowthru_");

	private static WebAppRunner s_oRunner;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = s_oSupport.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		s_oSupport.stop();
	}

	private static String call(String _sCookie, String _sMethod, String... _arParams) throws Exception {
		return s_oSupport.call(_sCookie, "wcm6_process", _sMethod, _arParams);
	}

	@Test
	public void documentGoesThroughTheFlowIsReturnedOnceAndEnds() throws Exception {
		String sAdmin = s_oRunner.login("admin");
		User first = s_oSupport.user("first");
		User second = s_oSupport.user("second");
		User other = s_oSupport.user("other");
		Channel channel = s_oSupport.channel("channel");
		int nFlowId = s_oSupport.flowOfChannel(sAdmin, "flow", channel, first, second);
		int nApprove = FlowTestSupport.nodeId(nFlowId, "approve");
		int nEnd = FlowTestSupport.nodeId(nFlowId, "end");
		Document doc = s_oSupport.document(channel, "doc");
		Document waiting = s_oSupport.document(channel, "waiting");

		assertEquals("<null></null>", call(sAdmin, "startDocumentInFlow", "ObjectId", String.valueOf(doc.getId())));
		assertEquals("<null></null>", call(sAdmin, "startDocumentInFlow", "ObjectId", String.valueOf(waiting.getId())));
		String sFirst = s_oRunner.login(first.getName());
		String sBody = call(sFirst, "getContentsOfUser");
		assertTrue(sBody, sBody.startsWith("<FlowContents Num=\"2\">") && sBody.contains("flowthru_doc"));
		int nStep = FlowTestSupport.openStep(doc, first);
		assertTrue(nStep > 0);
		// a workflow message for each document (DefaultFlowNotify through the message server)
		assertEquals(2, FlowTestSupport.intOf("select count(*) from WCMMSGQUEUE where OBJTYPE=204 and OBJID=?", first.getId()));
		assertEquals(2, FlowTestSupport.intOf("select count(*) from WCMMESSAGE where MTITLE like ?", "[flowthru_%] is waiting for you"));

		// a user who is not on the node cannot submit the step
		sBody = call(s_oRunner.login(other.getName()), "submitTo", "ObjectIds", String.valueOf(nStep), "NextNodeId", String.valueOf(nApprove));
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, FlowTestSupport.openStep(doc, second));

		assertEquals("<result>true</result>", call(sFirst, "doReceive", "ObjectIds", String.valueOf(nStep)));
		sBody = call(sFirst, "getNextNodes", "ObjectId", String.valueOf(nStep));
		assertTrue(sBody, sBody.contains("<NODEID>" + nApprove + "</NODEID>"));
		assertEquals("<null></null>", call(sFirst, "submitTo", "ObjectIds", String.valueOf(nStep), "NextNodeId", String.valueOf(nApprove), "PostDesc", "checked"));
		String sSecond = s_oRunner.login(second.getName());
		sBody = call(sSecond, "getContentsOfUser");
		assertTrue(sBody, sBody.startsWith("<FlowContents Num=\"1\">") && sBody.contains("flowthru_doc"));

		// returned once to the first user, who submits it again
		nStep = FlowTestSupport.openStep(doc, second);
		assertEquals("<result>true</result>", call(sSecond, "backTo", "ObjectIds", String.valueOf(nStep), "PostDesc", "redo"));
		assertEquals(0, FlowTestSupport.openStep(doc, second));
		nStep = FlowTestSupport.openStep(doc, first);
		assertTrue(nStep > 0);
		assertEquals("<null></null>", call(sFirst, "submitTo", "ObjectIds", String.valueOf(nStep), "NextNodeId", String.valueOf(nApprove), "PostDesc", "again"));

		// passed to the end: the flow ends and the document takes the status of the end branch
		nStep = FlowTestSupport.openStep(doc, second);
		assertEquals("<null></null>", call(sSecond, "submitTo", "ObjectIds", String.valueOf(nStep), "NextNodeId", String.valueOf(nEnd), "PostDesc", "done"));
		assertEquals(16, FlowTestSupport.intOf("select DOCSTATUS from WCMCHNLDOC where DOCID=? and CHNLID=?", doc.getId(), channel.getId()));
		assertEquals(1, FlowTestSupport.intOf("select count(*) from WCMFLOWDOC where OBJTYPE=605 and OBJID=? and FLAG=18", doc.getId()));
		assertEquals(0, FlowTestSupport.intOf("select count(*) from WCMFLOWDOC where OBJTYPE=605 and OBJID=? and WORKED=0", doc.getId()));
		assertEquals(1, FlowTestSupport.intOf("select DOCSTATUS from WCMCHNLDOC where DOCID=? and CHNLID=?", waiting.getId(), channel.getId()));
		assertTrue(FlowTestSupport.openStep(waiting, first) > 0);
		assertEquals("<FlowContents Num=\"0\"/>", call(sSecond, "getContentsOfUser"));

		// the other document: refused by the first user (status 15), then ended by force
		nStep = FlowTestSupport.openStep(waiting, first);
		assertEquals("<result>true</result>", call(sFirst, "refuse", "ObjectIds", String.valueOf(nStep), "PostDesc", "no"));
		assertEquals(15, FlowTestSupport.intOf("select DOCSTATUS from WCMCHNLDOC where DOCID=? and CHNLID=?", waiting.getId(), channel.getId()));
		assertEquals("<result>true</result>", call(sAdmin, "forceEnd", "ContentType", "605", "ContentId", String.valueOf(waiting.getId())));
		assertEquals(0, FlowTestSupport.intOf("select count(*) from WCMFLOWDOC where OBJTYPE=605 and OBJID=? and WORKED=0", waiting.getId()));
		assertEquals(1, FlowTestSupport.intOf("select count(*) from WCMFLOWDOC where OBJTYPE=605 and OBJID=? and FLAG=7", waiting.getId()));

		sBody = call(sAdmin, "getFlowDocsOfContent", "ContentType", "605", "ContentId", String.valueOf(doc.getId()));
		assertTrue(sBody, sBody.startsWith("<FlowDocs Num=\"5\"") && sBody.contains("Id=\"18\""));
		sBody = s_oSupport.call(sAdmin, "wcm6_flowingdocquery", "getFlowingStatByChnl", "ChannelId", String.valueOf(channel.getId()));
		assertTrue(sBody, sBody.contains("StageName&gt;&lt;![CDATA[end]]") && sBody.contains("StageName&gt;&lt;![CDATA[RESERVED_FORCED_END]]"));

		// started by hand with no receivers named: started, and the poster's words kept
		Document third = s_oSupport.document(channel, "third");
		assertEquals("<null></null>", s_oSupport.call(sAdmin, "wcm6_document", "startDocumentInFlow", "ObjectId", String.valueOf(third.getId()),
				"startInFlow", "true", "PostDesc", "please check"));
		assertEquals(1, FlowTestSupport.intOf("select count(*) from WCMFLOWDOC where OBJTYPE=605 and OBJID=? and POSTDESC=?", third.getId(), "please check"));
	}

	@Test
	public void receiversOfACreatorWithTheParamsOfOneNodeAreNotGivenToAnotherNode() throws Exception {
		String sAdmin = s_oRunner.login("admin");
		User first = s_oSupport.user("cfirst");
		User manager = s_oSupport.user("cmanager");
		DBManager db = DBManager.getDBManager();
		String[] arCleanGroup = { "delete from WCMGRPUSER where GROUPID in (select GROUPID from WCMGROUP where GNAME=?)",
				"delete from WCMGROUP where GNAME=?" };
		db.sqlExecuteUpdate(arCleanGroup, new Object[] { "flowthru_cgroup" });
		int nGroupId = db.sqlExecuteIntQuery("select COALESCE(max(GROUPID), 0) from WCMGROUP") + 1;
		db.sqlExecuteUpdate(new Object[] { nGroupId, "flowthru_cgroup" }, "insert into WCMGROUP (GROUPID, GNAME) values (?, ?)");
		db.sqlExecuteUpdate(new Object[] { nGroupId, manager.getId() }, "insert into WCMGRPUSER (GROUPID, USERID, ISADMINISTRATOR) values (?, ?, 1)");
		try {
			// the same receiver creator on the approve node of two flows, given the group as its parameter in one only
			int[] arApprove = new int[2];
			int[] arStep = new int[2];
			for (int i = 0; i < 2; i++) {
				Channel channel = s_oSupport.channel("creator" + i);
				int nFlowId = s_oSupport.flowOfChannel(sAdmin, "creator" + i, channel, first, s_oSupport.user("csecond" + i));
				arApprove[i] = FlowTestSupport.nodeId(nFlowId, "approve");
				com.calbedor.cms.process.definition.FlowNode node = com.calbedor.cms.process.definition.FlowNode.findById(arApprove[i]);
				node.setProperty("TOUSERSCREATOR", "GroupAdminsFromSupportPart");
				if (i == 0)
					node.setProperty("TOUSERSCREATORPARAMS", "FieldName=flowthru_cgroup");
				node.save(User.findByName("admin"));
				Document doc = s_oSupport.document(channel, "creator" + i);
				assertEquals("<null></null>", call(sAdmin, "startDocumentInFlow", "ObjectId", String.valueOf(doc.getId())));
				arStep[i] = FlowTestSupport.openStep(doc, first);
			}
			String sFirst = s_oRunner.login(first.getName());
			String sBody = call(sFirst, "getBranchInfo", "FlowDocId", String.valueOf(arStep[0]), "NextNodeId", String.valueOf(arApprove[0]));
			assertTrue(sBody, sBody.contains("flowthru_cmanager"));
			// the other node keeps the creator's configured (empty) group
			sBody = call(sFirst, "getBranchInfo", "FlowDocId", String.valueOf(arStep[1]), "NextNodeId", String.valueOf(arApprove[1]));
			assertTrue(sBody, sBody.startsWith("<result>&lt;BranchInfo&gt;") && !sBody.contains("flowthru_cmanager"));
		} finally {
			db.sqlExecuteUpdate(arCleanGroup, new Object[] { "flowthru_cgroup" });
			// the other case counts the messages of this class
			db.sqlExecuteUpdate(new String[] {
					"delete from WCMMSGQUEUE where MSGID in (select MSGID from WCMMESSAGE where MTITLE like ?)",
					"delete from WCMMSGRECEIVER where MSGID in (select MSGID from WCMMESSAGE where MTITLE like ?)",
					"delete from WCMMESSAGE where MTITLE like ?" }, new Object[] { "[flowthru_creator%] is waiting for you" });
		}
	}

	@Test(timeout = 120000)
	public void documentWhoseTitleNamesTheMessagePlaceholderGetsItsMessage() throws Exception {
		// the timeout runs the case in a thread of its own
		ContextHelper.initContext(User.findByName("admin"));
		String sAdmin = s_oRunner.login("admin");
		Channel channel = s_oSupport.channel("tokens");
		s_oSupport.flowOfChannel(sAdmin, "tokens", channel, s_oSupport.user("tfirst"), s_oSupport.user("tsecond"));
		Document doc = s_oSupport.document(channel, "${CONTENTDESC} in templates");
		assertEquals("<null></null>", call(sAdmin, "startDocumentInFlow", "ObjectId", String.valueOf(doc.getId())));
		String sTitle = "[flowthru_${CONTENTDESC} in templates%] is waiting for you";
		assertEquals(1, FlowTestSupport.intOf("select count(*) from WCMMESSAGE where MTITLE like ?", sTitle));
		// the other case counts the messages of this class
		DBManager.getDBManager().sqlExecuteUpdate(new String[] {
				"delete from WCMMSGQUEUE where MSGID in (select MSGID from WCMMESSAGE where MTITLE like ?)",
				"delete from WCMMSGRECEIVER where MSGID in (select MSGID from WCMMESSAGE where MTITLE like ?)",
				"delete from WCMMESSAGE where MTITLE like ?" }, new Object[] { sTitle });
	}
}
