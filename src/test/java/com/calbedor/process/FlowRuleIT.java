package com.calbedor.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.engine.handlers.DoingRuleHandler;
import com.calbedor.components.common.job.JobWorkerType;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The timer of the running-time rules: the job type 200 the shipped schedule runs is DoingRuleHandler, and a run of it
 * applies the rule of a node (OverTimeHandler: the step waited at least 0 seconds; AutoToNextHandler: on to the
 * approve node), so the document started in the flow over HTTP leaves the first user and reaches the second user's
 * in-tray.
 */
public class FlowRuleIT {
	private static FlowTestSupport s_oSupport = new FlowTestSupport("flowrule_");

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
	public void runningRuleSendsTheDocumentOn() throws Exception {
		// Checks the shipped job type first, so a change of its worker fails here rather than as a
		// document that never moves on.
		assertEquals(DoingRuleHandler.class, JobWorkerType.findById(200).getWorkerClass());
		String sAdmin = s_oRunner.login("admin");
		User first = s_oSupport.user("first");
		User second = s_oSupport.user("second");
		Channel channel = s_oSupport.channel("channel");
		// The edit node's rule: WorkTime >= 0 holds as soon as the step exists, so one run of the
		// handler is enough. PARAMS carries XML of its own, so its tags are escaped inside this
		// XML.
		String sRule = "<XWCMFLOWRULE><PROPERTIES><RULENAME>on after waiting</RULENAME><RULETYPE>2</RULETYPE></PROPERTIES>"
				+ "<XWCMFLOWCONDITIONS><XWCMFLOWCONDITION><PROPERTIES><HANDLER>com.calbedor.cms.process.engine.handlers.OverTimeHandler</HANDLER>"
				+ "<PARAMNAME>WorkTime</PARAMNAME><RELATIONOPERATOR>&gt;=</RELATIONOPERATOR><PARAMVALUE>0</PARAMVALUE><UNITVALUE>6</UNITVALUE>"
				+ "<ISANDOPERATOR>1</ISANDOPERATOR></PROPERTIES></XWCMFLOWCONDITION></XWCMFLOWCONDITIONS>"
				+ "<XWCMFLOWACTIONS><XWCMFLOWACTION><PROPERTIES><HANDLER>com.calbedor.cms.process.engine.handlers.AutoToNextHandler</HANDLER>"
				+ "<PARAMS>&lt;NextNode&gt;approve&lt;/NextNode&gt;</PARAMS></PROPERTIES></XWCMFLOWACTION></XWCMFLOWACTIONS></XWCMFLOWRULE>";
		s_oSupport.flowOfChannel(sAdmin, "flow", channel, first, second, sRule);
		Document doc = s_oSupport.document(channel, "doc");
		s_oSupport.call(sAdmin, "wcm6_process", "startDocumentInFlow", "ObjectId", String.valueOf(doc.getId()));
		// The step must be open before the run, or the zero asserted after it would prove nothing.
		assertTrue(FlowTestSupport.openStep(doc, first) > 0);

		// Runs the timer once in the test's own thread instead of waiting for the schedule to
		// fire.
		new DoingRuleHandler().execute();

		assertEquals(0, FlowTestSupport.openStep(doc, first));
		assertTrue(FlowTestSupport.openStep(doc, second) > 0);
		// The second user's in-tray, read over HTTP as that user, must hold this one document.
		String sBody = s_oSupport.call(s_oRunner.login(second.getName()), "wcm6_process", "getContentsOfUser");
		assertTrue(sBody, sBody.startsWith("<FlowContents Num=\"1\">") && sBody.contains("flowrule_doc"));
	}
}
