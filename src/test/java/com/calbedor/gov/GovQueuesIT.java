package com.calbedor.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calbedor.web.WebAppRunner;

import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work queues of the editor centre (gov_webdocument): the documents of a channel to edit (statuses 1, 2), to
 * review (18), published (10) and in the recycle bin (below 0), each queue listing the channel documents of its
 * statuses only; a channel that does not exist is refused.
 */
public class GovQueuesIT {
	/**
	 * Each test class starts its own runner and deletes the prefixed rows before and after it
	 * runs.
	 */
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static int s_nChannel;

	/**
	 * There is one document per queue, made straight in the tables with statuses 1, 2, 18, 10 and
	 * -1. The editing queue gets two because it covers both 1 and 2.
	 */
	private static int s_nNewOne, s_nNewTwo, s_nInReview, s_nPublished, s_nRecycled;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// Removes prefixed sites left by an earlier run before new ones are made.
		GovTestSupport.clean();
		int nSite = GovTestSupport.makeSite(GovTestSupport.PREFIX + "queues");
		s_nChannel = GovTestSupport.makeChannel(nSite, GovTestSupport.PREFIX + "queues_c");
		s_nNewOne = GovTestSupport.makeDocument(nSite, s_nChannel, GovTestSupport.PREFIX + "new1", 1);
		s_nNewTwo = GovTestSupport.makeDocument(nSite, s_nChannel, GovTestSupport.PREFIX + "new2", 2);
		s_nInReview = GovTestSupport.makeDocument(nSite, s_nChannel, GovTestSupport.PREFIX + "review", 18);
		s_nPublished = GovTestSupport.makeDocument(nSite, s_nChannel, GovTestSupport.PREFIX + "pub", 10);
		s_nRecycled = GovTestSupport.makeDocument(nSite, s_nChannel, GovTestSupport.PREFIX + "bin", -1);
	}

	@AfterClass
	public static void stop() throws Exception {
		// If the runner never started, the database is not touched.
		if (s_oRunner != null) {
			GovTestSupport.clean();
			s_oRunner.stop();
		}
	}

	/** The channel documents (RECID) a queue lists. */
	private static Set<Integer> queue(String _sMethod) throws Exception {
		// Queues list WCMCHNLDOC rows, so they are compared by RECID rather than DOCID.
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", _sMethod, "ChannelId", String.valueOf(s_nChannel));
		JSONObject json = JSON.parseObject(sBody);
		assertEquals(sBody, "true", json.getString("ISSUCCESS"));
		JSONArray rows = json.getJSONObject("DATA").getJSONArray("DATA");
		// A sorted set makes the comparison ignore row order.
		Set<Integer> recIds = new TreeSet<Integer>();
		for (int i = 0; i < rows.size(); i++)
			recIds.add(rows.getJSONObject(i).getIntValue("RECID"));
		return recIds;
	}

	private static Set<Integer> recIds(int... _docIds) throws Exception {
		Set<Integer> recIds = new TreeSet<Integer>();
		for (int nDocId : _docIds)
			recIds.add(GovTestSupport.recId(nDocId, s_nChannel));
		return recIds;
	}

	@Test
	public void eachQueueListsTheDocumentsOfItsStatuses() throws Exception {
		assertEquals(recIds(s_nNewOne, s_nNewTwo), queue("queryDocumentsInDaibian"));
		assertEquals(recIds(s_nInReview), queue("queryDocumentsInDaishen"));
		assertEquals(recIds(s_nPublished), queue("queryDocumentsInYiqianfa"));
		assertEquals(recIds(s_nRecycled), queue("queryDocumentsInRecycleBin"));

		// 99999999 is taken to be no channel; the call must answer ISSUCCESS false.
		String sBody = GovTestSupport.call(s_oRunner, s_sCookie, "gov_webdocument", "queryDocumentsInDaibian", "ChannelId", "99999999");
		assertTrue(sBody, sBody.contains("\"ISSUCCESS\":false"));
	}
}
