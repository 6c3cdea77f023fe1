package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Channel content synchronisation: a rule (wcm6_documentSyn) sends the documents of one channel to another; a
 * document saved in the source channel shows in the target (ContentSynMgr, the documents' listener), and one that was
 * there before the rule goes over when the rule is run now (wcm61_docsyn synUndoContent).
 */
public class ChannelSynIT {
	static final String PREFIX = "csvcsyn_";

	private static ContentCalls s_oCalls;

	@BeforeClass
	public static void start() throws Exception {
		s_oCalls = new ContentCalls();
		clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oCalls != null) {
			clean();
			ContextHelper.clear();
			s_oCalls.stop();
		}
	}

	static void clean() throws Exception {
		// Channels are found by name in a subquery. The sites and their channels are deleted last,
		// so each delete before can still find them.
		String sChannels = "select CHANNELID from WCMCHANNEL where CHNLNAME like '" + PREFIX + "%'";
		ContentCalls.update("delete from WCMCHANNELSYN where SRCCHANNEL in (" + sChannels + ") or TOCHANNEL in (" + sChannels + ")");
		ContentCalls.update("delete from WCMDOCSYN where CHNLID in (" + sChannels + ")");
		ContentCalls.update("delete from WCMCHNLDOC where CHNLID in (" + sChannels + ")");
		ContentCalls.update("delete from WCMDOCUMENT where DOCTITLE like ?", PREFIX + "%");
		ContentCalls.deleteSites(PREFIX);
	}

	/** A document saved in a channel by the code (Document.save), as the administrator. */
	private static int saveDocument(int _nChannelId, String _sTitle) throws Exception {
		User admin = User.findByName("admin");
		// Save runs in the context of the admin set here.
		ContextHelper.initContext(admin);
		Document document = Document.createNewInstance();
		document.setChannel(Channel.findById(_nChannelId));
		document.setTitle(_sTitle);
		document.setContent("body of " + _sTitle);
		document.save(admin);
		return document.getId();
	}

	@Test
	public void documentsOfTheSourceChannelShowInTheTarget() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site");
		int nSrc = s_oCalls.makeChannel(nSite, 0, PREFIX + "src");
		int nDst = s_oCalls.makeChannel(nSite, 0, PREFIX + "dst");
		// a document there before the rule, listed in its channel
		int nBefore = saveDocument(nSrc, PREFIX + "before");
		// Next RECID as max + 1, or 1 on an empty table. It is also used as DOCORDER.
		int nRecId = ContentCalls.count("select coalesce(max(RECID), 0) + 1 from WCMCHNLDOC");
		// The document is listed in its channel by this WCMCHNLDOC row.
		ContentCalls.update("insert into WCMCHNLDOC (RECID, CHNLID, DOCID, DOCCHANNEL, SITEID, DOCSTATUS, DOCLEVEL, MODAL, DOCORDER, DOCORDERPRI, ACTIONTYPE, PUBSTATUS, CRUSER, CRTIME)"
				+ " values (?, ?, ?, ?, ?, 1, 0, 1, ?, 0, 0, 0, 'admin', now())", nRecId, nSrc, nBefore, nSrc, nSite, nRecId);

		// the rule: source to target, new documents, quoted
		int nRule = ContentCalls.id(s_oCalls.call("wcm6_documentSyn", "save", "ObjectId", "0", "ChannelId", String.valueOf(nSrc), "DstChannelIds",
				String.valueOf(nDst), "SynTypes", "NEW", "SDate", "2000-01-01 00:00:00", "EDate", "2099-12-31 00:00:00", "DocSDate", "2000-01-01 00:00:00"));
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHANNELSYN where CHANNELSYNID=? and SRCCHANNEL=? and TOCHANNEL=?", nRule, nSrc, nDst));
		String sBody = s_oCalls.call("wcm6_documentSyn", "query", "ChannelId", String.valueOf(nSrc));
		assertTrue(sBody, sBody.contains("<CHANNELSYNID>" + nRule + "</CHANNELSYNID>"));
		// a rule back from the target to the source would make a ring: the check names the channel
		sBody = s_oCalls.call("wcm6_documentSyn", "isValidDocumentSyn", "SrcChannelId", String.valueOf(nDst), "ObjectIds", String.valueOf(nSrc));
		// The answer names, in brackets, the channel that would close the ring.
		assertTrue(sBody, sBody.contains("[" + nSrc + "]"));

		// a document saved in the source now shows in the target
		int nNew = saveDocument(nSrc, PREFIX + "new");
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHNLDOC where CHNLID=? and DOCID=?", nDst, nNew));
		assertEquals(1, ContentCalls.count("select count(*) from WCMDOCSYN where CHNLID=? and DOCID=?", nDst, nNew));
		// The document from before the rule is not sent by the listener.
		assertEquals(0, ContentCalls.count("select count(*) from WCMCHNLDOC where CHNLID=? and DOCID=?", nDst, nBefore));

		// the rule run now takes the one from before, once
		s_oCalls.call("wcm61_docsyn", "synUndoContent", "ObjectIds", String.valueOf(nRule));
		assertEquals(1, ContentCalls.count("select count(*) from WCMCHNLDOC where CHNLID=? and DOCID=?", nDst, nBefore));
		// A second run adds nothing: the target still holds exactly two links.
		s_oCalls.call("wcm61_docsyn", "synUndoContent", "ObjectIds", String.valueOf(nRule));
		assertEquals(2, ContentCalls.count("select count(*) from WCMCHNLDOC where CHNLID=?", nDst));

		// the rule deleted
		s_oCalls.call("wcm6_documentSyn", "delete", "ChannelId", String.valueOf(nSrc), "ObjectIds", String.valueOf(nRule));
		assertEquals(0, ContentCalls.count("select count(*) from WCMCHANNELSYN where CHANNELSYNID=?", nRule));
	}

	@Test
	public void twoPathsToOneChannelAreNoRing() throws Exception {
		int nSite = ContentCalls.makeSite(PREFIX + "site2");
		int[] pIds = new int[5];
		for (int i = 0; i < pIds.length; i++)
			pIds[i] = s_oCalls.makeChannel(nSite, 0, PREFIX + "c" + i);
		// rules c1 -> c2, c1 -> c3, c2 -> c4, c3 -> c4: c4 is reached from c1 on two paths
		int[][] pRules = { { 1, 2 }, { 1, 3 }, { 2, 4 }, { 3, 4 } };
		for (int[] rule : pRules)
			s_oCalls.call("wcm6_documentSyn", "save", "ObjectId", "0", "ChannelId", String.valueOf(pIds[rule[0]]), "DstChannelIds",
					String.valueOf(pIds[rule[1]]), "SynTypes", "NEW", "SDate", "2000-01-01 00:00:00", "EDate", "2099-12-31 00:00:00",
					"DocSDate", "2000-01-01 00:00:00");
		// a rule c0 -> c1 makes no ring
		String sBody = s_oCalls.call("wcm6_documentSyn", "isValidDocumentSyn", "SrcChannelId", String.valueOf(pIds[0]), "ObjectIds",
				String.valueOf(pIds[1]));
		// An empty result means no ring.
		assertEquals("<result></result>", sBody);
		// a rule c4 -> c1 does
		sBody = s_oCalls.call("wcm6_documentSyn", "isValidDocumentSyn", "SrcChannelId", String.valueOf(pIds[4]), "ObjectIds",
				String.valueOf(pIds[1]));
		assertTrue(sBody, sBody.contains("[" + pIds[1] + "]"));
	}
}
