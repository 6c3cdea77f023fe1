package com.calbedor.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlowThroughIT {
	private static FlowTestSupport s_oSupport = new FlowTestSupport("flowit_");

	private static WebAppRunner s_oRunner;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = s_oSupport.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		s_oSupport.stop();
	}

	static void p(String s, String v) { System.out.println(s + " " + v); }

	static int fd(int doc, User u) throws Exception {
		return FlowTestSupport.intOf("select max(FLOWDOCID) from WCMFLOWDOC where OBJTYPE=605 and OBJID=? and WORKED=0 and TOUSERID=?", doc, u.getId());
	}

	@Test
	public void explore() throws Exception {
		String sAdmin = s_oRunner.login("admin");
		User u1 = s_oSupport.user("one");
		User u2 = s_oSupport.user("two");
		User u3 = s_oSupport.user("three");
		User u4 = s_oSupport.user("four");
		Channel chnl = s_oSupport.channel("chnl");
		String sXml = s_oSupport.flowXml("flow", new String[] { "edit", "approve" }, new User[] { u1, u2 }, 16);
		p("FROMXML", s_oSupport.call(sAdmin, "wcm6_process", "fromXML", "OwnerType", "101", "OwnerId", "" + chnl.getId(), "FlowXML", sXml));
		int nFlowId = FlowTestSupport.intOf("select FLOWID from WCMFLOW where FLOWNAME=?", "flowit_flow");
		int nApprove = FlowTestSupport.intOf("select NODEID from WCMFLOWNODE where FLOWID=? and NODENAME=?", nFlowId, "approve");
		int nEnd = FlowTestSupport.intOf("select NODEID from WCMFLOWNODE where FLOWID=? and NODENAME=?", nFlowId, "end");
		p("ENABLE", s_oSupport.call(sAdmin, "wcm6_process", "enableFlowToChannel", "FlowId", "" + nFlowId, "ObjectId", "" + chnl.getId()));
		Document doc = s_oSupport.document(chnl, "doc1");
		p("START", s_oSupport.call(sAdmin, "wcm6_process", "startDocumentInFlow", "ObjectId", "" + doc.getId()));
		String s1 = s_oRunner.login(u1.getName());
		String s2 = s_oRunner.login(u2.getName());
		String s3 = s_oRunner.login(u3.getName());
		String s4 = s_oRunner.login(u4.getName());
		p("INTRAY1", s_oSupport.call(s1, "wcm6_process", "getContentsOfUser"));
		int f1 = fd(doc.getId(), u1);
		p("F1", "" + f1);
		p("REFUSED3", s_oSupport.call(s3, "wcm6_process", "submitTo", "ObjectIds", "" + f1, "NextNodeId", "" + nApprove));
		p("RECEIVE1", s_oSupport.call(s1, "wcm6_process", "doReceive", "ObjectIds", "" + f1));
		p("NEXT1", s_oSupport.call(s1, "wcm6_process", "getNextNodes", "ObjectId", "" + f1));
		p("SUBMIT1", s_oSupport.call(s1, "wcm6_process", "submitTo", "ObjectIds", "" + f1, "NextNodeId", "" + nApprove, "PostDesc", "ok"));
		int f2 = fd(doc.getId(), u2);
		p("F2", "" + f2);
		p("INTRAY2", s_oSupport.call(s2, "wcm6_process", "getContentsOfUser"));
		p("BACK2", s_oSupport.call(s2, "wcm6_process", "backTo", "ObjectIds", "" + f2, "PostDesc", "redo"));
		int f1b = fd(doc.getId(), u1);
		p("F1B", "" + f1b);
		p("SUBMIT1B", s_oSupport.call(s1, "wcm6_process", "submitTo", "ObjectIds", "" + f1b, "NextNodeId", "" + nApprove, "PostDesc", "again"));
		int f2b = fd(doc.getId(), u2);
		p("F2B", "" + f2b);
		p("END2", s_oSupport.call(s2, "wcm6_process", "submitTo", "ObjectIds", "" + f2b, "NextNodeId", "" + nEnd, "PostDesc", "done"));
		p("STATUS", "" + FlowTestSupport.intOf("select DOCSTATUS from WCMCHNLDOC where DOCID=? and CHNLID=?", doc.getId(), chnl.getId()));
		p("DOCSTATUS", "" + FlowTestSupport.intOf("select DOCSTATUS from WCMDOCUMENT where DOCID=?", doc.getId()));
		p("FLOWDOCS", s_oSupport.call(sAdmin, "wcm6_process", "getFlowDocsOfContent", "ContentType", "605", "ContentId", "" + doc.getId()));
		p("PROCINFO", s_oSupport.call(sAdmin, "wcm6_process", "getProcessInfoOfContent", "ContentType", "605", "ContentId", "" + doc.getId()));
		p("BAK", "" + FlowTestSupport.intOf("select count(*) from WCMFLOWDOCBAK where OBJID=?", doc.getId()));
		// delegation
		p("DELEGATE", s_oSupport.call(s2, "wcm6_workflowdelegate", "saveDelegate", "ObjectId", "0", "DelegateUserIds", "" + u4.getId(), "IsEnable", "1"));
		p("DELEGATEBY", s_oSupport.call(s2, "wcm6_workflowdelegate", "getDelegateByUser", "CurrUserId", "" + u2.getId()));
		Document doc2 = s_oSupport.document(chnl, "doc2");
		p("START2", s_oSupport.call(sAdmin, "wcm6_process", "startDocumentInFlow", "ObjectId", "" + doc2.getId()));
		int g1 = fd(doc2.getId(), u1);
		p("SUBMITG1", s_oSupport.call(s1, "wcm6_process", "submitTo", "ObjectIds", "" + g1, "NextNodeId", "" + nApprove));
		p("INTRAY4", s_oSupport.call(s4, "wcm6_process", "getContentsOfUser"));
		p("INTRAY2B", s_oSupport.call(s2, "wcm6_process", "getContentsOfUser"));
		// export/import
		String sExp = s_oSupport.call(sAdmin, "wcm6_process", "exportFlows", "ObjectIds", "" + nFlowId);
		p("EXPORT", sExp);
		String sFile = sExp.replaceAll("</?result>", "");
		p("IMPORT", s_oSupport.call(sAdmin, "wcm6_process", "importFlows", "ImportFile", sFile, "OwnerType", "101", "OwnerId", "" + chnl.getId()));
		p("FLOWS", s_oSupport.call(sAdmin, "wcm6_process", "query", "OwnerType", "101", "OwnerId", "" + chnl.getId()));
		p("TOXML", s_oSupport.call(sAdmin, "wcm6_process", "toXML", "ObjectId", "" + nFlowId));
		p("CONFIG", s_oSupport.call(sAdmin, "wcm6_process", "getConfigContent").substring(0, 200));
		p("QUERYSNO", s_oSupport.call(sAdmin, "wcm6_flowingdocquery", "getFlowingStatByChnl", "ChannelId", "" + chnl.getId()));
	}
}
