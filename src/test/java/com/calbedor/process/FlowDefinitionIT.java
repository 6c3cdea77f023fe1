package com.calbedor.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.web.WebAppRunner;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Flows defined and bound to channels (wcm6_process) in Jetty: a flow of start, two user nodes and end made from
 * its XML in a channel and enabled there, found as the channel's flow and listed; it is exported and the file imported
 * again as a second flow with the same nodes and users; a flow that does not exist cannot be enabled; the shipped
 * workflow settings are answered; a new flow saved by itself, refused to a user without the right.
 */
public class FlowDefinitionIT {
	/**
	 * Names made through this support carry the prefix, so "flow" becomes "flowdef_flow" and the
	 * user "first" appears as "flowdef_first".
	 */
	private static FlowTestSupport s_oSupport = new FlowTestSupport("flowdef_");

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
	public void flowIsMadeBoundToAChannelExportedAndImported() throws Exception {
		String sAdmin = s_oRunner.login("admin");
		User first = s_oSupport.user("first");
		User second = s_oSupport.user("second");
		Channel channel = s_oSupport.channel("channel");
		Channel plain = s_oSupport.channel("plain");
		int nFlowId = s_oSupport.flowOfChannel(sAdmin, "flow", channel, first, second);
		// The four nodes are start, two user nodes and end. The next check expects one operator
		// row per user node.
		assertEquals(4, FlowTestSupport.intOf("select count(*) from WCMFLOWNODE where FLOWID=?", nFlowId));
		assertEquals(2, FlowTestSupport.intOf("select count(*) from WCMFLOWNODEOPER o, WCMFLOWNODE n where o.NODEID=n.NODEID and n.FLOWID=? and o.OPERTYPE=204", nFlowId));
		assertEquals(nFlowId, FlowTestSupport.intOf("select FLOWID from WCMFLOWEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID=?", channel.getId()));

		String sBody = call(sAdmin, "getFlowUsedByChannel", "ObjectId", String.valueOf(channel.getId()));
		assertTrue(sBody, sBody.contains("<FLOWID>" + nFlowId + "</FLOWID>") && sBody.contains("flowdef_flow"));
		// A channel with no flow is answered with "<null></null>".
		assertEquals("<null></null>", call(sAdmin, "getFlowUsedByChannel", "ObjectId", String.valueOf(plain.getId())));
		sBody = call(sAdmin, "query", "OwnerType", "101", "OwnerId", String.valueOf(channel.getId()));
		assertTrue(sBody, sBody.startsWith("<Flows Num=\"1\"") && sBody.contains("flowdef_flow"));

		// a flow that does not exist is not enabled
		sBody = call(sAdmin, "enableFlowToChannel", "FlowId", String.valueOf(nFlowId + 1000), "ObjectId", String.valueOf(plain.getId()));
		assertTrue(sBody, sBody.startsWith("<fault>"));
		assertEquals(0, FlowTestSupport.intOf("select count(*) from WCMFLOWEMPLOY where EMPLOYERTYPE=101 and EMPLOYERID=?", plain.getId()));

		// exported to a file and imported again, into the other channel
		sBody = call(sAdmin, "exportFlows", "ObjectIds", String.valueOf(nFlowId));
		// The reply is a bare file name such as "ST123.xml". FilesMan maps it to its local folder,
		// and the name is appended to that folder.
		assertTrue(sBody, sBody.matches("<result>ST\\d+\\.xml</result>"));
		String sFile = sBody.replaceAll("</?result>", "");
		File file = new File(FilesMan.getFilesMan().mapFilePath(sFile, FilesMan.PATH_LOCAL) + sFile);
		assertTrue(file.getPath(), file.isFile());
		sBody = call(sAdmin, "importFlows", "ImportFile", sFile, "OwnerType", "101", "OwnerId", String.valueOf(plain.getId()));
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		// The copy is found by name and its new owner, the plain channel. A higher id shows it is
		// a new flow and not the original.
		int nCopyId = FlowTestSupport.intOf("select FLOWID from WCMFLOW where FLOWNAME=? and OWNERID=?", "flowdef_flow", plain.getId());
		assertTrue(nCopyId > nFlowId);
		assertEquals(4, FlowTestSupport.intOf("select count(*) from WCMFLOWNODE where FLOWID=?", nCopyId));
		// The import keeps each node's user: the edit node's operator is still the first user.
		assertEquals(first.getId(), FlowTestSupport.intOf("select o.OPERID from WCMFLOWNODEOPER o, WCMFLOWNODE n where o.NODEID=n.NODEID and n.FLOWID=? and n.NODENAME='edit'", nCopyId));
		assertEquals(1, FlowTestSupport.intOf("select count(*) from WCMFLOWBRANCH b, WCMFLOWNODE n where b.NODEID=n.NODEID and n.FLOWID=? and n.NODENAME='approve' and b.NEXTNAME='end' and b.STATUS=16", nCopyId));

		// The exported file is not removed by anything else. The result of delete() is ignored.
		file.delete();

		sBody = call(sAdmin, "getConfigContent");
		assertTrue(sBody, sBody.contains("FlowContentDocumentImpl") && sBody.contains("RoleAsToUsersCreator") && sBody.contains("MsgSendHandler"));

		// a new flow saved by itself in the channel; a user without the right to make flows there refused
		sBody = call(sAdmin, "save", "ObjectId", "0", "OwnerType", "101", "OwnerId", String.valueOf(plain.getId()), "FlowName", "flowdef_saved", "SName", "start", "EName", "end");
		// save answers the new flow's id, recorded with admin as its creator.
		assertEquals(sBody, "<result>" + FlowTestSupport.intOf("select FLOWID from WCMFLOW where FLOWNAME='flowdef_saved' and OWNERID=? and CRUSER='admin'", plain.getId()) + "</result>");
		sBody = call(s_oRunner.login(first.getName()), "save", "ObjectId", "0", "OwnerType", "101", "OwnerId", String.valueOf(plain.getId()), "FlowName", "flowdef_other", "SName", "start", "EName", "end");
		// The fault names the refused user.
		assertTrue(sBody, sBody.startsWith("<fault>") && sBody.contains("flowdef_first"));
		assertEquals(0, FlowTestSupport.intOf("select count(*) from WCMFLOW where FLOWNAME='flowdef_other'"));
	}

	@Test
	public void nodeRenamedToTheNameOfAnotherNodeOfItsFlowIsRefused() throws Exception {
		String sAdmin = s_oRunner.login("admin");
		Channel channel = s_oSupport.channel("renamed");
		int nFlowId = s_oSupport.flowOfChannel(sAdmin, "renamed", channel, s_oSupport.user("rfirst"), s_oSupport.user("rsecond"));
		com.calbedor.cms.process.definition.FlowNode node = com.calbedor.cms.process.definition.FlowNode.findById(FlowTestSupport.nodeId(nFlowId, "approve"));
		node.setName("edit");
		// Renaming the approve node to the name of its sibling must throw. The empty catch is the
		// expected path.
		try {
			node.save(User.findByName("admin"));
			org.junit.Assert.fail("a node renamed to the name of another node of its flow is refused");
		} catch (com.calbedor.infra.common.WCMException e) {
		}
		// Each name is still there exactly once, so the refused rename was not written.
		assertEquals(1, FlowTestSupport.intOf("select count(*) from WCMFLOWNODE where FLOWID=? and NODENAME='edit'", nFlowId));
		assertEquals(1, FlowTestSupport.intOf("select count(*) from WCMFLOWNODE where FLOWID=? and NODENAME='approve'", nFlowId));
	}
}
