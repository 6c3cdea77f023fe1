package com.calbedor.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.Config;
import com.calbedor.scm.standin.MicroBlogStandInServer;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The review of a micro-content through the service gateway as the administrator: a review flow (start, review by
 * the administrator, end; leaving the review runs the flow action that publishes a micro-content) made with
 * wcm6_process fromXML, listed for the social content (WORKFLOWS_FOR_SCM) and set on a group; a micro-content of an
 * account of the group is submitted into the flow and waits, unpublished, while it is reviewed; the reviewer passes it
 * (wcm6_process submitTo), and the publishing thread posts it to the stand-in platform, where the account's timeline
 * shows it.
 */
public class SCMReviewIT {
	/**
	 * The prefix keeps this class's flows, contents and configuration apart from the other
	 * classes' rows.
	 */
	private static final String PREFIX = SCMAccountIT.PREFIX + "rv_";

	private static MicroBlogStandInServer s_oPlatform;

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oPlatform = new MicroBlogStandInServer(SCMAccountIT.PLATFORM_PORT);
		s_oPlatform.start();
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
		if (s_oPlatform != null)
			s_oPlatform.stop();
	}

	private static void clean() throws Exception {
		DBManager db = DBManager.getDBManager();
		String sMCs = "select SCMMICROCONTENTID from XWCMSCMMICROCONTENT where CONTENT like '" + PREFIX + "%'";
		// Everything hanging on this class's flow nodes is deleted before the nodes, and the nodes
		// before the flows. Each subquery reads WCMFLOWNODE or WCMFLOW, so deleting those earlier
		// would leave the rest unmatched.
		String sNodes = "select NODEID from WCMFLOWNODE where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like '" + PREFIX + "%')";
		db.sqlExecuteUpdate("delete from WCMFLOWDOC where NODEID in (" + sNodes + ")");
		// Actions are deleted before their rules because the subquery selects the rule ids. Rules
		// belong to a node when HOSTTYPE is 403 and HOSTID is a node id.
		db.sqlExecuteUpdate("delete from XWCMFLOWACTION where RULEID in (select FLOWRULEID from XWCMFLOWRULE where HOSTTYPE=403 and HOSTID in (" + sNodes + "))");
		db.sqlExecuteUpdate("delete from XWCMFLOWRULE where HOSTTYPE=403 and HOSTID in (" + sNodes + ")");
		db.sqlExecuteUpdate("delete from WCMFLOWBRANCH where NODEID in (" + sNodes + ")");
		db.sqlExecuteUpdate("delete from WCMFLOWNODEOPER where NODEID in (" + sNodes + ")");
		db.sqlExecuteUpdate("delete from WCMFLOWNODE where FLOWID in (select FLOWID from WCMFLOW where FLOWNAME like '" + PREFIX + "%')");
		db.sqlExecuteUpdate("delete from WCMFLOW where FLOWNAME like '" + PREFIX + "%'");
		// Publishing rows go before the micro-contents, for the same subquery reason as the flow
		// rows.
		db.sqlExecuteUpdate("delete from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID in (" + sMCs + ")");
		db.sqlExecuteUpdate("delete from XWCMSCMMCPUBLISHTASK where SCMMCID in (" + sMCs + ")");
		db.sqlExecuteUpdate("delete from XWCMSCMMICROCONTENT where CONTENT like '" + PREFIX + "%'");
		// Only the newest WORKFLOWS_FOR_SCM row is removed; the test saves one per run.
		int nConfig = db.sqlExecuteIntQuery("select max(CONFIGID) from WCMCONFIG where CKEY='WORKFLOWS_FOR_SCM'");
		if (nConfig > 0)
			Config.findById(nConfig).delete();
		SCMAccountIT.clean();
	}

	private static String call(String _sServiceId, String _sMethod, String... _params) throws Exception {
		return SCMAccountIT.call(s_oRunner, s_sCookie, _sServiceId, _sMethod, _params);
	}

	private static int intOf(String _sSQL) throws Exception {
		return SCMAccountIT.intOf(_sSQL);
	}

	/**
	 * This builds one WCMFLOWNODE element for fromXML. A null _sNext gives an empty branch list, a
	 * null _sUser gives no operator, and _sRules is inserted as raw XML. For example,
	 * node("review", "admin", "end", 1, r) has admin as operator and one branch "to end" with
	 * status 1.
	 */
	private static String node(String _sName, String _sUser, String _sNext, int _nStatus, String _sRules) {
		String sBranch = _sNext == null ? "<WCMFLOWBRANCHS/>" : "<WCMFLOWBRANCHS><WCMFLOWBRANCH><PROPERTIES><BNAME>to " + _sNext + "</BNAME><NEXTNAME>" + _sNext
				+ "</NEXTNAME><STATUS>" + _nStatus + "</STATUS><NOTIFY>0</NOTIFY></PROPERTIES></WCMFLOWBRANCH></WCMFLOWBRANCHS>";
		return "<WCMFLOWNODE><PROPERTIES><NODENAME>" + _sName + "</NODENAME></PROPERTIES><WCMUSERS>"
				+ (_sUser == null ? "" : "<WCMUSER><PROPERTIES><USERNAME>" + _sUser + "</USERNAME></PROPERTIES></WCMUSER>")
				+ "</WCMUSERS><WCMGROUPS/><XWCMFLOWRULES>" + _sRules + "</XWCMFLOWRULES>" + sBranch + "</WCMFLOWNODE>";
	}

	@Test
	public void microContentIsReviewedThenPublished() throws Exception {
		// the flow: leaving the review (rule type 3, on submit) runs the publishing action of the social content
		String sPublish = "<XWCMFLOWRULE><PROPERTIES><RULENAME>publish</RULENAME><RULETYPE>3</RULETYPE></PROPERTIES><XWCMFLOWCONDITIONS/>"
				+ "<XWCMFLOWACTIONS><XWCMFLOWACTION><PROPERTIES><HANDLER>com.calbedor.scm.process.PublishMicroContentActionHandler</HANDLER>"
				+ "<PARAMS></PARAMS></PROPERTIES></XWCMFLOWACTION></XWCMFLOWACTIONS></XWCMFLOWRULE>";
		// The nodes run start → review → end; SNAME and ENAME must name the first and last of
		// them.
		String sXml = "<WCMFLOW><PROPERTIES><FLOWNAME>" + PREFIX + "flow</FLOWNAME><SNAME>start</SNAME><ENAME>end</ENAME></PROPERTIES><WCMFLOWNODES>"
				+ node("start", null, "review", 1, "") + node("review", "admin", "end", 1, sPublish) + node("end", null, null, 0, "")
				+ "</WCMFLOWNODES><XWCMFLOWRULES/></WCMFLOW>";
		String sBody = call("wcm6_process", "fromXML", "OwnerType", "0", "OwnerId", "0", "FlowXML", sXml);
		assertTrue(sBody, sBody.contains("<ISSUCCESS>true</ISSUCCESS>"));
		// The flow id is looked up by name because the reply is only checked for success.
		int nFlow = intOf("select FLOWID from WCMFLOW where FLOWNAME='" + PREFIX + "flow'");
		// The configuration value is the flow id as text; it lists the flow for the social
		// content.
		Config oConfig = Config.createNewInstance();
		oConfig.setType(0);
		oConfig.setConfigKey("WORKFLOWS_FOR_SCM");
		oConfig.setValue(String.valueOf(nFlow));
		oConfig.save();
		int nGroup = SCMAccountIT.id(call("wcm6_scmgroup", "save", "ObjectId", "0", "ParentId", "1", "GroupName", SCMAccountIT.PREFIX + "rvg"));
		// An empty reply, "<null></null>", is how the service reports success.
		assertEquals("<null></null>", call("wcm6_scmworkflow", "setWorkFlowForGroup", "SCMGroupId", String.valueOf(nGroup), "WorkFlowId", String.valueOf(nFlow)));
		int nAccount = SCMAccountIT.account(s_oRunner, s_sCookie, nGroup, PREFIX + "one");

		// submitted into the flow: a step for the reviewer; the publishing task waits (20) and nothing is posted
		String sText = PREFIX + "under review";
		int nMC = SCMAccountIT.id(call("wcm6_scmmicrocontent", "save", "ObjectId", "0", "AccountIds", String.valueOf(nAccount), "Content", sText,
				"SCMGroupId", String.valueOf(nGroup)));
		// This finds the content's open (WORKED=0) step at the review node; max picks the newest
		// if there are several.
		String sSteps = "select max(FLOWDOCID) from WCMFLOWDOC where WORKED=0 and OBJID=" + nMC + " and NODEID=(select NODEID from WCMFLOWNODE where FLOWID="
				+ nFlow + " and NODENAME='review')";
		int nStep = intOf(sSteps);
		assertTrue(nStep > 0);
		// A fixed wait instead of polling, because the checks below prove absence: the publishing
		// thread gets time to post, and it must not.
		Thread.sleep(1000);
		assertEquals(1, intOf("select count(*) from XWCMSCMMCPUBLISHTASK where PUBLISHSTATUS=20 and SCMMCID=" + nMC));
		assertEquals(0, intOf("select count(*) from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID=" + nMC));

		// passed by the reviewer: reviewed (status 30) and posted on the platform
		int nEnd = intOf("select NODEID from WCMFLOWNODE where FLOWID=" + nFlow + " and NODENAME='end'");
		// The reviewer takes the step before passing it on; the reply of this call is not checked.
		call("wcm6_process", "doReceive", "ObjectIds", String.valueOf(nStep));
		sBody = call("wcm6_process", "submitTo", "ObjectIds", String.valueOf(nStep), "NextNodeId", String.valueOf(nEnd), "PostDesc", "fine");
		assertEquals("<null></null>", sBody);
		// FLOWSTATUS is read straight after submitTo, so it is set within that call, while the
		// posting itself is still polled.
		assertEquals(30, intOf("select FLOWSTATUS from XWCMSCMMICROCONTENT where SCMMICROCONTENTID=" + nMC));
		String sPosted = "select count(*) from XWCMACCOUNTMICROCONTENT where SCMMICROCONTENTID=" + nMC;
		for (int i = 0; i < 60 && intOf(sPosted) < 1; i++)
			Thread.sleep(500);
		assertEquals(1, intOf(sPosted));
		sBody = call("wcm6_scmmicrocontent", "queryUserTimeline", "AccountId", String.valueOf(nAccount));
		assertTrue(sBody, sBody.contains(sText));

		// the step is done: a second pass is refused
		sBody = call("wcm6_process", "submitTo", "ObjectIds", String.valueOf(nStep), "NextNodeId", String.valueOf(nEnd));
		assertTrue(sBody, sBody.startsWith("<fault>"));
	}
}
