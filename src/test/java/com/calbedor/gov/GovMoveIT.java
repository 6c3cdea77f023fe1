package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents taken to other channels in the editor centre (gov_webdocument copyTo, quoteTo): a written document
 * copied into a second channel (a new document there) and another quoted (the same document, linked); quoting it there
 * again is reported as failed. Two documents moved (moveTo) into a publishable channel; into one that is not, refused.
 * A document pushed and distributed (pushTo, distributeTo: copies taken from it) and its pushings and distributions listed.
 */
public class GovMoveIT {
	private static final String TABLE = "govit_move";

	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nFrom, s_nTo, s_nPub;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// Leftovers of an earlier run are removed first, so the counts below see only this run's
		// documents.
		GovTestSupport.clean();
		GovMetaSupport.dropView(TABLE);
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "move");
		s_nFrom = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "move_from");
		s_nTo = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "move_to");
		// Only this channel has the publish bit set, so only it accepts moved documents.
		s_nPub = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "move_pub", 1 << com.calbedor.components.wcm.content.persistent.Channel.SET_CANPUB);
		// Pushing and distributing need these flags, which are set straight in the table.
		DBManager.getDBManager().sqlExecuteUpdate("update WCMCHANNEL set ISPUSHABLE=1, ISDISTRIBUTABLE=1 where CHANNELID=" + s_nPub);
		// All three channels use the view, so documents written or copied into any of them have a
		// metadata record.
		GovMetaSupport.makeView(TABLE, s_nFrom, s_nTo, s_nPub);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Nothing was made if the runner did not start, so cleanup is skipped then.
		if (s_oRunner != null) {
			GovTestSupport.clean();
			GovMetaSupport.dropView(TABLE);
			s_oRunner.stop();
		}
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", _sMethod, _params);
	}

	@Test
	public void documentsAreCopiedAndQuotedToAnotherChannel() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nCopied = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nFrom, GovTestSupport.PREFIX + "copied");
		int nQuoted = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nFrom, GovTestSupport.PREFIX + "quoted");

		String sBody = call("copyTo", "RecIDs", String.valueOf(GovTestSupport.recId(nCopied, s_nFrom)), "DestChannelIds", String.valueOf(s_nTo));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		// A copy is a new document: same title in the target channel, but a different DOCID.
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC c, WCMDOCUMENT d where c.DOCID=d.DOCID and c.CHNLID=" + s_nTo
				+ " and d.DOCTITLE='" + GovTestSupport.PREFIX + "copied' and d.DOCID<>" + nCopied));

		sBody = call("quoteTo", "RecIDs", String.valueOf(GovTestSupport.recId(nQuoted, s_nFrom)), "DestChannelIds", String.valueOf(s_nTo));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		// A quote links the same DOCID into the target channel.
		assertEquals(1, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where CHNLID=" + s_nTo + " and DOCID=" + nQuoted));
		// 2 = the copy plus the quote.
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where CHNLID=" + s_nTo));

		// The document is already quoted there, so quoting again fails and adds no row. Here false
		// is quoted, unlike in moveTo.
		sBody = call("quoteTo", "RecIDs", String.valueOf(GovTestSupport.recId(nQuoted, s_nFrom)), "DestChannelIds", String.valueOf(s_nTo));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"false\""));
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where CHNLID=" + s_nTo));
	}

	@Test
	public void documentsAreMovedOnlyToAPublishableChannel() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nOne = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nFrom, GovTestSupport.PREFIX + "moved1");
		int nTwo = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nFrom, GovTestSupport.PREFIX + "moved2");
		String sRecIds = GovTestSupport.recId(nOne, s_nFrom) + "," + GovTestSupport.recId(nTwo, s_nFrom);

		String sBody = call("moveTo", "RecIDs", sRecIds, "destChannelID", String.valueOf(s_nTo));
		// The target lacks the publish bit. Both documents stay in the source channel, so neither
		// is moved.
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where CHNLID=" + s_nFrom + " and DOCID in (" + nOne + "," + nTwo + ")"));

		sBody = call("moveTo", "RecIDs", sRecIds, "destChannelID", String.valueOf(s_nPub));
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where CHNLID=" + s_nPub + " and DOCID in (" + nOne + "," + nTwo + ")"));
		assertEquals(0, db.sqlExecuteIntQuery("select count(*) from WCMCHNLDOC where CHNLID=" + s_nFrom + " and DOCID in (" + nOne + "," + nTwo + ")"));
		// Moving also changes the document's own channel, not only its channel-document row.
		assertEquals(s_nPub, db.sqlExecuteIntQuery("select DOCCHANNEL from WCMDOCUMENT where DOCID=" + nOne));
	}

	@Test
	public void pushedAndDistributedDocumentsAreListed() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nDoc = GovTestSupport.writeDocument(s_oRunner, s_sCookie, s_nFrom, GovTestSupport.PREFIX + "pushed");
		String sRecId = String.valueOf(GovTestSupport.recId(nDoc, s_nFrom));
		// Each row holds the action, its listing method, and the ACTIONTYPE the copy's row in the
		// target channel carries.
		String[][] actions = { { "pushTo", "queryPushings", "1" }, { "distributeTo", "queryDistributions", "2" } };
		for (String[] action : actions) {
			String sBody = call(action[0], "RecIDs", sRecId, "DestChannelIds", String.valueOf(s_nPub));
			assertTrue(sBody, sBody.contains("\"ISSUCCESS\":\"true\""));
			// The copy is found through DOCOUTUPID, which points back to the written document.
			int nCopy = db.sqlExecuteIntQuery("select c.DOCID from WCMCHNLDOC c, WCMDOCUMENT d where c.DOCID=d.DOCID and d.DOCOUTUPID=" + nDoc + " and c.CHNLID="
					+ s_nPub + " and c.ACTIONTYPE=" + action[2]);
			sBody = call(action[1], "RecID", sRecId);
			// Splitting on "DOCID" gives 2 parts only when the key appears exactly once, so the
			// list holds just this copy.
			assertTrue(sBody, sBody.contains("\"DOCID\":\"" + nCopy + "\"") && sBody.split("\"DOCID\"").length == 2);
		}
		// the target channel kept as the caller's last one of each action (WCMMEMO)
		assertEquals(2, db.sqlExecuteIntQuery("select count(*) from WCMMEMO where OBJIDS='" + s_nPub + "' and CRUSER='admin'"));
	}
}
